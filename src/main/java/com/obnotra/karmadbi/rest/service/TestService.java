/*
 * Replies to a test call with a fixed JSON success status; it needs login, by the inherited
 * default, but not admin.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class TestService extends AbstractServiceRoute {

	@Override public void run() {

		RestStatus restStatus = new RestStatus("Test Service", "Successfull Test Service Run", true);
		getKarmaRest().jsonReturn(restStatus);
		
	}

	@Override public  boolean requiresAdmin() {
		return false;
	}

}
