/*
 * Serves a REST route that runs the request's "db_data" query through DBAction, then flushes the
 * response and closes the HTTP exchange. A query that starts with "long running query", in any
 * letter case, is diverted to a test that sleeps and replies with a JSON status.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.DBAction;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.io.IOException;

public class RunQueryRest extends AbstractServiceRoute {

	static final String LRQ =  "long running query";
	
	@Override public void run() {
		DBAction dbAction = new DBAction(this.getKarmaRest().getKarmaDBi());
		String query = this.getKarmaDBi().getRequest().getParameter("db_data");
		
		if (query.toLowerCase().startsWith(LRQ)) {
			longRunningQueryTest(query);
			return;
		}
		
		// do action!
		dbAction.doAction();
		
		try {
			if (
				!this.getKarmaRest().getKarmaDBi().getResponse().getWriter().getPrintWriter().checkError()
				) {
				
				// The output stream is flushed and closed only while the print writer reports no
				// error.
				this.getKarmaRest().getKarmaDBi().getResponse().getOutputStream().flush();
				this.getKarmaRest().getKarmaDBi().getResponse().getOutputStream().close();
				
			}
			this.getKarmaRest().getKarmaDBi().flush();
			this.getKarmaRest().getKarmaDBi().getResponse().getHttpExchange().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	} // end run method

	public void longRunningQueryTest(String q) {
		int sleepTime = 10;
		try {
			// Skips the prefix plus one separator character, so "long running query 5" gives "5",
			// which is 5 seconds; an unparsable or missing number gives 30.
			String sleepTimeStr = q.substring(LRQ.length()+1);
			if (sleepTimeStr != null) {
				sleepTime = Integer.parseInt(sleepTimeStr);
			}
		} catch (Exception e1) {
			sleepTime = 30;
		}
		try {
			// A negative count sleeps zero seconds.
			Thread.sleep(Math.max(0L, sleepTime * 1000L));
		} catch (InterruptedException e) {
			e.printStackTrace();
		    // restore the interrupt flag
		    Thread.currentThread().interrupt();
		}
		this.jsonReturn(new RestStatus("Test",
				new StringBuilder("Long Running Query Test. For: ").append(sleepTime).append(" Seconds").toString(), true));
	} // end longRunningQueryTest method
	
	@Override public boolean requiresAdmin() {
		return false;
	}

	
}
