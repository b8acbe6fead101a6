/*
 * Runs one connection admin action chosen by the adm_action request parameter (test, add, update
 * or delete) through a ConnectionEditor and returns its outcome as a JSON RestStatus. Test, update
 * and delete are judged by the alert message left on the KarmaDBi object; add uses the editor's
 * own boolean result.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.ConnectionEditor;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class ConnectionAdminRest extends AbstractServiceRoute {
	
	public void run() {
		boolean status = true;
		String actionName = "";
		String msg = "";
		String runAction = getKarmaDBi().getRequest().getParameter("adm_action");
		// A missing parameter becomes "" so the equals checks below don't hit null; an unknown
		// action falls through with status true and an empty name and message.
		if(runAction == null) {
			runAction = "";
		}
		
		ConnectionEditor ce = new ConnectionEditor(getKarmaRest().getKarmaDBi());
		// Success is judged by exact alert text, so any change to the editor's message wording
		// turns a success into status false.
		if(runAction.equals("aconn_test")) {
			actionName = "Test";
			ce.test();
			msg = getKarmaDBi().getAlertMsg();
			if(!msg.equals("Test Successful")) {
				status = false;
			}
		}
		else if(runAction.equals("aconn_add")) {
			actionName = "Add";
			// Unlike the other branches, add reports its result directly, and its message is
			// passed through unchecked.
			status = ce.add();
			msg = getKarmaDBi().getAlertMsg();
		}
		else if(runAction.equals("aconn_upd")) {
			actionName = "Update";
			ce.update();
			msg = getKarmaDBi().getAlertMsg();
			if(!msg.equals("Connection Updated Successfully")) {
				status = false;
			}
		}
		else if(runAction.equals("aconn_del")) {
			actionName = "Delete";
			ce.delete();
			msg = getKarmaDBi().getAlertMsg();
			if(!msg.equals("Connection Deleted Successfully")) {
				status = false;
			}
		}
		
		RestStatus restStatus = new RestStatus("Connection Admin: " + actionName, msg, status);
		jsonReturn(restStatus);
		
	}

	@Override
	public boolean requiresAdmin() {
		// Not admin-only, unlike the user connection list route.
		return false;
	}
	
}
