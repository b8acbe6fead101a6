/*
 * Handles a user's request to stop a running query named by the query_id parameter. It searches
 * the registrations from KarmaDBi.getRegistration; for each entry whose query id equals the
 * parameter, it calls stop on that entry's KarmaDBi and interrupts its thread. The JSON reply is
 * sent before the search, so the client is told a kill was attempted even when no entry matches.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiRegistration;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.ArrayList;

public class KillQueryRest extends AbstractServiceRoute {
	private static Logger logger = Logger.getLogger(KillQueryRest.class);

	/*
	User attempts to terminate their SQL Query while it is running.
	*/

	@Override public void run() {
		String queryId = getKarmaDBi().getRequest().getParameter("query_id");
		logger.debug(new StringBuilder("KillQueryRest: queryId: ").append(queryId).toString());

		ArrayList<KarmaDBiRegistration> al = KarmaDBi.getRegistration();

		// A null registration list gets an error status and ends the request with no search.
		if (al == null) {
			RestStatus restStatus = new RestStatus("Error Finding Registration", new StringBuilder("There was an error finding the registration for query: ").append(queryId).toString(), false);
			getKarmaRest().jsonReturn(restStatus);
			return;
		}

		RestStatus restStatus = new RestStatus("Query Termination Initiated", new StringBuilder("An attempt to kill query: ").append(queryId).append(" has been made.").toString(), true);
		getKarmaRest().jsonReturn(restStatus);


        try {
            // Every matching entry is handled, not only the first. Null entries are skipped, and
            // any exception ends the loop early and is only logged.
            for (int i = 0; i < al.size(); i++) {
                KarmaDBiRegistration mr = al.get(i);
                if (mr != null ) {
                	// equals is called on the registration's id, so a missing query_id (null)
                	// never matches.
                	if (mr.getQueryId().equals(queryId)) {
	                    mr.getKarmaDBi().stop();
	                    mr.getThread().interrupt();
                	}
                }
            }

        } catch (Exception e) {
        	logger.error(new StringBuilder("KillQueryRest: Error: ").append(e.getMessage()).toString());
        }

        logger.debug("dbkill: done");
 	}

	@Override
	public boolean requiresAdmin() {
		return false;
	}


}
