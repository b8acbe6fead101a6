package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.GroupList;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class GroupListRest extends AbstractServiceRoute {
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

      GroupList gl = KarmaDBiFactory.getGroupList();
      jsonReturn(gl.getGroupById(karmadbi.getRequest().getParameter("group_renameid")));
    } else {
      GroupList gl = KarmaDBiFactory.getGroupList();
      if (gl == null) {
        jsonReturn("");
        return;
      }
      jsonReturn(gl);
    }
	}
}
