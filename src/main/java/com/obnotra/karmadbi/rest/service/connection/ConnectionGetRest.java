/*
 * Finds one of the current user's connections by the title request parameter and returns it as
 * JSON, with account and password run through KarmaDBiTool.decrypt first. A null connection list,
 * a null entry list or no matching title all reply with an empty string.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.List;
import java.util.ListIterator;

public class ConnectionGetRest extends AbstractServiceRoute {
	public void run() {
		String emptyConnection = new String();
		String title = getKarmaDBi().getRequest().getParameter("title");
			ConnectionList cl = KarmaDBiFactory.getUserConnectionList(getKarmaRest().getRestUser().getUser(), true);
			if(cl == null) {
				jsonReturn (emptyConnection);
				return;
		}
		List cle = cl.getConnectionInfo();
		if (cle == null) {
			jsonReturn (emptyConnection);
			return;
		}
		for(ListIterator i = cle.listIterator(); i.hasNext();) {
			ConnectionInfo ci = (ConnectionInfo) i.next();
			// Matching is exact and case-sensitive, and the first match returns at once, so with
			// duplicate titles later entries are never sent.
			if(ci.getTitle().equals(title)) {
		         	ci.setAccount(KarmaDBiTool.decrypt(ci.getAccount()));
		         	ci.setPassword(KarmaDBiTool.decrypt(ci.getPassword()));
				jsonReturn (ci);
				return;
			}
		}
		jsonReturn (emptyConnection);
	}
	
	@Override
	public boolean requiresAdmin() {
		return false;
	}
}
