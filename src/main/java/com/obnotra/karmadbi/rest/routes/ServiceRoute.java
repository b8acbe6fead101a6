/*
 * Contract for a route: it receives its request context, reports its admin and login needs, and
 * does its work in run.
 */
package com.obnotra.karmadbi.rest.routes;

import com.obnotra.karmadbi.rest.KarmaRest;

public interface ServiceRoute {

	public void setKarmaRest(KarmaRest kr);
	
	public boolean requiresAdmin();
	public boolean requiresLogin();
	
	public void run();
		
}
