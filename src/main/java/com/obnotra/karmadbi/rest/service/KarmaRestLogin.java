/*
 * Replies with the current REST user as JSON; it still needs login, by the inherited default, but
 * not admin.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class KarmaRestLogin extends AbstractServiceRoute {

	@Override
	public void run() {
		this.getKarmaRest().jsonReturn(getKarmaRest().getRestUser());

	} // end of run method

	@Override
	public boolean requiresAdmin() {
		return false;
	}	
	
}
