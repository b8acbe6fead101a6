package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.UserList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class UserListRest extends AbstractServiceRoute {
	@Override
  public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    // Capture any query type parameters coming in...
    String action = karmadbi.getRequest().getParameter("action");
    if (action != null && action.equals("admin")) {
      // The AdminConsole will run it based on the request passed in,
      // All within the framework
      AdminConsole ac = new AdminConsole(karmadbi);
      ac.run();

      UserList ul = KarmaDBiFactory.getUserList();
      jsonReturn(ul.getUserById(karmadbi.getRequest().getParameter("user")));
    } else {
      UserList ul = KarmaDBiFactory.getUserList();
      if (ul == null) {
        jsonReturn("");
        return;
      }
      jsonReturn(ul);
    }
  }
}
