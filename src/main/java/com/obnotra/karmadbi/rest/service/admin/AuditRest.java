/*
 * Returns a JSON map with audit entries under auditLog and the audit file list under
 * auditFileList.
 */
package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.HashMap;

public class AuditRest extends AbstractServiceRoute {
  @Override
	public void run() {
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
		HashMap<String,Object> auditInfo = new HashMap<String,Object>();
    AdminConsole ac = new AdminConsole(karmadbi);
    String[] auditFileList = ac.getAuditFileList();
		// For a null or empty list, both keys are sent as empty strings and no audit items are
		// read.
		if (auditFileList == null || auditFileList.length == 0) {
			auditInfo.put("auditLog", "");
			auditInfo.put("auditFileList", "");
	    jsonReturn(auditInfo);		
	    return;
		}
    String aFile = karmadbi.getRequest().getParameter("afile");
    // For example, an absent or "  " afile becomes auditFileList[0] on the request, set before
    // getAuditItems receives karmadbi.
    if ((aFile == null || aFile.trim().length() == 0) && auditFileList != null && auditFileList.length > 0) {
      karmadbi.getRequest().putParameter("afile", auditFileList[0]);
    }
    auditInfo.put("auditLog", ac.getAuditItems(karmadbi));
    auditInfo.put("auditFileList", auditFileList);

    jsonReturn(auditInfo);
	}
}
