/*
 * Runnable that waits a number of seconds and then cancels the statement running on an NDB; an
 * interrupt during the wait ends it without cancelling.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.miniserver.util.Logger;

import java.sql.SQLException;

class SqlTimeout implements Runnable {
	private static Logger logger = Logger.getLogger(SqlTimeout.class);
	private int waitTime = 0;
	private NDB db = null;

	public SqlTimeout(NDB ndb, int wt) {
		db = ndb;
		waitTime = wt;
	}

	public void run() {
		// A wait time of zero means no timeout, so nothing is cancelled.
		if (waitTime == 0) {
			return;
		}
		try {
			logger.debug("SQL Timout set for: " + Thread.currentThread().getName() + " sleepTime=" + waitTime);
			Thread.sleep(waitTime * 1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the thread that runs this task.
			Thread.currentThread().interrupt();
			return;
		}
		logger.debug("SQL TimoutProcess receieved an interupt - Attempt to kill process:  " + db);
		if (db != null) {
			try {
				logger.debug("SQL TimoutProcess timed out - cancel statement on " + Thread.currentThread().getName());
				db.cancel();
			} catch (SQLException e) {
				logger.debug(e);
			}
		}
	}
}
