#!/bin/sh
# Starts, stops or reports the KarmaDBi server in the background: karma.sh start|stop|status
BIN_DIR=${BinDir}
LOG_DIR=${LogDir}
PID_FILE=$LOG_DIR/karmadbi.pid
case "$1" in
start)
	if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
		echo "KarmaDBi is already running."
		exit 0
	fi
	nohup "$BIN_DIR/run.sh" > "$LOG_DIR/console.log" 2>&1 &
	echo $! > "$PID_FILE"
	echo "KarmaDBi started."
	;;
stop)
	if [ -f "$PID_FILE" ]; then
		kill "$(cat "$PID_FILE")" 2>/dev/null
		rm -f "$PID_FILE"
	fi
	echo "KarmaDBi stopped."
	;;
status)
	if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
		echo "KarmaDBi is running."
	else
		echo "KarmaDBi is not running."
	fi
	;;
*)
	echo "usage: karma.sh start|stop|status"
	exit 1
	;;
esac
