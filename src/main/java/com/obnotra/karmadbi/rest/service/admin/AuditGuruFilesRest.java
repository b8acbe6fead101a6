/*
 * Answers an admin request with the guru audit file list from a new AdminConsole on this request's
 * KarmaDBi, returned as JSON without further filtering.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class AuditGuruFilesRest extends AbstractServiceRoute {
  @Override
	public void run() {
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
    AdminConsole ac = new AdminConsole(karmadbi);
    jsonReturn(ac.getGuruAuditFileList());
	}
}
