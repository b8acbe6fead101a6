/*
 * Returns the guru connection profiles of the REST user as JSON, after checking that the user is
 * allowed guru access.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.List;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class GuruUserRest extends AbstractServiceRoute {
	@Override
  public void run() {
    // must exist as the entry point routes to check
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();

    // Only the exact string "Yes" grants access; null, "yes" or any other value is refused with an
    // entitlement status.
    if (!"Yes".equals(karmadbi.getUserInfo().getAllowGuru())) {
      jsonReturn(new RestStatus("Entitlement", "Access Not Allowed", true));
      return;
    }

    // The profiles are looked up by the REST user rather than by karmadbi.getUser().
    GuruProfileList gurucl = KarmaDBiFactory.getUserGuruProfileList(getKarmaRest().getRestUser().getUser(), true);

    // A null list yields a status message instead of an empty array.
    if (gurucl == null) {
      jsonReturn(new RestStatus("No Connections", "No Guru User Connections", true));
      return;
    }

    List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();

    jsonReturn(gurucle);
  }
}
