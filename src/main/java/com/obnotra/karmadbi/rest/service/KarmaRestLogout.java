/*
 * Logs the current session out through RestLogin using this request's context, then replies with a
 * JSON success status. It overrides only requiresAdmin, so the inherited default still requires
 * login.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.login.RestLogin;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class KarmaRestLogout extends AbstractServiceRoute {

	@Override public void run() {

		RestLogin restLogin = new RestLogin(getKarmaRest());
		restLogin.logout();
		
		
		RestStatus restStatus = new RestStatus("Logged Out", "Successfull User Logout", true);
		getKarmaRest().jsonReturn(restStatus);

	}

	@Override
	public boolean requiresAdmin() {
		return false;
	}

	
}
