package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class RunAdminRest extends AbstractServiceRoute {
	@Override
  public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    // The AdminConsole will run it based on the request passed in,
    // All within the framework
    AdminConsole ac = new AdminConsole(karmadbi);
    ac.run();
	}
}
