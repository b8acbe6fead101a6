/*
 * Authenticates each request with HTTP Basic credentials instead of a form or cookie. login()
 * parses the Authorization header, decodes user:password, and checks that the user exists, the
 * password matches the stored crypted value and the status is Active. Missing or malformed
 * credentials call logout(), which answers 401 with a Basic challenge. A bad user, password or
 * status instead renders the badid page with a retry link. getUser() reads the user from the
 * request on each call, not from stored state.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiConstants;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.format.ResultSetFormat;
import com.obnotra.miniserver.key.Base64;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.util.Logger;

public class WebLogin extends AbstractKarmaDBiLogin {

private static Logger logger = Logger.getLogger(WebLogin.class);
boolean userValid = false;

public WebLogin(KarmaDBi karmaDBi) {
	super(karmaDBi);
}
/**
 * Always returns true without creating anything.
 */
public boolean createNewUser() {
	return(true);
}
/**
 * Returns true only for valid Active credentials; the retry action first sends a fresh 401
 * challenge and then still checks whatever header came with the request.
 */
public boolean login() {


	if (getKarmaDBi().getIAction()==KarmaDBiConstants.ACTION_CRUSER) { // create new user
    	getKarmaDBi().include("xtm/newuser.xtm");
    	return(false);
    }
	if (getKarmaDBi().getIAction()==KarmaDBiConstants.ACTION_RETRYUSER) { // logout
		logout();
	}
	String auth=getKarmaDBi().getRequest().getHeader("Authorization");
	if (auth==null) {
		logger.debug("Auth not set");
		logout();
		return(false);
	}
	if (!auth.toUpperCase().startsWith("BASIC ")) {
		logger.debug("Auth not Basic");
		logout();
		return(false);
	}
	// Skips the six characters of 'Basic ', whose presence was checked case-insensitively above.
	String userpassEncoded=auth.substring(6);
	
	logger.debug("Auth Pass received");
	
	String userpassDecoded=Base64.decodeToString(userpassEncoded);
	if (userpassDecoded==null || userpassDecoded.length()==0) {
		logout();
		return(false);
	}
	logger.debug("Auth userpassDecoded");
	
	// Splits at the first colon, so a password may contain colons but a user name cannot: 'u:a:b'
	// gives user u and password a:b.
	int ind=userpassDecoded.indexOf(":");
	if (ind<0) {
		logout();
		return(false);
	}
	String user=userpassDecoded.substring(0,ind);
	String passwd=userpassDecoded.substring(ind+1);
	
	if (user==null || user.length()==0 || passwd==null || passwd.length()==0) {
		logout();
		return(false);
	}
   // The CGI property is the base path for the retry link, whose retryuser action leads login() to
   // send a new challenge.
   String cgi=KarmaDBiProperties.getProperty("CGI");
	UserInfo userInfo = KarmaDBiFactory.getUserInfo(user);
	if (userInfo == null) {
		logger.error("User not found: "+user);
		getKarmaDBi().getRequest().putParameter("user", user); 
		getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID/Password combination is not correct("+ResultSetFormat.encodeHtml(user)+").<br>Please click KarmaDBi <a href='"+cgi+"?action=retryuser'>here</a> to try again or request a new user below."); 
		getKarmaDBi().include("xtm/badid.xtm");
		return(false);	
	}
	if (!JCrypt.equals(passwd, userInfo.getPasswd())) {
		getKarmaDBi().getRequest().putParameter("user", user); 
		getKarmaDBi().getRequest().putParameter("login_or", " - OR - "); 
		getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID/Password combination is not correct("+ResultSetFormat.encodeHtml(user)+").<br>Please click KarmaDBi <a href='"+cgi+"?action=retryuser'>here</a> to try again or request a new user below."); 
		getKarmaDBi().include("xtm/badid.xtm");
		return(false);
	}
	if (!userInfo.getStatus().equals("Active")) {
		logger.error("Invalid Status: "+userInfo.getStatus());
		getKarmaDBi().getRequest().putParameter("user", user); 
		getKarmaDBi().getRequest().putParameter("login_or", " - OR - "); 
		getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID is not Activated("+ResultSetFormat.encodeHtml(user)+").<br>Please click KarmaDBi <a href='"+cgi+"?action=retryuser'>here</a> to try again or request a new user below."); 
		getKarmaDBi().include("xtm/badid.xtm");
		return(false);				
	}

	return(true);
}

public String getUser() {
	
	return(KarmaDBiFactory.getAuthUser(getKarmaDBi().getRequest()));
}
public void logout() {
	
	// The realm header together with status 401 asks the client to prompt for Basic credentials
	// again.
	getKarmaDBi().getResponse().setHeader("WWW-Authenticate", "BASIC realm=\"karmadbi\"");
	getKarmaDBi().getResponse().sendError(401);
	
}}
