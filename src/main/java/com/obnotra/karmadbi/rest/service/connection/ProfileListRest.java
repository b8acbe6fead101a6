/*
 * Returns the titles of the current user's profiles as a sorted JSON array of strings with angle
 * brackets escaped. When the action parameter is "admin", an AdminConsole is run on the shared
 * KarmaDBi first, before the profile list is loaded. A null profile list replies with an empty
 * array.
 */
package com.obnotra.karmadbi.rest.service.connection;

import com.obnotra.karmadbi.AdminConsole;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ProfileListRest extends AbstractServiceRoute {

	private static Logger logger = Logger.getLogger(ProfileListRest.class);
	
	public void run() {
		UserProfileInfo ui;
		logger.debug("ProfileListRest:RUN=");
		String[] emptyArray = new String[0];
		LinkedList<String> profiles = new LinkedList<String>();
		
		String action = getKarmaRest().getRequest().getParameter("action");
		// Checking for null first means a request with no action parameter goes straight to the
		// listing.
		if (action !=null && action.equals("admin")) {
			AdminConsole ac = new AdminConsole(getKarmaRest().getKarmaDBi());
			ac.run();
		}
		
			UserProfileList upl = KarmaDBiFactory.getUserProfileList(getKarmaRest().getRestUser().getUser(), true);
			if (upl == null) {
				jsonReturn(emptyArray);
				return;
			}
		List<UserProfileInfo> uple = upl.getUserProfileInfo();
		for (ListIterator<UserProfileInfo> i = uple.listIterator(); i
				.hasNext();) {
			ui = i.next();
			logger.debug("ProfileListRest:CHECK=" + ui.getTitle()+"  acct="+ui.getAccount());
			profiles.add(ui.getTitle().replace("<", "&lt;").replace(">", "&gt;"));
		}

		// Titles are sorted after escaping using natural String order, which is case-sensitive.
		Collections.sort(profiles);
		jsonReturn(profiles.toArray());
	}
	
	
	@Override
	public boolean requiresAdmin() {
		return false;
	}

}
