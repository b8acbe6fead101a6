package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class GuruAdminFileRest extends AbstractServiceRoute {
  @Override
  public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    System.err.println("queryString: "+karmadbi.getRequest().getQueryString());
    System.err.println("requestString: "+karmadbi.getRequest().getRequestedQuery());

    jsonReturn(new RestStatus("Entitlement", "Access Not Allowed", true));
  }
}
