package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class StatisticsRest extends AbstractServiceRoute {
  @Override
	public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    jsonReturn(karmadbi.getKarmaStatistics().getTodays());
	}

  @Override
  public boolean requiresAdmin() {
    return false;
  }
}
