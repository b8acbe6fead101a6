/*
 * Logs in the name given in the "suser" request parameter when KarmaDBiFactory finds a UserInfo
 * for it, and stores it as the current user. No cookie is set, and logout does nothing.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.UserInfo;

public class RemoteUserLogin extends AbstractKarmaDBiLogin {

    public RemoteUserLogin(KarmaDBi karmaDBi) {
        super(karmaDBi);
	}

	public boolean createNewUser() {
		return true;
	}

	public boolean login() {
		//check parameter
		String user = this.getKarmaDBi().getRequest().getParameter("suser");

		// Only null is rejected here; an empty name still goes to the lookup.
		if(user == null)
			return false;

		UserInfo userInfo = KarmaDBiFactory.getUserInfo(user);
			if (userInfo== null) {
				return false;
			}
		super.setUser(user);
		return true;
	}
	public String getUser() {
		return super.getUser();
	}
	

	public void logout() {
	}

}
