/*
 * Logs a user in from the "user" request parameter, or from its own cookie when that parameter is
 * missing or empty. The name is accepted once KarmaDBiFactory finds a UserInfo for it. On success
 * the name is written back into the cookie and stored as the current user. On failure a failure
 * template is included and false is returned.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.miniserver.server.Cookie;
import com.obnotra.miniserver.util.Logger;

public class EmbededAppUserLogin extends AbstractKarmaDBiLogin {
	public static final String KARMADBIEMBEDEDAPP = "KarmaDBiEmbededApp";
	private static Logger logger = Logger.getLogger(EmbededAppUserLogin.class);

	public EmbededAppUserLogin(KarmaDBi karmaDBi) {
		super(karmaDBi);
	}
	public boolean createNewUser() {
		return true;
	}
	public boolean login() {

		UserInfo userInfo = null;
		String user = this.getKarmaDBi().getRequest().getParameter("user");
		logger.debug("EmbededAppUserLogin: user=" + user);

		// A request without the parameter reuses the name that the cookie received from an earlier
		// successful login.
		if(user == null || user.equals("")){
			Cookie fndCookie = this.getKarmaDBi().getRequest().getCookie();
			if(fndCookie != null)
				user = fndCookie.get(KARMADBIEMBEDEDAPP);
			logger.debug("EmbededAppUserLogin: user(cookie=" + KARMADBIEMBEDEDAPP + ")=" + user);
		}
		if(user != null){
			userInfo = KarmaDBiFactory.getUserInfo(user);
		}
		if (userInfo== null) {
			this.getKarmaDBi().include("xtm/EmbededAppUserLoginFailed.xtm");
			return false;
		}
            logger.debug("EmbededAppUserLogin: newCookie() = " + user);
			Cookie ck = new Cookie(1);
			ck.add(KARMADBIEMBEDEDAPP, user);
			this.getKarmaDBi().getResponse().setCookie(ck);
            logger.debug("EmbededAppUserLogin: setUser() = " + user);
		super.setUser(user);
		return true;
	}
	
	public void logout() {
	}
	public String getUser() {
		return super.getUser();
	}
}
