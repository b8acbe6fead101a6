/*
 * Writes timestamped, levelled lines to a per-instance stream or a shared static stream, falling
 * back to standard output or standard error when neither is set. Each instance resolves its level,
 * stream and file name by checking its own field first and using the static global value when its
 * own is unset (-1 or null). The audit and guru audit methods append one flattened line per
 * message to files named by month, reopening the file when the month changes. Static setters
 * change shared state that every instance reads on each call.
 */
package com.obnotra.miniserver.util;

import com.obnotra.miniserver.server.MiniHttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple Logger.
 */
public class Logger {

	/**
	 * Only the order of these values matters: log drops a message below the effective threshold,
	 * so with the default INFO_VALUE 2, debug at 0 is dropped while warn at 4 prints.
	 */
	public static final int DEBUG_VALUE = 0;
	public static final int INFO_VALUE = 2;
	public static final int WARN_VALUE = 4; 
	public static final int ERROR_VALUE = 6;
	public static final int FATAL_VALUE = 8;

	/**
	 * These names are printed in each log line by getLogLevelName and matched case-insensitively
	 * by the setLogLevel(String) methods.
	 */
	public static final String INFO_STR = "Info";

	public static final String DEBUG_STR = "Debug";

	public static final String WARN_STR = "Warning";

	public static final String ERROR_STR = "Error";

	public static final String FATAL_STR = "Fatal";

	/**
	 * Audit state shared by all instances: target directory, enable flag, the date whose month the
	 * open stream belongs to, and the stream itself, which may be the System.out fallback.
	 */
	private static String globalAuditDirectory = null;
	private static boolean globalAuditFlag = false;
	private static Date globalAuditDate = null; 
	private static PrintStream globalAuditPrintStream = null;

	/**
	 * Guru audit keeps its own copy of the same state, so the two logs switch on and roll over
	 * independently.
	 */
	private static String globalGuruAuditDirectory = null;
	private static boolean globalGuruAuditFlag = false;
	private static Date globalGuruAuditDate = null; 
	private static PrintStream globalGuruAuditPrintStream = null;

	/**
	 * Defaults used by any instance whose own logFileName or printStream is null.
	 */
	private static String globalLogFileName = null;
	private static PrintStream globalPrintStream = null;

	//default the logger to info
	private static int globalLogLevel = INFO_VALUE;

	private String logFileName = null;
	private PrintStream printStream = null;

	/**
	 * -1 means unset, so getLogLevel falls back to globalLogLevel.
	 */
	private int logLevel = -1;

	public static final String DEFAULT_DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
	private String logName = null;
	private String dateFormat = DEFAULT_DATE_FORMAT;

	public Logger(String name) {
		this.logName = name;
	}
	public Logger(Class clazz) {
		this.logName = clazz.getName();
	}

	/**
	 * Each call creates a new instance, so per-instance settings such as setLogLevel affect only
	 * that object.
	 */
	public static Logger getLogger(Class clazz) {
		return new Logger(clazz);
	}		
	public static Logger getLogger(String name) {
		return new Logger(name);
	}		

	public void info(Object obj) {
		log(INFO_VALUE, obj);
	}

	public void debug(Object obj) {
		log(DEBUG_VALUE, obj);
	}

	public void warn(Object obj) {
		log(WARN_VALUE, obj);
	}

	public void error(Object obj) {
		log(ERROR_VALUE, obj);
	}

	public void fatal(Object obj) {
		log(FATAL_VALUE, obj);
	}

	public void audit(String msg) {
		if ( !getAuditFlag() ){
			return;
		}
		Date currYYYYMM = new Date();
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMM");
		//if the file does not exists or the month has changed
		if ( globalAuditPrintStream == null || sdf.format(globalAuditDate).compareTo(sdf.format(currYYYYMM)) != 0) {
			globalAuditDate = currYYYYMM;
			// System.out is left open because it is only the fallback and is shared with the
			// console.
			if ( globalAuditPrintStream != null && globalAuditPrintStream != System.out ) {
				globalAuditPrintStream.close();
			}
			/* Open the audit log. */
			String auditFileName = MiniHttpUtil.makeFileName(globalAuditDirectory,"audit."+sdf.format(currYYYYMM));
			try {
				globalAuditPrintStream = new PrintStream(new FileOutputStream(auditFileName,true));
			} catch (FileNotFoundException e) {
				System.err.println("Can not open Audit output file: " + auditFileName);
				System.err.println(e.getMessage());
				e.printStackTrace();
				globalAuditPrintStream = null;
			}
		}
		// After a failed open, the stream becomes System.out and stays non-null, so no new open is
		// tried until the month string changes.
		if ( globalAuditPrintStream == null ){
			globalAuditPrintStream = System.out; 
		}
		StringBuffer sb = new StringBuffer(getFormatedTime()+"|");
		// Line breaks become spaces so each message stays on the single line after the timestamp
		// and "|".
		sb.append(msg.replaceAll("\n"," ").replaceAll("\r"," "));
		globalAuditPrintStream.println(sb);
	}

	/**
	 * Works like audit, but uses the guru flag, directory and stream, and the file prefix
	 * guruAudit.
	 */
	public void guruaudit(String msg) {
		if ( !getGuruAuditFlag() ){
			return;
		}
		Date currYYYYMM = new Date();
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMM");
		//if the file does not exists or the month has changed
		if ( globalGuruAuditPrintStream == null || sdf.format(globalGuruAuditDate).compareTo(sdf.format(currYYYYMM)) != 0) {
			globalGuruAuditDate = currYYYYMM;
			if ( globalGuruAuditPrintStream != null && globalGuruAuditPrintStream != System.out ) {
				globalGuruAuditPrintStream.close();
			}
			/* Open the audit log. */
			String guruAuditFileName = MiniHttpUtil.makeFileName(globalGuruAuditDirectory,"guruAudit."+sdf.format(currYYYYMM));
			try {
				globalGuruAuditPrintStream = new PrintStream(new FileOutputStream(guruAuditFileName,true));
			} catch (FileNotFoundException e) {
				System.err.println("Can not open Audit output file: " + guruAuditFileName);
				System.err.println(e.getMessage());
				e.printStackTrace();
				globalGuruAuditPrintStream = null;
			}
		}
		if ( globalGuruAuditPrintStream == null ){
			globalGuruAuditPrintStream = System.out; 
		}
		StringBuffer sb = new StringBuffer(getFormatedTime()+"|");
		sb.append(msg.replaceAll("\n"," ").replaceAll("\r"," "));
		globalGuruAuditPrintStream.println(sb);
	}

	public static void setGlobalAuditDirectory(String directory) {
		globalAuditDirectory = directory;
	}

	public static String getGlobalAuditDirectory() {
		return globalAuditDirectory;
	}
	/**
	 * Only builds the path inside the audit directory; nothing is opened.
	 */
	public static String getGlobalAuditFileName(String fileName) {
		return MiniHttpUtil.makeFileName(globalAuditDirectory, fileName);
	}

	/**
	 * Instance method, but it returns the static flag shared by all loggers.
	 */
	public boolean getAuditFlag() {
		return globalAuditFlag;
	}

	public static void setGlobalAuditFlag(boolean flag) {
		globalAuditFlag = flag;
	}
	public static void setGlobalGuruAuditDirectory(String directory) {
		globalGuruAuditDirectory = directory;
	}

	public static String getGlobalGuruAuditDirectory() {
		return globalGuruAuditDirectory;
	}
	public static String getGlobalGuruAuditFileName(String fileName) {
		return MiniHttpUtil.makeFileName(globalGuruAuditDirectory, fileName);
	}

	public boolean getGuruAuditFlag() {
		return globalGuruAuditFlag;
	}

	public static void setGlobalGuruAuditFlag(boolean flag) {
		globalGuruAuditFlag = flag;
	}

	/**
	 * log something...
	 * @param level - level it is logged under, used for filtering
	 * @param obj - what you want logged
	 */
	public void log(int level, Object obj) {
		// The threshold is this instance's level if set, else the global level.
		if (level < getLogLevel()) {
			return;
		}

		PrintStream ps = getPrintStream();
		
		// The else pairs with the inner if, so an existing stream takes every level; without one,
		// levels 6 and 8 go to System.err after flushing System.out, so earlier stdout lines
		// appear first.
		if( ps == null )
			if (level >= ERROR_VALUE) {
				ps = System.err;
				System.out.flush(); //flush out buffers
			}
			else {
				ps = System.out;
			}

		ps.println(formatError(level, obj));

		// A Throwable's header line holds its toString; the stack trace follows on the same
		// stream.
		if ( obj != null && obj.getClass() != null ) {
			if (Throwable.class.isAssignableFrom(obj.getClass())) {
				Throwable t = (Throwable) obj;
				t.printStackTrace(ps);
			}
		}
	}
	
	/**
	 * Layout is time, logger name, thread name and level name, each followed by a space, then the
	 * message text; a null or empty-text object leaves only the header.
	 */
	private String formatError(int level, Object obj) {
		StringBuffer sb = new StringBuffer(getFormatedTime()+" ");
		sb.append(getLogName()+" ");
		sb.append(Thread.currentThread().getName()+" ");
		sb.append(getLogLevelName(level)+" ");
		if( obj != null && obj.toString() != null && obj.toString().length() > 0 )
			sb.append(obj.toString());
		return sb.toString();
	}
	
	/**
	 * A new formatter per call, using this instance's dateFormat pattern.
	 */
	private String getFormatedTime() {
		SimpleDateFormat sd = new SimpleDateFormat(getDateFormat());
		return sd.format(new Date());
	}

	public String getLogFileName() {
		if( logFileName != null )
			return logFileName;
		else
			return globalLogFileName;
	}

	public PrintStream getPrintStream() {
		if( printStream != null )
			return printStream;
		else
			return globalPrintStream;
	}

	public int getLogLevel() {
		if (logLevel != -1)
			return logLevel;
		else
			return globalLogLevel;
	}

	public String getLogName() {
		return logName;
	}
	
	/**
	 * An existing file is renamed to name + ".1" before a new file is opened without append, so
	 * only one earlier log is kept; on failure the global stream becomes null and log falls back
	 * to the console.
	 */
	public static void setGlobalLogFileName(String fileName) {
		globalLogFileName = fileName;

		/* Open the log. */
		File logFile = new File(globalLogFileName);
		if ( logFile.exists()) {
			logFile.renameTo(new File(globalLogFileName + ".1"));
		}

		try {
			setGlobalPrintStream(new PrintStream(new FileOutputStream(globalLogFileName)));
		} catch (FileNotFoundException e) {
			System.err.println("Can not open Logger output file: " + globalLogFileName);
			System.err.println(e.getMessage());
			e.printStackTrace();
			setGlobalPrintStream(null);
		}

	}

	/**
	 * Same rotation as the global version, but the stream is stored for this instance only.
	 */
	public void setLogFileName(String fileName) {
		logFileName = fileName;

		/* Open the log. */
		File logFile = new File(logFileName);
		if ( logFile.exists()) {
			logFile.renameTo(new File(logFileName + ".1"));
		}

		try {
			setPrintStream(new PrintStream(new FileOutputStream(logFileName)));
		} catch (FileNotFoundException e) {
			System.err.println("Can not open Logger output file: " + logFileName);
			System.err.println(e.getMessage());
			e.printStackTrace();
			setPrintStream(null);
		}

	}
	protected void setPrintStream(PrintStream stream){
		printStream = stream;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * Unknown names and null leave the level unchanged.
	 */
	public static void setGlobalLogLevel(String levelName) {
		if (levelName == null)
			return;

		if (levelName.toUpperCase().equals(INFO_STR.toUpperCase()) ) {
			setGlobalLogLevel(INFO_VALUE);
		} else if (levelName.toUpperCase().equals(DEBUG_STR.toUpperCase())) {
			setGlobalLogLevel(DEBUG_VALUE);
		} else if (levelName.toUpperCase().equals(ERROR_STR.toUpperCase())) {
			setGlobalLogLevel(ERROR_VALUE);
		} else if (levelName.toUpperCase().equals(WARN_STR.toUpperCase())) {
			setGlobalLogLevel(WARN_VALUE);
		} else if (levelName.toUpperCase().equals(FATAL_STR.toUpperCase())) {
			setGlobalLogLevel(FATAL_VALUE);
		} 
	}

	public void setLogLevel(String levelName) {
		if (levelName == null)
			return;

		if (levelName.toUpperCase().equals(INFO_STR.toUpperCase()) ) {
			setLogLevel(INFO_VALUE);
		} else if (levelName.toUpperCase().equals(DEBUG_STR.toUpperCase())) {
			setLogLevel(DEBUG_VALUE);
		} else if (levelName.toUpperCase().equals(ERROR_STR.toUpperCase())) {
			setLogLevel(ERROR_VALUE);
		} else if (levelName.toUpperCase().equals(WARN_STR.toUpperCase())) {
			setLogLevel(WARN_VALUE);
		} else if (levelName.toUpperCase().equals(FATAL_STR.toUpperCase())) {
			setLogLevel(FATAL_VALUE);
		} 
	}

	public void setLogName(String name) {
		logName = name;
	}
	public String getDateFormat() {
		return this.dateFormat;
	}
	public void setDateFormat(String format) {
		this.dateFormat = format;
	}
	/**
	 * Values other than the five constants give "Unknown".
	 */
	public static String getLogLevelName(int level) {
		String lname = "Unknown";

		switch (level) {
		case INFO_VALUE:
			lname = INFO_STR;
			break;
		case DEBUG_VALUE:
			lname = DEBUG_STR;
			break;
		case ERROR_VALUE:
			lname = ERROR_STR;
			break;
		case WARN_VALUE:
			lname = WARN_STR;
			break;
		case FATAL_VALUE:
			lname = FATAL_STR;
			break;
		}

		return lname;
	}
	public static void setGlobalLogLevel(int level) {
		globalLogLevel = level;
	}
	public static void setGlobalPrintStream(PrintStream stream){
		globalPrintStream = stream;
	}

	/**
	 * Method main. 
	 * @param args
	 */
	public static void main(String[] args)  {
		// With the default Info threshold the debug line is dropped; the parse failure logs a
		// NumberFormatException with its stack trace, to System.err when no stream is set.
		Logger l = Logger.getLogger(Logger.class); 
		l.info("Information");
		l.debug("Information");
		l.warn("Information");
		l.error("Information");
		l.fatal("Information");
		try {
			Integer.parseInt("acb");
		} catch ( Exception e ) {
			l.error(e);
		}
	}


}
