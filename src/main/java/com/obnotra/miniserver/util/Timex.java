package com.obnotra.miniserver.util;

import java.util.Date;

/**
 * A stop watch. elapsed() is in milliseconds, and also answers while the watch still runs.
 */
public class Timex {

	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public Timex() {
	}

	public Timex(boolean start) {
		if (start) start();
	}

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
		running = false;
	}

	public long elapsed() {
		return (running ? System.currentTimeMillis() : stopTime) - startTime;
	}

	public Date getStartTime() {
		return new Date(startTime);
	}
}
