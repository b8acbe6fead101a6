/*
 * Logs a REST request in and returns a RestUser that carries the outcome and a message. restLogin
 * tries three sources in order: a userToken already held by the shared user manager, then a user
 * parameter checked against the stored crypt password (or, when no password is sent, against
 * configured referrers), then the login cookie. A fresh login also needs the account status
 * "Active"; it then registers the user under its token and counts the login. login reports success
 * through the loginSucceeded field that restLogin sets, and logout removes the current token from
 * the same manager.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.rest.KarmaRest;
import com.obnotra.karmadbi.rest.RestUser;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.server.Cookie;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class RestLogin  extends AbstractKarmaDBiLogin {
	private static Logger logger = Logger.getLogger(RestLogin.class);
	private KarmaRest karmaRest = null;
	/**
	 * Only restLogin sets this; login reads it afterwards because a RestUser is returned on
	 * failure too.
	 */
	private boolean loginSucceeded = false;
	public RestLogin(KarmaRest rest) {
		super(rest.getKarmaDBi());
		this.karmaRest = rest;
		logger.debug("rest-login-constructor: - Login User: " + this.karmaRest.getRequest().getParameter("user"));
	}

	public RestUser restLogin(){
	    String newusr = null;
	    // Reset first, so a failed attempt on a reused instance never reports an earlier success.
	    this.loginSucceeded = false;

		String token = this.karmaRest.getRequest().getParameter("userToken");

		RestUser restUser = KarmaRest.getUserManager().get(token);

		// A known token skips every other check, including the Active status test below.
		if(restUser != null){
			restUser.setLoginStatus(true);
			restUser.setLoginMessage("Logged In");
			this.loginSucceeded = true;
			return restUser;
		}
		
		newusr = this.karmaRest.getRequest().getParameter("user");
		String passwd = this.karmaRest.getRequest().getParameter("passwd");

		UserInfo userInfo = null;

		if (newusr != null && !newusr.equals("")) {
			userInfo = KarmaDBiFactory.getUserInfo(newusr);

			// An unknown user gets the same message as a wrong password.
			if (userInfo== null) {
				restUser = new RestUser();
				restUser.setLoginStatus(false);
				restUser.setLoginMessage("KarmaDBi ID/Password combination are not correct.");
				return restUser;
			}
			restUser = new RestUser(userInfo);
			// A password takes precedence; when it is missing or empty, the login falls back to
			// the Referer check in isValidReferrer.
			boolean logUserIn = false;
			
			if(passwd != null && passwd.length() > 0){
				// Compares the plain password against the stored crypt value.
				if(JCrypt.equals(passwd, userInfo.getPasswd())){
					logUserIn = true;
				}
			}else
				if(this.isValidReferrer())
					logUserIn = true;
				
			if(!logUserIn){
				restUser.setLoginStatus(false);
				restUser.setLoginMessage("KarmaDBi ID/Password combination are not correct.");
				return restUser;
			}
			// Stores the user name in the login cookie, so a later request with no user parameter
			// can take the cookie branch.
			Cookie ck = new Cookie(1);
			ck.add(AbstractKarmaDBiLogin.KARMADBI_COOKIE, newusr);
			this.getKarmaDBi().getResponse().setCookie(ck);	
			logger.debug("Sending Cookie(" + newusr + ") " + ck.toString());
			super.setUser(newusr);
		} else {
			logger.debug("rest-login: needs cookie:");
			// This branch identifies the user from the cookie value alone, with no password step.
			Cookie fndCookie = this.karmaRest.getKarmaDBi().getRequest().getCookie();
			if(fndCookie != null)
				newusr = fndCookie.get(KARMADBI_COOKIE);
			else
				logger.error("RestLogin: No COOKIE FOUND");
				
			if(newusr == null || newusr.equals("")){
				restUser = new RestUser();
				restUser.setLoginStatus(false);
				restUser.setLoginMessage("KarmaDBi No COOKIE/USER FOUND.");
				return restUser;
			}
			userInfo = KarmaDBiFactory.getUserInfo(newusr);
			if (userInfo== null) {
				logger.error("User not found a: " + newusr);
				restUser = new RestUser();
				restUser.setLoginStatus(false);
				restUser.setLoginMessage("KarmaDBi Cookie is not correct.");
				return restUser;
			}
			restUser = new RestUser(userInfo);
		}
		// Applies to both the parameter and the cookie paths; only the exact string "Active"
		// passes.
		if(!userInfo.getStatus().equals("Active")){
			logger.error("Invalid Status: " + userInfo.getStatus());
			restUser.setLoginStatus(false);
			restUser.setLoginMessage("KarmaDBi ID is not Activated.");
			return restUser;
		}
		// Registering under the token lets the next request log in through the token lookup at the
		// top.
		KarmaRest.getUserManager().put(restUser.getUserToken(), restUser);
		this.getKarmaDBi().getKarmaStatistics().incrementLogins();
		restUser.setLoginStatus(true);
		restUser.setLoginMessage("User Logged in");
		this.loginSucceeded = true;
		return restUser;
	}

	public boolean login() {
		RestUser restUser = this.restLogin();
		if(restUser != null && this.loginSucceeded)
			return true;
		return false;
	}
	public void logout() {
		// Expects the request to already hold a RestUser from an earlier login.
		logger.debug("Logout Rest User" + this.karmaRest.getRestUser().getName());
		KarmaRest.getUserManager().remove(karmaRest.getRestUser().getUserToken());
	}

	public boolean createNewUser() {
		return false;
	}


	private String[] getValidReferrers() {
		// Reads a comma-separated list from the servlet init parameters; null or empty means no
		// referrer is accepted.
		String definedValidReferrersString = KarmaRest.getServletConfig().getInitParameter("ValidReferrers");
		if (definedValidReferrersString == null || definedValidReferrersString.length() == 0)
			return null;

        String[] result = definedValidReferrersString.split(",");

        for (int i = 0; i < result.length; i++) {
        	// Trimming lets entries have spaces after commas, so "a, b" yields "a" and "b".
        	result[i] = result[i].trim();
        }

        return result;
	}

	private boolean isValidReferrer() {
        String[] validReferrers = this.getValidReferrers();
        if (validReferrers == null) return false;

		Headers headers = this.karmaRest.getRequest().getHeaders();
		logger.debug("rest-login: referer: " + headers.get("Referer"));
		// A Headers lookup returns the list of values for the name, or null when it is absent;
		// only the first value is checked.
		if(headers.get("Referer") == null)
			return false;
		String urlString = headers.get("Referer").get(0);

		if(urlString == null)
			return false;
		try{
			String hostAddress = null;
			URL url = new URL(urlString);
			String host = url.getHost();
			// A literal IPv4 host is compared as given, while a name is resolved to one address,
			// so entries are matched against address strings, not host names.
			if(RestLogin.checkIPv4(host))
				hostAddress = host;
			else{
				InetAddress address = InetAddress.getByName(new URL(urlString).getHost());
				hostAddress = address.getHostAddress();
			}
			if(hostAddress == null)
				return false;
	        boolean found = false;
	        for (int i = 0; i < validReferrers.length; i++) {
	            if (hostAddress.equals(validReferrers[i])) {
	            	found = true;
	            }
	        }
	        return found;
        } catch(Exception e){
            logger.debug(e);
            return false;
        }
	}
	private static final boolean checkIPv4(String ip) {
		boolean isIPv4;
		try {
            InetAddress inet = InetAddress.getByName(ip);
            // getByName does no lookup for a literal, and the round trip matches only text already
            // in canonical dotted form; a host name or an IPv6 literal gives false.
            isIPv4 = inet.getHostAddress().equals(ip)
                    && inet instanceof Inet4Address;
		} catch (UnknownHostException e) {
            isIPv4 = false;
		}
		return isIPv4;
	}
}
