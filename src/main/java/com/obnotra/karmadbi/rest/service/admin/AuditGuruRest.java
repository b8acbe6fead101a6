/*
 * Returns a JSON map holding guru audit entries under guruAuditLog and the guru audit file list
 * under guruAuditFileList, using the first file when the request names none.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.HashMap;

public class AuditGuruRest extends AbstractServiceRoute {
  @Override
	public void run() {
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
		HashMap<String,Object> guruAuditInfo = new HashMap<String,Object>();
    AdminConsole ac = new AdminConsole(karmadbi);
    String[] guruAuditFileList = ac.getGuruAuditFileList();
		// With no files, both keys are still sent as empty strings, so the client gets the same
		// two keys either way.
		if (guruAuditFileList == null || guruAuditFileList.length == 0) {
			guruAuditInfo.put("guruAuditLog", "");
			guruAuditInfo.put("guruAuditFileList", "");
	    jsonReturn(guruAuditInfo);		
	    return;
		}
    String aFile = karmadbi.getRequest().getParameter("gafile");
    // A missing or blank gafile, such as "  ", is replaced on the request by guruAuditFileList[0]
    // before getGuruAuditItems is handed karmadbi.
    if ((aFile == null || aFile.trim().length() == 0) && guruAuditFileList != null && guruAuditFileList.length > 0) {
      karmadbi.getRequest().putParameter("gafile", guruAuditFileList[0]);
    }
    guruAuditInfo.put("guruAuditLog", ac.getGuruAuditItems(karmadbi));
    guruAuditInfo.put("guruAuditFileList", guruAuditFileList);

    jsonReturn(guruAuditInfo);
	}
}
