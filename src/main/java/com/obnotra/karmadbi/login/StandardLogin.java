/*
 * Authenticates users against stored user records through a login form and a cookie, and registers
 * new users. login() branches on the request's action code. The login action checks the client's
 * date, the user, the password and Active status. The new-user action delegates to createNewUser()
 * and renders the outcome. Other actions try to identify the user from the 'KarmaDBi' cookie. Any
 * identified user is looked up again and must be Active before setUser records it and login()
 * returns true. A fresh login also sets the cookie and switches the request to the frame action,
 * and logout() clears that cookie.
 */
package com.obnotra.karmadbi.login;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiConstants;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.util.MailSender;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.key.KeyReader;
import com.obnotra.miniserver.server.Cookie;
import com.obnotra.miniserver.server.MiniHttpServer;
import com.obnotra.miniserver.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StandardLogin extends AbstractKarmaDBiLogin {


private static Logger logger = Logger.getLogger(StandardLogin.class);

public StandardLogin(KarmaDBi karmaDBi) {
	super(karmaDBi);
}
/**
 * Returns true only when a user was identified and is Active; every path that returns false has
 * first included a page (a form or an error page) in the response.
 */
public boolean login() {

	logger.debug("login-begin: Standard");
	boolean send_cookie=false;
	String newusr=null;
	// newusr stays null except in the login action, which is what sends every other action on to
	// the cookie lookup after the switch.
	switch (getKarmaDBi().getIAction()) {
		case KarmaDBiConstants.ACTION_CRUSER: // create new user
			logger.debug("Create User");			
	    	getKarmaDBi().include("xtm/newuser.xtm");
			return(false);
		case KarmaDBiConstants.ACTION_LOGIN: // login user
			newusr=getKarmaDBi().getRequest().getParameter("user");
			logger.debug("StandardLogin: newusr="+newusr);
			String passwd=getKarmaDBi().getRequest().getParameter("passwd");


			logger.debug("Login User: "+newusr);

			SimpleDateFormat sdf;	
			// Host date in the same eight-digit yyyyMMdd form the client is expected to send in
			// the clientDate parameter.
			sdf = new SimpleDateFormat("yyyyMMdd");
			String hostDate = sdf.format(new Date());
			String clientDate = getKarmaDBi().getRequest().getParameter("clientDate");
			logger.debug("clientDate("+clientDate+") -- Host("+hostDate+")");
			
			// rough day counts used to detect a server clock set behind the client's
			int hostDateValue = Integer.parseInt(hostDate.substring(6,8)) + Integer.parseInt(hostDate.substring(4,6))*30 + Integer.parseInt(hostDate.substring(0,4))*365;
			// clientDate must be present and hold at least eight digits in yyyyMMdd order,
			// otherwise substring or parseInt throws before any check runs.
			int clientDateValue = Integer.parseInt(clientDate.substring(6,8)) + Integer.parseInt(clientDate.substring(4,6))*30 + Integer.parseInt(clientDate.substring(0,4))*365;
			
			logger.debug("Back-dated? diff= "+(hostDateValue-clientDateValue)+" -- clientDate("+clientDate+") : "+clientDateValue+"   Host("+hostDate+") : "+hostDateValue);
			// Months count as 30 days and years as 365, so when host and client share a month and
			// year the difference is just the day gap: a client ten days ahead gives -10 and
			// passes, while eleven days ahead gives -11 and the login is refused.
			if ((hostDateValue-clientDateValue) < -10) {
				logger.error("Server Date is back-dated - violating key");
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "Server Date is back-dated - violating key."); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);
			}
			// An unknown user and a wrong password produce the same message on the login page.
			UserInfo userInfo = KarmaDBiFactory.getUserInfo(newusr);
			if (userInfo == null) {
				logger.error("User not found: "+newusr);
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID/Password combination is not correct."); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);	
			}
			logger.debug("JCrypt:: verifying password of "+newusr);
			// Compares the plain password from the form with the crypted value that createNewUser
			// stored.
			if (!JCrypt.equals(passwd, userInfo.getPasswd())) {
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID/Password combination is not correct."); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);
			}
			if (!userInfo.getStatus().equals("Active")) {
				logger.error("Invalid Status: "+userInfo.getStatus());
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID is not Activated."); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);				
			}
			// Marks a fresh login so the cookie is issued below; the break lets control reach the
			// shared lookup and status check after the switch.
			send_cookie=true;
			getKarmaDBi().getKarmaStatistics().incrementLogins();
			break;
		case KarmaDBiConstants.ACTION_NEWUSER: // add/edit user
			String action=getKarmaDBi().getRequest().getParameter("action");
			// createNewUser writes login_message and the submitted values back into the request
			// parameters before these pages are included; the admin action shows the admin user
			// editor instead of the public form.
			if (!createNewUser()) {
		    	if (!action.equals("admin")) {
					getKarmaDBi().include("xtm/newuser.xtm");
			    } else {
				getKarmaDBi().getRequest().putParameter("AdminSubMenu", "- Add/Edit KarmaDBi ID");
				getKarmaDBi().include("xtm/admin_top.xtm");
				getKarmaDBi().include("xtm/edituser.xtm");
				getKarmaDBi().prln("<hr>");
				
				}
		    	} else {
		    		send_cookie = true;
		    	getKarmaDBi().getRequest().putParameter("admin_ids", KarmaDBiFactory.getUserAdmins());
		    	if (!action.equals("admin")) {
		    		getKarmaDBi().include("xtm/addeduser.xtm");	
			    } else {
		    	getKarmaDBi().getRequest().putParameter("login_message","New KarmaDBi ID Added");
				getKarmaDBi().getRequest().putParameter("AdminSubMenu", "- Add/Edit KarmaDBi ID");
				getKarmaDBi().include("xtm/admin_top.xtm");
				getKarmaDBi().include("xtm/edituser.xtm");
				getKarmaDBi().prln("<hr>");
				}
		    	}
			// Both outcomes of the new-user action end here with false, so this request never logs
			// anyone in.
			return(false);
		default:
			break; 
		}
			
			// Not logging On
			logger.debug("Check Cookie - newusr("+newusr+")");
	
			// With no user name from a login form, the value stored under 'KarmaDBi' in the
			// request cookie is used instead.
			if (newusr == null || newusr.equals("")) {
	// getCookie
				Cookie fndCookie = getKarmaDBi().getRequest().getCookie();
				if (fndCookie != null) {
					newusr = fndCookie.get("KarmaDBi"); 
				} else {
					logger.error("StandardLogin: No COOKIE FOUND");
				}
				if (newusr == null || newusr.equals("")) {
					// sendLogin
					logger.error("No COOKIE/USER FOUND");
					getKarmaDBi().include("xtm/login.xtm");
					return(false);
				}
			}
			// Cookie users are re-checked on every request, so a removed or non-Active account is
			// refused even with the cookie present; for the login action this repeats the earlier
			// checks.
			UserInfo userInfo = KarmaDBiFactory.getUserInfo(newusr);
			if (userInfo == null) {
				logger.error("User not found: "+newusr);
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID Unknown<br>"); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);	
			}
			if (!userInfo.getStatus().equals("Active")) {
				logger.error("Invalid Status: "+userInfo.getStatus());
				getKarmaDBi().getRequest().putParameter("user", newusr); 
				getKarmaDBi().getRequest().putParameter("login_message", "KarmaDBi ID is not Activated<br>"); 
				getKarmaDBi().include("xtm/login.xtm");
				return(false);				
			}
			
			// is actually logged In
			
			if (send_cookie) {
				Cookie ck=new Cookie(1);
				ck.add("KarmaDBi",newusr);

				getKarmaDBi().getResponse().setCookie(ck);
				logger.debug("Sending Cookie("+newusr+") "+ck.toString());
				getKarmaDBi().getRequest().setAction("frame");
				getKarmaDBi().setIAction(KarmaDBiConstants.ACTION_FRAME); // print frame
				super.setUser(newusr);
			}
			
			logger.debug("TAG ID: "+newusr);
			super.setUser(newusr);
			
			return(true);
}

public String getUser() {
	return(super.getUser());
}

/**
 * Overwrites the 'KarmaDBi' cookie with an empty value and expires it; login() treats an empty
 * cookie value like no cookie and shows the login page.
 */
public void logout() {
	Cookie ck = new Cookie(0);
	ck.add("KarmaDBi","");
	getKarmaDBi().getResponse().setCookie(ck);
	getKarmaDBi().getResponse().expireCookie(ck);
}
/**
 * Returns true only after the user record is added and saved; on each false return, login_message
 * in the request holds the reason.
 */
public boolean createNewUser() {

	logger.debug("createNewUser:StandardLogin - called");
	String status="";
	String newusr=null;
	String groups = "";
	String admin_access = "";
	String guru_designer = "";
	String karmadbi_user = "";
	String guru_user = "";
	String elapsedtime = "";
	groups=getKarmaDBi().getRequest().getParameter("groups");			
	newusr=getKarmaDBi().getRequest().getParameter("user");
	String passwd=getKarmaDBi().getRequest().getParameter("passwd");
	String passwd2=getKarmaDBi().getRequest().getParameter("passwd2");
	String name=getKarmaDBi().getRequest().getParameter("name");
	String email=getKarmaDBi().getRequest().getParameter("email");
	if ("admin".equals(getKarmaDBi().getRequest().getParameter("action"))) { // status and rights are set in the admin console only
	karmadbi_user=getKarmaDBi().getRequest().getParameter("karmadbi_user");
	status=getKarmaDBi().getRequest().getParameter("status");
	guru_user=getKarmaDBi().getRequest().getParameter("guru_user");
	guru_designer=getKarmaDBi().getRequest().getParameter("guru_designer");
	admin_access=getKarmaDBi().getRequest().getParameter("admin_access");
	elapsedtime=getKarmaDBi().getRequest().getParameter("elapsedtime");
	}

	logger.debug("Login NEW User: "+newusr);
	
	
	if (status==null || status.equals("")) {
		status="Pending";
	}
	// Any value other than exactly 'Yes', including the empty default when the action is not
	// admin, becomes 'No'; status likewise defaults to Pending.
	if (karmadbi_user==null || !karmadbi_user.equals("Yes")) {
		karmadbi_user="No";
	}
	if (guru_user==null || !guru_user.equals("Yes")) {
		guru_user="No";
	}
	if (guru_designer==null || !guru_designer.equals("Yes")) {
		guru_designer="No";
	}
	if (admin_access==null || !admin_access.equals("Yes")) {
		admin_access="No";
	}
	if (elapsedtime==null || !elapsedtime.equals("Yes")) {
		elapsedtime="No";
	}
	
	// All values, normalised ones included, go back into the request parameters before any check,
	// so they are there whether or not creation succeeds; null passwords become empty strings.
	getKarmaDBi().getRequest().putParameter("user", newusr);
	getKarmaDBi().getRequest().putParameter("passwd",passwd==null?"":passwd);
	getKarmaDBi().getRequest().putParameter("passwd2",passwd2==null?"":passwd2);
	getKarmaDBi().getRequest().putParameter("name",name);
	getKarmaDBi().getRequest().putParameter("email",email);
	getKarmaDBi().getRequest().putParameter("karmadbi_user",karmadbi_user);
	getKarmaDBi().getRequest().putParameter("guru_user",guru_user);
	getKarmaDBi().getRequest().putParameter("groups",groups);
	getKarmaDBi().getRequest().putParameter("status",status);
	getKarmaDBi().getRequest().putParameter("guru_designer",guru_designer);
	getKarmaDBi().getRequest().putParameter("admin_access",admin_access);
	getKarmaDBi().getRequest().putParameter("elapsedtime",elapsedtime);
	
	UserInfo userInfo = KarmaDBiFactory.getUserInfo(newusr);
	if (userInfo!=null) {
		logger.debug("createNewUser: id in use");
		getKarmaDBi().getRequest().putParameter("login_message","That KarmaDBi ID is already being used. - Please try another ID."); 
		return(false);
	}
	// The user limit comes from the key in the servlet init parameter karmadbiKey and applies only
	// to Active accounts: with a limit of 5 and 5 Active users, a new Active account is refused
	// but a Pending one is still added.
	KeyReader kr = new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));
	int numUsers=KarmaDBiFactory.getUserListCount("Active");
	if (status.equals("Active") && numUsers >= kr.getUsers()) {	
		logger.debug("createNewUser: too many ids");
		getKarmaDBi().getRequest().putParameter("login_message","Max users of ("+kr.getUsers()+") as specified by your key already registered ("+numUsers+")."); 
		return(false);
	}
	
	// Only the crypted form of the password is stored in the record.
	String cry_pwd=JCrypt.crypt(passwd);
	UserInfo newUserInfo = new UserInfo();
	newUserInfo.setName(name);
	newUserInfo.setPasswd(cry_pwd);
	newUserInfo.setUser(newusr);
	newUserInfo.setEmail(email);
	newUserInfo.setAllowConnection(karmadbi_user);
	newUserInfo.setAllowGuru(guru_user);
	newUserInfo.setGroups(groups);
	newUserInfo.setStatus(status);
	newUserInfo.setAdmin(admin_access);
	newUserInfo.setAllowGuruDesigner(guru_designer);
	newUserInfo.setDisplayElapsedRuntime(elapsedtime);
	
	// addUserLogin returns null on success or an error message, which is passed back through
	// login_message.
	String err = KarmaDBiFactory.addUserLogin(newUserInfo); 
	
	if (err!=null) {
		getKarmaDBi().getRequest().putParameter("login_message",err);
		return(false);
	} else {
		// After adding, the user list is saved and the new user gets empty SQL statement and
		// connection lists; a failure saving the connection list is only logged, and creation
		// still reports success.
		KarmaDBiFactory.saveUserList();
		KarmaDBiFactory.saveUserSqlStatementList(newusr, new SqlStatementList());
		try {
			KarmaDBiFactory.saveUserConnectionList(newusr, new ConnectionList());
		} catch (Exception e) {
			logger.error("Error Saving User Conneciton List on login.");
			logger.error(e);
		}
	}
	

	// When the action is present and not admin, a mail goes out through the MailHost server,
	// passing the user admins and the new user's email and asking for the pending account to be
	// approved; admin-console creations send none.
	if (getKarmaDBi().getRequest().getParameter("action") != null && !getKarmaDBi().getRequest().getParameter("action").equals("admin")) {
		MailSender ms = new MailSender();
		String mailHost = KarmaDBiProperties.getProperty("MailHost");
		int port=MiniHttpServer.config.getPort();
		String host=MiniHttpServer.config.getServerName();	
		ms.sendMessage(KarmaDBiFactory.getUserAdmins(), newUserInfo.getEmail(), mailHost,"KarmaDBi Create New User", "KarmaDBi Create New User - new user request created - please check pending and approve:\n\n\thttp://"+host+":"+port+"/karmadbi?action=admin&adm_action=users&withFrame=y",false);
	}

	return(true);
}
}
