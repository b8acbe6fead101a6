/*
 * Serves JDBC driver data as JSON: with action=admin it first lets AdminConsole process the
 * request, then returns the one driver named by oname; otherwise it returns the whole driver list.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class DBDriversRest extends AbstractServiceRoute {

  // Logging
  private static Logger logger = Logger.getLogger(DBDriversRest.class);

	@Override
  public void run() {

    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    String action = karmadbi.getRequest().getParameter("action");
    if (action != null && action.equals("admin")) {
      AdminConsole ac = new AdminConsole(karmadbi);
      // The console runs before the list is fetched, so the lookup sees the list as it stands
      // after the console handled the request.
      ac.run();

      DriverList dl = KarmaDBiFactory.getDriverList();
      logger.debug("run - oname:"+karmadbi.getRequest().getParameter("oname"));
      DriverInfo di = dl.getDriver(karmadbi.getRequest().getParameter("oname"));
      logger.debug("run - driver:"+di);
      jsonReturn(di);
    } else {
      DriverList dl = KarmaDBiFactory.getDriverList();
      if (dl == null) {
        // A null list is sent as an empty string rather than as null.
        jsonReturn("");
        return;
      }
      jsonReturn(dl);
    }
  }
}
