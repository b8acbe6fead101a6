/*
 * Serves the administration screens of the web tool. run() turns the adm_action request parameter
 * into a numeric action code and dispatches on it, checking the current user's Yes/No permission
 * flags before it renders a screen or applies a save. A save first updates the shared user, group,
 * output-format, driver, connection, profile or guru data through KarmaDBiFactory or an editor
 * class. It then redraws the same screen, either directly or as a two-frame page whose right frame
 * requests that screen again. The audit screens read pipe-delimited audit files and do one of
 * three things: render filtered, highlighted rows; print per-day and per-user count tables whose
 * counts link back to the filtered rows; or return item arrays and counts in maps. A full screen
 * writes admin_top.xtm, then its body, then endpage(), in that order.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.GuruProfileEditor;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.karmadbi.admin.entities.AuditItem;
import com.obnotra.karmadbi.admin.entities.AuditUserStats;
import com.obnotra.karmadbi.admin.entities.GuruAuditItem;
import com.obnotra.karmadbi.admin.entities.ProcessStatus;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.OutputFormatList;
import com.obnotra.karmadbi.login.EmbededAppUserLogin;
import com.obnotra.karmadbi.login.KarmaDBiLogin;
import com.obnotra.karmadbi.login.RemoteUserLogin;
import com.obnotra.karmadbi.login.StandardLogin;
import com.obnotra.karmadbi.login.WebLogin;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.key.KeyReader;
import com.obnotra.miniserver.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

public class AdminConsole extends KarmaDBiTool
{
	private static Logger logger = Logger.getLogger(AdminConsole.class);
	/**
	 * Shown in place of a screen's body when the current user lacks the flag that screen needs.
	 * Callers still write the top template before it and endpage() after it, except in the guru
	 * assignment list branch, which leaves the switch straight after printing it.
	 */
	public static final String INVALID_ACCESS_MESSGAE    = "<table border=0 width='100%' cellspacing=3 cellpadding=3 >"
		        + "<tr><td class=welcome style='white-space: nowrap'>Un-authorized access to this "
		        + "option - see site administration for access rights.</td></tr></table>";
	/**
	 * Printed above the preferences form when user_prefs_update() returns false. That happens only
	 * when the old password did not match, and in that case none of the submitted preferences were
	 * stored.
	 */
	public static final String INVALID_PREFS_SAVE_OLDPASS = "<table border=0 width='100%' cellspacing=3 cellpadding=3 >"
    + "<tr><td nowrap style='color: red; font-weight: bold;'>Incorrect Old/Current Password Entered on Save.</td></tr></table>";
	/**
	 * Upper bound on the items collected by getAuditItems and getGuruAuditItems. Once this many
	 * are held, later lines are neither filtered nor collected, and the status entry reports the
	 * limit instead of Ok.
	 */
	public static final int MAX_AUDIT_RETURN = 2500;
    /**
     * Raw text of the adm_action parameter, kept by initFromParameters; the numeric code used for
     * dispatch is held in admAction.
     */
    String admActionStr = null;
    /**
     * Client-side duplicate-name check. groupInfoList builds it and grouplist splices it into its
     * add handler, so groupInfoList has to run before that handler is written or the handler gets
     * the empty default.
     */
    String groupDupCheckJS = "";
    String userDupCheckJS = "";
    	
    /**
     * Current action code. initFromParameters overwrites it only when adm_action decodes,
     * otherwise it keeps this starting value. Save branches in run() reset it to the matching view
     * code, so any later getAdmAction() call in the same request sees the plain view.
     */
    int admAction = 110;
    
	/**
	 * Hands the shared KarmaDBi instance to the base tool, which supplies the inherited
	 * getRequest(), pr, prln and include used by every method here.
	 */
	public AdminConsole(KarmaDBi md)
	{
		super(md);
	}
	
	/**
	 * Applies the preferences form to the logged-in user's own record and saves the user list. A
	 * non-empty passwd means a password change: oldpass must match the stored crypt according to
	 * JCrypt.equals. On a mismatch the method returns false before any field is touched, so name,
	 * email and the other settings are not stored either. A blank or absent passwd leaves the
	 * password alone. The remaining fields are copied straight from the request, so a parameter
	 * absent from the post reaches its setter as null.
	 */
	private boolean user_prefs_update() throws IOException
	{
		String passwd = getRequest().getParameter("passwd");
		UserInfo ui = KarmaDBiFactory.getUserInfo(getUser());
		// if a password was provided then change the old one if the checkold pass passes
		if (passwd != null && !passwd.equals(""))
		{
			String oldpass = getRequest().getParameter("oldpass");
			logger.debug("a:user_prefs_update: checkoldpass");
			if (!JCrypt.equals(oldpass,ui.getPasswd()) ) // user entered  password does not match current one - so return error
			{
				return false;
			}
			else  // password matched - so set the new password entered
				ui.setPasswd(JCrypt.crypt(passwd));
		}
		ui.setName(getRequest().getParameter("name"));
		ui.setEmail(getRequest().getParameter("email"));
		ui.setSqlLimit(getRequest().getParameter("sql_lim"));
		ui.setDefaultOutput(getRequest().getParameter("default_output"));
		ui.setOutputPaging(getRequest().getParameter("output_paging"));
		logger.debug("a:user_prefs_update: elapsedtime=" + getRequest().getParameter("elapsedtime"));
		ui.setDisplayElapsedRuntime(getRequest().getParameter("elapsedtime"));
		// saveUserList takes no argument, so the shared list is saved as a whole rather than this
		// one record.
		KarmaDBiFactory.saveUserList();
		return true;	
	}
	/**
	 * Applies the bulk user-list form. For each known user it reads parameters named
	 * U_<code>_<login>, the same names dropDownList gives its selects, and overwrites a field only
	 * when that parameter is present and non-empty. A user whose controls were not posted
	 * therefore keeps every value. Codes S, A, C, P, D, G, EMAIL and NAME map to status, admin,
	 * connection, guru, guru designer, groups, email and name. The list is saved once after the
	 * loop; a null user list returns without saving.
	 */
	private void updateUsers()
	{
		String tmp = "";
		UserList ul = KarmaDBiFactory.getUserList();
		if (ul == null) return;
		List<UserInfo> ule = ul.getUserInfo();
		ListIterator<UserInfo> i = ule.listIterator();
		while(i.hasNext())
		{
			UserInfo ui = i.next();
			logger.debug("updateUsers-getUserInfo:::" + ui.getUser() );
			// The login id is part of the parameter name, so the lookup depends on the login text
			// matching exactly what the list page wrote.
			tmp = getRequest().getParameter("U_S_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setStatus(tmp);
			tmp = getRequest().getParameter("U_A_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setAdmin(tmp);
			tmp = getRequest().getParameter("U_C_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setAllowConnection(tmp);
			tmp = getRequest().getParameter("U_P_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setAllowGuru(tmp);
			tmp = getRequest().getParameter("U_D_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setAllowGuruDesigner(tmp);
			tmp = getRequest().getParameter("U_G_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setGroups(tmp);
			tmp = getRequest().getParameter("U_EMAIL_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setEmail(tmp);
			tmp = getRequest().getParameter("U_NAME_" + ui.getUser());
			if (tmp != null && !tmp.equals("")) ui.setName(tmp);
		}
		KarmaDBiFactory.saveUserList();
	}
	/**
	 * Creates a group whose id is one more than the largest numeric id found, and never below
	 * 1001. Existing ids 1000, 1003 and 1005 give 1006; an empty list, or one holding only ids
	 * under 1000, gives 1001. Entries that are null or have an empty id are skipped. Every other
	 * id must parse as an int, or parseInt throws NumberFormatException. The new group is added
	 * through the factory and the group list saved.
	 */
	private void addGroup(String groupName)
	{
		int id = 1000;
		GroupList gl = KarmaDBiFactory.getGroupList();
		if (gl == null) return;
		List<GroupInfo> gle = gl.getGroupInfo();
		ListIterator<GroupInfo> i = gle.listIterator();
		while(i.hasNext())
		{
			GroupInfo gi = i.next();
			if (gi == null || gi.getId().equals("")) continue;
			int d = Integer.parseInt(gi.getId());
			if (d > id) id = d; 
		}
		id++;
		GroupInfo ng = new GroupInfo();
		ng.setId(String.valueOf(id));
		ng.setName(groupName);
		KarmaDBiFactory.addGroup(ng);
		KarmaDBiFactory.saveGroupList();
	}
    /**
     * Picks the login implementation named by the LoginType property, compared ignoring case. The
     * values web, remoteuser and karmadbiuser each select their own class; an absent or
     * unrecognised value falls back to StandardLogin. The chosen login's createNewUser() does the
     * work, and its boolean result decides whether run() sets the New KarmaDBi ID Added message.
     */
    private final boolean addUser()
    { 
   	       String loginType = KarmaDBiProperties.getProperty("LoginType");
      	   KarmaDBiLogin login;
      	   	if (		   loginType == null)					login = new StandardLogin(karmadbi);
      	   	else if (loginType.equalsIgnoreCase("web"))        login = new WebLogin(karmadbi);
      	   	else if (loginType.equalsIgnoreCase("remoteuser")) login = new RemoteUserLogin(karmadbi);
      	   	else if (loginType.equalsIgnoreCase("karmadbiuser")) login = new EmbededAppUserLogin(karmadbi);  
       	   	else 											   login = new StandardLogin(karmadbi);
      	   	return login.createNewUser();    
    }

	
    /**
     * Handles one request. It decodes the action code first, because every branch depends on it,
     * and then reads withFrame and showHtml. withFrame=y makes most screens answer with
     * frameset(name), whose right frame requests the named screen without withFrame. showHtml=no
     * is honoured only by some branches; those still perform their save but write no page. Each
     * branch checks a user flag before rendering or saving: admin, allow-connection, allow-guru,
     * or a combination. A failed check shows INVALID_ACCESS_MESSGAE as the page body.
     */
    public void run()
	{
    	// Result of the preferences save. It stays true for every other branch, and also when that
    	// save throws IOException, so the old-password banner appears only after a real mismatch.
    	boolean rc = true;
    	initFromParameters();
		String withFrame = getRequest().getParameter("withFrame");
		boolean showHtml = true;
		
		// Only the value no, in any letter case, turns page output off; an absent parameter leaves
		// it on.
		if (getRequest().getParameter("showHtml") != null && getRequest().getParameter("showHtml").equalsIgnoreCase("no"))
			showHtml = false;
			
		logger.debug("AdminConsole-run()=" + getAdmAction() + "=" + "and withFrame=" + withFrame + "= and showHtml: " + showHtml);
		
		switch(getAdmAction())
		{
		// ACTION_NULL draws the main two-frame page, the same output as the default branch.
		case KarmaDBiConstants.ACTION_NULL:	frameset(); break;
		// Welcome screen: there is no permission check, just the top and main templates followed
		// by the closing rule.
		case KarmaDBiConstants.ADMIN_MAIN:
			include("xtm/admin_top.xtm");
			include("xtm/admin_main.xtm");
			endpage();
			break;
		//AM_ 151
		case KarmaDBiConstants.ADMIN_MENU: include("xtm/admin_menu.xtm"); break;
		//AM_ 152
		case KarmaDBiConstants.ADMIN_CONNS:
			// The frameset answer is given before any permission check. The allow-connection check
			// runs only when a request arrives without withFrame.
			if (withFrame != null && withFrame.equals("y"))  frameset("aconns");
			else
			{		
				// Each branch stores its sub-menu title as a request parameter before it includes
				// admin_top.xtm, and every branch repeats this pair in the same order.
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Connection Setup");
				include("xtm/admin_top.xtm");
				if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection()))
					include("xtm/admin_conns.xtm"); 
				else prln(INVALID_ACCESS_MESSGAE);
				endpage();
			}
			break;
		//AM_ 153, 154 user preferences view / save
		case KarmaDBiConstants.ADMIN_PREFS:
		case KarmaDBiConstants.ADMIN_PREFS_SAVE:
			// With withFrame=y a save action is not performed here; only the frameset is returned.
			if (withFrame != null && withFrame.equals("y"))  frameset("aprefs");
			else
			{
				// A save applies the form, switches the code back to ADMIN_PREFS, and then falls
				// through to draw the normal preferences page, so the form is shown again after
				// saving.
				if (getAdmAction() == KarmaDBiConstants.ADMIN_PREFS_SAVE)
				{
					try
					{
						rc = user_prefs_update();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
					setAdmAction(KarmaDBiConstants.ADMIN_PREFS);
				}
				karmadbi.getRequest().putParameter("AdminSubMenu", "- User Preferences");
				// With showHtml=no the save above has already run and nothing is written for this
				// request.
				if (showHtml) {
					include("xtm/admin_top.xtm");
					if (!rc) { 
						logger.debug("AdminConsole-run() -- prefs_save oldpass check failed"); 
						prln(INVALID_PREFS_SAVE_OLDPASS);
					}
					include("xtm/admin_prefs.xtm");
					endpage();
				}
			}
			break;
		//AM_ 155
		case KarmaDBiConstants.ADMIN_STATUS:
			// No permission check guards this screen: any user who reaches the console sees the
			// memory and thread figures.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- System Status");
			include("xtm/admin_top.xtm");
			status();
			endpage();
			break;
		//AM_ 156
		case KarmaDBiConstants.ADMIN_KEY:
			// The key screen is not guarded by any user flag either; keyinfo() reads the key
			// afresh on each request.
			if (withFrame != null && withFrame.equals("y"))  frameset("key");
			else
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Key Information");
				include("xtm/admin_top.xtm");
				keyinfo();
				endpage();
			}
			break;
		//AM_ 157,160
		case KarmaDBiConstants.ADMIN_USERS: 
		case KarmaDBiConstants.ADMIN_USERS_SAVE:
			  {
			// user_delete takes priority over the bulk edits: when it is set, the named login is
			// deleted and the U_* fields in the same post are ignored.
			String dUser = getRequest().getParameter("user_delete");	
			// Only an admin's post changes anything. For other users the save part is skipped and
			// the list is drawn as for a plain view.
			if (getAdmAction() == KarmaDBiConstants.ADMIN_USERS_SAVE && "Yes".equals(karmadbi.getUserInfo().getAdmin()))
			{
				if (dUser != null && !dUser.equals(""))
					KarmaDBiFactory.delUserLogin(dUser);
				else updateUsers();
				setAdmAction(KarmaDBiConstants.ADMIN_USERS);
				// The factory reset follows the delete or bulk update and comes before userlist()
				// reads the factory's lists again.
				KarmaDBiFactory.reset();
			}
			// Here the save runs before the withFrame check, so a framed save still applies its
			// changes before the frameset is returned.
			if (withFrame != null && withFrame.equals("y"))  frameset("users");
			else 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- User List");
				if (showHtml) {
					include("xtm/admin_top.xtm");
					userlist();
					endpage();
				}
			}
			break;
			  }
		//AM_ 158
		case KarmaDBiConstants.ADMIN_PROCESS:
			// processlist() narrows the rows itself: an admin sees every registration, other users
			// only their own.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Process Status");
			include("xtm/admin_top.xtm");
			processlist();
			endpage();
			break;
			
		//AM_161, 162
		case KarmaDBiConstants.ADMIN_AUDIT:
		case KarmaDBiConstants.ADMIN_AUDITVIEW:
			// audit() decides whether to scan the file: it does so on ADMIN_AUDITVIEW, or on
			// either code when autorun=Y is posted.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Audit Viewer");
			include("xtm/admin_top.xtm");
			if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) audit();
			else prln(INVALID_ACCESS_MESSGAE);
			endpage();
			break;    
			
		//AM_163,164
		case KarmaDBiConstants.ADMIN_GROUPS:
		case KarmaDBiConstants.ADMIN_GROUPS_SAVE:
			{
			// Any one of the admin, guru user or guru designer flags admits the user to this
			// branch, save part included. grouplist() then shows the rename, delete and add
			// controls only to admins.
			if (	!"Yes".equals(karmadbi.getUserInfo().getAdmin())
				&& !"Yes".equals(karmadbi.getUserInfo().getAllowGuru())
				&& !"Yes".equals(karmadbi.getUserInfo().getAllowGuruDesigner())) 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Group List");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE);
				endpage();
			}
			else
			{
				String dGroup = getRequest().getParameter("group_delete");
				String rGroup = getRequest().getParameter("group_renameid");
				String nGroup = getRequest().getParameter("group_newname");
				String aGroup = getRequest().getParameter("group_addname");
				// One change is applied per post, in the order delete, rename, add. A post
				// carrying group_delete ignores the rename and add fields, and when neither delete
				// nor rename is set, addGroup runs with group_addname.
				if (getAdmAction() == KarmaDBiConstants.ADMIN_GROUPS_SAVE)
				{	
					if (dGroup != null && !dGroup.equals(""))
						KarmaDBiFactory.delGroup(dGroup);
					else if (rGroup != null && !rGroup.equals(""))
						KarmaDBiFactory.renameGroup(rGroup, nGroup);
					else addGroup(aGroup);
					setAdmAction(KarmaDBiConstants.ADMIN_GROUPS);
				}
				if (showHtml) {	
					// Here the frameset check sits inside the showHtml test, so showHtml=no
					// suppresses even the frameset.
					if (withFrame != null && withFrame.equals("y"))  frameset("grouplist");
					else
					{
						karmadbi.getRequest().putParameter("AdminSubMenu", "- Group List");
						include("xtm/admin_top.xtm");
						grouplist();
						endpage();
					}
				}
			}
			break;
			}
		//AM_ 165,166
		case KarmaDBiConstants.ADMIN_SAUDIT:
		case KarmaDBiConstants.ADMIN_SAUDITVIEW:
			// Summary counts come from the regular audit file chosen by afile; saudit() runs
			// sauditViewer only for ADMIN_SAUDITVIEW.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Audit Summary");
			include("xtm/admin_top.xtm");
			if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) saudit();
			else prln(INVALID_ACCESS_MESSGAE);
			endpage();
			break;
		//AM_ 167,168
		case KarmaDBiConstants.ADMIN_SGAUDIT:
		case KarmaDBiConstants.ADMIN_SGAUDITVIEW:
			// Guru summary counts come from the guru audit file chosen by gafile; sgaudit() runs
			// sgauditViewer only for ADMIN_SGAUDITVIEW.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Audit Summary");
			include("xtm/admin_top.xtm");
			if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) sgaudit();
			else prln(INVALID_ACCESS_MESSGAE);
			endpage();
			break;
		
		//AM_ 169,170
		case KarmaDBiConstants.ADMIN_GAUDIT:
		case KarmaDBiConstants.ADMIN_GAUDITVIEW:
			// Guru detail rows need the admin flag, like the regular audit viewer; gaudit() scans
			// on ADMIN_GAUDITVIEW or autorun=Y.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Audit Viewer");
			include("xtm/admin_top.xtm");
			if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) gaudit();
			else prln(INVALID_ACCESS_MESSGAE);
			endpage();
			break;    
			
		//AM_ 171 uprofile setup
		case KarmaDBiConstants.ADMIN_UPROS:
			logger.debug("KarmaDBiConstants.ADMIN_UPROS");
			if (withFrame != null && withFrame.equals("y"))  frameset("aupros");
			else
			{		
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Account/Password Profile Setup");
				include("xtm/admin_top.xtm");
				// Account/password profile setup is gated by the allow-connection flag, the same
				// flag as connection setup.
				if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection()))
					include("xtm/admin_upros.xtm"); 
				else prln(INVALID_ACCESS_MESSGAE);
				endpage();
			}
			break;
		
		//AM_ 1521,1522,1523,1524,1525,1527 connection edits
		case KarmaDBiConstants.ADMIN_CONNS_EDIT:  
		case KarmaDBiConstants.ADMIN_CONNS_TEST: 
		case KarmaDBiConstants.ADMIN_CONNS_ADD: 
		case KarmaDBiConstants.ADMIN_CONNS_UPD:
		case KarmaDBiConstants.ADMIN_CONNS_DEL:
		case KarmaDBiConstants.ADMIN_CONNS_VIEW:
			{
			logger.debug("getAdmAction()=" + getAdmAction());
			// The allow-connection flag gates every connection action. A fresh ConnectionEditor is
			// made for this request, and the nested switch calls one method per action. EDIT and
			// UPD both call update(). VIEW calls no editor method and only sets the IAction code
			// to ACTION_CONN before the page is drawn.
			if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection()))
			{
				ConnectionEditor ce = new ConnectionEditor(karmadbi);
				switch(getAdmAction())
				{
				case KarmaDBiConstants.ADMIN_CONNS_EDIT:  ce.update(); break;
				case KarmaDBiConstants.ADMIN_CONNS_TEST: ce.test(); break;
				case KarmaDBiConstants.ADMIN_CONNS_ADD:  
					{ 
					logger.error("ADMIN_CONNS_ADD:");
					ce.add(); 
					break;
					}
				case KarmaDBiConstants.ADMIN_CONNS_UPD:   ce.update(); break;
				case KarmaDBiConstants.ADMIN_CONNS_DEL:  ce.delete(); break;
				case KarmaDBiConstants.ADMIN_CONNS_VIEW:
					setIAction(KarmaDBiConstants.ACTION_CONN);
					break;
				default:
					break;
				}
				// After the action the connection screen is redrawn, or its frameset returned;
				// showHtml is not consulted anywhere in this branch.
				if (withFrame != null && withFrame.equals("y"))  frameset("aconns");
				else
				{
					karmadbi.getRequest().putParameter("AdminSubMenu", "- Connection Setup");
					include("xtm/admin_top.xtm");
					include("xtm/admin_conns.xtm");
					endpage();
				}
			}
			else 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Connection Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE);
				endpage();
			}
			break;
			}
		//AM_ 1526 returns a connection info page for the selected driver
		case KarmaDBiConstants.ADMIN_CONNS_DRVR_INFO:
			{
			// Writes only the chosen driver's conInfo.xtm fragment, with no top template and no
			// closing rule. An absent srv_type, or a type the factory does not know, writes
			// nothing at all. The driver's name becomes a directory name under drivers/.
			String srv = getRequest().getParameter("srv_type");
			DriverInfo dil = null;
			if (srv != null) dil = KarmaDBiFactory.getDriverInfo(srv);
			if (dil != null) fsInclude("drivers/" + dil.getName() + "/conInfo.xtm");
			break;
			}
		//AM_ 1528
		case KarmaDBiConstants.ADMIN_CONNS_LIST:  
			{
			ConnectionEditor cel = new ConnectionEditor(karmadbi);
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Connection List");
			include("xtm/admin_top.xtm");
			// The editor is created before the flag check, but list() runs only for users with the
			// allow-connection flag.
			if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection())) 
				cel.list();
			else prln(INVALID_ACCESS_MESSGAE);  
			endpage();
			break;
			}
		//AM_ 1531,1533,1534,1535,1537 account/password profile edits
		case KarmaDBiConstants.ADMIN_UPROS_EDIT:
		case KarmaDBiConstants.ADMIN_UPROS_ADD:
		case KarmaDBiConstants.ADMIN_UPROS_UPD:
		case KarmaDBiConstants.ADMIN_UPROS_DEL:
		case KarmaDBiConstants.ADMIN_UPROS_VIEW:
			{
			logger.debug("getAdmAction()=" + getAdmAction());
			// Follows the same pattern as the connection actions, with UserProfileEditor; EDIT and
			// UPD both call update(), and VIEW only sets the IAction code to ACTION_UPRO. Unlike
			// the connection branch, the redraw here honours showHtml.
			if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection()))
			{
				UserProfileEditor upe = new UserProfileEditor(karmadbi);
				switch(getAdmAction())
				{
				case KarmaDBiConstants.ADMIN_UPROS_EDIT:  upe.update(); break;
				case KarmaDBiConstants.ADMIN_UPROS_ADD:  
					{ 
					upe.add(); 
					break;
					}
				case KarmaDBiConstants.ADMIN_UPROS_UPD: upe.update();  break;
				case KarmaDBiConstants.ADMIN_UPROS_DEL: upe.delete(); break;
				case KarmaDBiConstants.ADMIN_UPROS_VIEW:
					setIAction(KarmaDBiConstants.ACTION_UPRO);
					break;
				default:
					break;
				}
				if (showHtml) {
					if (withFrame != null && withFrame.equals("y"))  frameset("aupros");
					else
					{
						karmadbi.getRequest().putParameter("AdminSubMenu", "- Account/Password Profile Setup");
						include("xtm/admin_top.xtm");
						include("xtm/admin_upros.xtm");
						endpage();
					}
				}
			}
			else 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Account/Password Profile Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			break;
			}
		//AM_ 1538
		case KarmaDBiConstants.ADMIN_UPROS_LIST:  
			{
			UserProfileEditor upel = new UserProfileEditor(karmadbi);
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Account/Password Profile List");
			include("xtm/admin_top.xtm");
			if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection())) 
				upel.list();
			else prln(INVALID_ACCESS_MESSGAE);  
			endpage();
			break;
			}
		
			// Guru Profile assignments 
		//AM_ 1551 (assignments screen)
 		case KarmaDBiConstants.ADMIN_GURUCS: 
			// Assignment screen gated by allow-guru; the frameset answer again comes before the
			// check.
			if (withFrame != null && withFrame.equals("y"))  frameset("aguruconns");
			else
			{		
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment Setup");
				include("xtm/admin_top.xtm");
				if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru())) 
					include("xtm/admin_gurucs.xtm"); 
				else prln(INVALID_ACCESS_MESSGAE);
				endpage();
			}
			break;
		//AM_ 1553 (save account changes from dialog) 
		case KarmaDBiConstants.ADMIN_GURUCS_SAVE:
			{
			// Save and test both require allow-guru. GuruProfileEditor.update() or test() runs
			// first, and the assignment screen is then redrawn so the result is visible.
			if (!"Yes".equals(karmadbi.getUserInfo().getAllowGuru())) 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			else
			{
				GuruProfileEditor guruce = new GuruProfileEditor(karmadbi);
				guruce.update();
				if (withFrame != null && withFrame.equals("y"))  frameset("aguruconns");
				else
				{
					karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment Setup");
					include("xtm/admin_top.xtm");
					include("xtm/admin_gurucs.xtm");
					endpage();
				}
			}
			break;
			}
		//AM_ 1554 (test changes from dialog) 
		case KarmaDBiConstants.ADMIN_GURUCS_TEST:  
			{
			if (!"Yes".equals(karmadbi.getUserInfo().getAllowGuru())) 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			else
			{
				GuruProfileEditor gurutest = new GuruProfileEditor(karmadbi);
				gurutest.test();
				if (withFrame != null && withFrame.equals("y"))  frameset("aguruconns");
				else
				{
					karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment Setup");
					include("xtm/admin_top.xtm");
					include("xtm/admin_gurucs.xtm");
					endpage();
				}
			}
			break;
			}
		//AM_ 1555 (Guru profile assignment list overview...)
		case KarmaDBiConstants.ADMIN_GURUCS_LIST:  
		{
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Guru Profile Assignment List");
			GuruProfileEditor gurucsl = new GuruProfileEditor(karmadbi);
			include("xtm/admin_top.xtm");
				
	      // A denied user gets the message, and the break leaves the switch at once, so this
	      // branch writes no closing rule in that case; the empty-result message below leaves the
	      // same way.
	      if (!"Yes".equals(karmadbi.getUserInfo().getAllowGuru())) 
	      {
	    	  prln(INVALID_ACCESS_MESSGAE); 
	    	  break;
	      }

	      List<GuruListItem> ll      = new LinkedList<GuruListItem>();
	      java.util.List<GuruListItem> llgli = new LinkedList<GuruListItem>();
	      GuruListItem gli = null;
	      llgli.clear();
	      // A guru is listed only when it is released, the current user has a non-empty group
	      // list, gli.userHasAccess(u) accepts the user, and its credential option equals Profile
	      // ignoring case. The user record is fetched again on every pass. A user with no groups
	      // skips every guru and therefore gets the no-gurus message.
	      for(int i=0; i < KarmaDBiFactory.getGuruList().size(); i++)
	      {
	    	  gli = KarmaDBiFactory.getGuruList().get(i);
	    	  if (!gli.getStatus().equals("released"))   continue;    
	    	  UserInfo u = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
	      	  if ((u.getGroups() == null) || (u.getGroups().length() == 0))      continue;
	       	  if (!gli.userHasAccess(u))                            continue;
	       	  if (gli.getCredopt() != null && gli.getCredopt().equalsIgnoreCase("Profile"))		  
	       		  llgli.add(gli);
	      }
	      if (llgli.size() == 0)
	      {
	    	  prln("<p><b> You have no Guru's using Profile Assignment <b></p>");
	    	  break;
	      }
	      pr("<blockquote><table border=0><tr class=listheader><td><b>Guru Name</b></td></tr>");
	      // cnt is incremented before the class is chosen, so the first row gets listeven, the
	      // second listodd, and so on alternately.
	      int cnt = 0;
	      String oe = "";
	      ListIterator<GuruListItem> i = llgli.listIterator();
	      while (i.hasNext())
	      {
	    	  GuruListItem guruli = i.next();             
	    	  cnt++;
	    	  if (cnt % 2 == 0) oe = "listodd"; else oe = "listeven";

	    	  // the href wraps the Guru name (as a link)
	          pr("<tr class=" + oe + "><td style='white-space: nowrap'>");	          		  
	          // The guru name is escaped for < and > both in the link parameter and in the link
	          // text. The link opens the assignment screen with aguru_conn_edit set to that name.
	          pr("<a href='${CGI}?action=admin&adm_action=aguruconns&aguru_conn_edit=" + guruli.getName().replace("<","&lt;").replace(">", "&gt;") + "'>"		          			 
	        		  + guruli.getName().replace("<","&lt;").replace(">", "&gt;"));           	                	
	          prln("</a></td></tr>");
	      }
	      prln("</table></center>");
			break;
		  }
			// output formats 
		//AM_ 1621,1623,1624,1625,1627
		case KarmaDBiConstants.ADMIN_OUTFORM_EDIT:
		case KarmaDBiConstants.ADMIN_OUTFORM_ADD:
		case KarmaDBiConstants.ADMIN_OUTFORM_UPD:
		case KarmaDBiConstants.ADMIN_OUTFORM_DEL:
		case KarmaDBiConstants.ADMIN_OUTFORM_VIEW:
			{
			// Every output-format action needs the admin flag; a denied user gets only the access
			// message.
			if (!"Yes".equals(karmadbi.getUserInfo().getAdmin())) 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Output Format Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			else
			{
				// The OutputFormat is built from the form fields before the action is known. Edit
				// and update remove the entry titled otitle, the title before editing, and then
				// add the new one, so a changed title replaces the old entry. ADD appends with no
				// removal step, and DEL removes by otitle. The list is saved after each change.
				// VIEW changes no data and only sets the IAction code.
				OutputFormat of = new OutputFormat();
				of.setClassName(getRequest().getParameter("outform_classname"));
				of.setName(getRequest().getParameter("outform_title"));
				of.setShowHide(getRequest().getParameter("outform_showhide"));
				switch(getAdmAction())
				{
				case KarmaDBiConstants.ADMIN_OUTFORM_UPD:	
				case KarmaDBiConstants.ADMIN_OUTFORM_EDIT:
					KarmaDBiFactory.getOutputFormatList().rmOutputFormat(getRequest().getParameter("otitle"));
					KarmaDBiFactory.getOutputFormatList().addOutputFormat(of);
					KarmaDBiFactory.saveOutputFormatList();
					break;
				case KarmaDBiConstants.ADMIN_OUTFORM_ADD: 
					KarmaDBiFactory.getOutputFormatList().addOutputFormat(of);
					KarmaDBiFactory.saveOutputFormatList();
					break; 
				case KarmaDBiConstants.ADMIN_OUTFORM_DEL:  
					KarmaDBiFactory.getOutputFormatList().rmOutputFormat(getRequest().getParameter("otitle"));
					KarmaDBiFactory.saveOutputFormatList();
					break; 
				case KarmaDBiConstants.ADMIN_OUTFORM_VIEW:
					setIAction(KarmaDBiConstants.ACTION_OUTFORM);
					break;
				default:
					break;
				}
				if (showHtml) {
					if (withFrame != null && withFrame.equals("y"))  frameset("aoutform");
					else {
						karmadbi.getRequest().putParameter("AdminSubMenu", "- Output Format Setup");
						include("xtm/admin_top.xtm");
						include("xtm/admin_outform.xtm");
						endpage();
					}
				}
			}
			break;
			}
		//AM_1721,1723,1724,1725,1727
		case KarmaDBiConstants.ADMIN_DRIVERS_EDIT:
		case KarmaDBiConstants.ADMIN_DRIVERS_ADD:
		case KarmaDBiConstants.ADMIN_DRIVERS_UPD:
		case KarmaDBiConstants.ADMIN_DRIVERS_DEL:
		case KarmaDBiConstants.ADMIN_DRIVERS_VIEW:
			{
			if (!"Yes".equals(karmadbi.getUserInfo().getAdmin()))
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- DB Driver Setup");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			else
			{
				// The DriverInfo is built from the form and handed to the factory. Add and update
				// also receive the request, while delete receives only the DriverInfo, so it
				// depends on the name read from drivers_name. VIEW only sets the IAction code.
				DriverInfo di = new DriverInfo();
				di.setName(getRequest().getParameter("drivers_name"));
				di.setDriver(getRequest().getParameter("drivers_driver"));
				di.setMetaDataDriver(getRequest().getParameter("drivers_meta"));
				di.setDateIn(getRequest().getParameter("drivers_datein"));
				di.setDate(getRequest().getParameter("drivers_date"));
				di.setDateTime(getRequest().getParameter("drivers_dt"));
				di.setShowHide(getRequest().getParameter("drivers_showhide"));
				switch(getAdmAction())
				{
				case KarmaDBiConstants.ADMIN_DRIVERS_UPD:	
				case KarmaDBiConstants.ADMIN_DRIVERS_EDIT:
					KarmaDBiFactory.adminDriverUpd(di,getRequest());
					break;
				case KarmaDBiConstants.ADMIN_DRIVERS_ADD: 
					KarmaDBiFactory.adminDriverAdd(di,getRequest());
					break; 
				case KarmaDBiConstants.ADMIN_DRIVERS_DEL:  
					KarmaDBiFactory.adminDriverDel(di);
					break; 
				case KarmaDBiConstants.ADMIN_DRIVERS_VIEW:
					setIAction(KarmaDBiConstants.ACTION_DRIVERS);
					break;
				default:
					break;
				}
				if (showHtml) {
					if (withFrame != null && withFrame.equals("y"))  frameset("adrivers");
					else
					{
						karmadbi.getRequest().putParameter("AdminSubMenu", "- DB Driver Setup");
						include("xtm/admin_top.xtm");
						include("xtm/admin_drivers.xtm");
						endpage();
					}
				}
			}
			break;
			}
		//AM_1730,1731
		case KarmaDBiConstants.ADMIN_EDITUSER_SAVE:
		case KarmaDBiConstants.ADMIN_EDITUSER:
			{
			if (!"Yes".equals(karmadbi.getUserInfo().getAdmin())) 
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Add/Edit KarmaDBi ID");
				include("xtm/admin_top.xtm");
				prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			else
			{
				// In a save, an empty userSel means a new ID, created by addUser(). Otherwise a
				// non-empty user_delete deletes that login, and otherwise the record named by
				// userSel is overwritten from the form, including its login id from the user
				// field.
				String userSel = karmadbi.getRequest().getParameter("userSel");
				String userDelete = karmadbi.getRequest().getParameter("user_delete");
				logger.debug("EDIT- Admin Action is: " + getAdmAction() + " && userSel="+userSel);
	 			if (getAdmAction() == KarmaDBiConstants.ADMIN_EDITUSER_SAVE)
				{
					if (userSel.equals(""))
					{
						if (addUser())
							karmadbi.getRequest().putParameter("login_message", "New KarmaDBi ID Added");
					}
					// user delete from list for editing when clicking on X pic link button
					else if (!userDelete.equals(""))
						KarmaDBiFactory.delUserLogin(userDelete);						
					else
					{
						UserInfo ui = KarmaDBiFactory.getUserInfo(userSel);
			       	    String user = karmadbi.getRequest().getParameter("user");
				        ui.setUser(user);
		 				String name = karmadbi.getRequest().getParameter("name");
				        ui.setName(name);
		 				String email = karmadbi.getRequest().getParameter("email");
				        ui.setEmail(email);
				        String groups = karmadbi.getRequest().getParameter("groups");    	
		 				ui.setGroups(groups);
				        String status = karmadbi.getRequest().getParameter("status");
		 				ui.setStatus(status);
				        String default_output = karmadbi.getRequest().getParameter("default_output");
		 				// Output, paging, SQL limit and elapsed-time settings change only when a
		 				// non-blank value is posted. Elapsed time then becomes Yes only for
		 				// exactly Yes; any other text stores No.
		 				if (default_output != null && default_output.trim().length() > 0)
					        ui.setDefaultOutput(default_output);
				        String output_paging = karmadbi.getRequest().getParameter("output_paging");
		 				if (output_paging != null && output_paging.trim().length() > 0)
					        ui.setOutputPaging(output_paging);
				        String sql_lim = karmadbi.getRequest().getParameter("sql_lim");
		 				if (sql_lim != null && sql_lim.trim().length() > 0)
					        ui.setSqlLimit(sql_lim);
				        String elapsedtime = karmadbi.getRequest().getParameter("elapsedtime");
		 				if (elapsedtime != null && elapsedtime.trim().length() > 0)
					        ui.setDisplayElapsedRuntime(elapsedtime != null && elapsedtime.equals("Yes") ? "Yes" : "No");
						// The four access flags are always rewritten. Any value other than exactly
						// Yes stores No, including an absent parameter and yes in lower case.
						String karmadbi_user = karmadbi.getRequest().getParameter("karmadbi_user");
						ui.setAllowConnection(karmadbi_user != null && karmadbi_user.equals("Yes") ? "Yes" : "No");
						String guru_user = karmadbi.getRequest().getParameter("guru_user");
						ui.setAllowGuru(guru_user != null && guru_user.equals("Yes") ? "Yes" : "No");
						String guru_designer = karmadbi.getRequest().getParameter("guru_designer");
						ui.setAllowGuruDesigner(guru_designer != null && guru_designer.equals("Yes") ? "Yes" : "No");
						String admin_access = karmadbi.getRequest().getParameter("admin_access");
						ui.setAdmin(admin_access != null && admin_access.equals("Yes") ? "Yes" : "No");
						String passwd = karmadbi.getRequest().getParameter("passwd");
						// The password is re-crypted only when a new one is typed; a blank field
						// keeps the stored hash. Unlike user_prefs_update, no old-password check
						// applies here.
						if (passwd != null && !passwd.equals(""))  
				        	ui.setPasswd(JCrypt.crypt(passwd));
			        	KarmaDBiFactory.saveUserList();	
					}
				}
	        	// The edit page is drawn after any save, so the admin returns to the same form;
	        	// showHtml=no leaves only the save.
	        	if (showHtml) {
		        	karmadbi.getRequest().putParameter("AdminSubMenu", "- Add/Edit KarmaDBi ID");
		        	include("xtm/admin_top.xtm");
		        	karmadbi.include("xtm/edituser.xtm");
		        	endpage();
	        	}
			}
			break;
			}
		//AM_1732 user connection list
        case KarmaDBiConstants.ADMIN_LISTUSERCONN:  
			// No flag is checked for the user-connection list; userconnlist() prints every user's
			// connections.
			if (withFrame != null && withFrame.equals("y"))  frameset("users");
			else
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- User Connection List");
				include("xtm/admin_top.xtm");
				userconnlist();
				endpage();
			}
			break;
		//AM_1801 page entry point frame
		case KarmaDBiConstants.ADMIN_OUTFORM:
			if (withFrame != null && withFrame.equals("y"))  frameset("aoutform");
			else
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- Output Format Setup");
				include("xtm/admin_top.xtm");
				// The frameset answer comes before the admin check; the output-format template is
				// included only for admins.
				if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) 
					include("xtm/admin_outform.xtm");
				else prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			break;
	    //AM_ 1803 output format list overview...
		case KarmaDBiConstants.ADMIN_OUTFORM_LIST:  
			// The list itself is open to every user; AdminOutputFormatsList() adds the edit links
			// only for admins.
			karmadbi.getRequest().putParameter("AdminSubMenu", "- Output Format List");
			include("xtm/admin_top.xtm");
			AdminOutputFormatsList(); 
			endpage();
			break;
		//AM_1804 drivers setup
		case KarmaDBiConstants.ADMIN_DRIVERS:
			if (withFrame != null && withFrame.equals("y"))  frameset("adrivers");
			else
			{
				karmadbi.getRequest().putParameter("AdminSubMenu", "- DB Driver Setup");
				include("xtm/admin_top.xtm");
				if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) 
					include("xtm/admin_drivers.xtm");
					else prln(INVALID_ACCESS_MESSGAE); 
				endpage();
			}
			break;
		//AM_1806	
	    case KarmaDBiConstants.ADMIN_DRIVERS_LIST:  
			karmadbi.getRequest().putParameter("AdminSubMenu", "- DB Driver List");
			include("xtm/admin_top.xtm");
			// Either the allow-connection flag or the admin flag is enough to view the driver
			// list; only admins get links to edit.
			if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection()) || "Yes".equals(karmadbi.getUserInfo().getAdmin()))
				AdminDriversList(); 
			else prln(INVALID_ACCESS_MESSGAE);
			endpage();
			break;
		// Any code not handled above falls back to the main two-frame page.
		default: frameset(); break;
					
		}
	}

	private void initFromParameters()
	{
		// getDecode maps the adm_action text to its numeric code. When the name is absent or
		// unknown, the IAction code is set to ACTION_NULL and admAction is left unchanged, so
		// dispatch uses its previous value, the field's starting value on a fresh instance.
		admActionStr = getRequest().getParameter("adm_action");
		Decode dec = KarmaDBiConstants.getDecode(admActionStr);
		if (dec != null) setAdmAction(dec.getValue());
		else setIAction(KarmaDBiConstants.ACTION_NULL);
	}
	

	/**
	 * Default frameset, with admmain loaded in the results frame.
	 */
	public void frameset() { frameset("admmain"); }
	public void frameset(String scr) 
	{
	    // Two columns: a fixed 225-pixel menu frame that loads admmenu, and a results frame named
	    // adminfo that loads adm_action=scr. The audit forms post into adminfo by that name.
	    prln("<frameset cols=\"225,*\" frameborder=\"1\" framespacing=\"2\" border=\"1\" bordercolor=\"black\">");
	    prln("<frame frameborder=\"1\" name=\"admmenu\" title=\"Form Frame\"" 
	        + " src=\"${CGI}?action=admin&adm_action=admmenu\" noscroll noresize />");
	    prln("<frame frameborder=\"1\" name=\"adminfo\" title=\"Results Frame\" src=\"${CGI}?action=admin&adm_action=" + scr + "\"/>");
	    prln("</frameset>");
	    prln("</html>");

	}
    
	/**
	 * Closes a full screen with a horizontal rule; it writes no closing html tags.
	 */
	public void endpage()
	{
		prln("<table border=0 width='100%' cellspacing=3 cellpadding=3 ><tr><td style='white-space: nowrap'><hr></td></tr></table>");
	}
	   
		   public void outputformat_update()
		   {
			   logger.debug("outputformat_update: TBD");
		   }
		   
		   public void drivers_update()
		   {
			   logger.debug("drivers_update: TBD");
		   }
		   /**
		    * Orders names in descending lexical order, because it compares the second argument to
		    * the first. For (audit.a, audit.b) it evaluates audit.b.compareTo(audit.a), which is
		    * positive, so audit.b sorts first.
		    */
		   public class afSorter implements Comparator
		   {
		       public int compare(Object obj1, Object obj2)
		       {
		           String af1 = (String) obj2;
		           String af2 = (String) obj1;
		           return af1.compareTo(af2);
		       }      
		   }
		   
		   public void auditFilesSelector()
		   {
			   // Writes a select of the files in the global audit directory whose names start with
			   // audit., in descending name order, and preselects the one named by afile. When
			   // afile is absent no option is marked, so the browser shows the first,
			   // highest-sorting name.
			   String afile = getRequest().getParameter("afile");
		   		pr("<select name=afile size=1>");
		   		File adir = new File(Logger.getGlobalAuditDirectory());
		        File[] afiles = adir.listFiles();
		        ArrayList<String> alist = new ArrayList<String>();
		        for(int f=0; f <  afiles.length; f++)
		        {
		        	if (afiles[f].getName().startsWith("audit."))
		        		alist.add(afiles[f].getName());
		        }
			    Collections.sort(alist, new afSorter());
			    for (int i = 0; i < alist.size(); i++)
			    {
			    	String fileName = alist.get(i);
			    	String selected = "";
			    	if (fileName.equals(afile)) selected = " selected ";
				    pr("<option " + selected + " value='" + fileName + "'>" + fileName + "</option>");
			    }
		   		prln("</select> &nbsp; ");
		   		prln("Select which audit file you wish to report on (default is current month's)<br><br>");

		   }
		   public void gauditFilesSelector()
		   {
			   // Guru counterpart of auditFilesSelector: it lists names starting with guruAudit.
			   // from the guru audit directory, preselecting gafile.
			   String gafile = getRequest().getParameter("gafile");
		   		pr("<select name=gafile size=1>");
		   		File gadir = new File(Logger.getGlobalGuruAuditDirectory());
		        File[] gafiles = gadir.listFiles();
		        ArrayList<String> galist = new ArrayList<String>();
		        for(int f=0; f <  gafiles.length; f++)
		        {
		        	if (gafiles[f].getName().startsWith("guruAudit."))
		        		galist.add(gafiles[f].getName());
		        }
			    Collections.sort(galist, new afSorter());
			    for (int i = 0; i < galist.size(); i++)
			    {
			    	String ga = galist.get(i);
			    	String selected = "";
			    	if (ga.equals(gafile)) selected = " selected ";
				    pr("<option " + selected + " value='" + ga + "'>" + ga + "</option>");
			    }
		   		prln("</select> &nbsp; ");
		   		prln("Select which guru audit file you wish to report on (default is current month's)<br><br>");

		   }
		   public void audit()
		   {
			   // Writes the audit filter form. It holds the file selector, a submit button whose
			   // handler runs the page's check functions over the five avf filters and posts into
			   // the adminfo frame, a Clear button, and a header row whose inputs are prefilled
			   // from ${avf0} to ${avf4}. Rows come from auditViewer only on ADMIN_AUDITVIEW or
			   // with autorun=Y; otherwise the table holds only the headers. The summary count
			   // links pass autorun=Y.
			   String autorun = getRequest().getParameter("autorun");
			   prln("<blockquote>");
			   prln("<form name=vform method=POST action=${CGI}?action=admin&adm_action=auditView >");
			   auditFilesSelector();
			   String onclick = "onclick=\"document.vform.action.value = 'admin';document.vform.target='adminfo';"
				   + "var msg = '';"
				   + "msg += chkDateFormats(document.vform.avf0.value,'Date/time');"
				   + "msg += chkJdbcUrlPartial(document.vform.avf1.value,'KarmaDBi User');"
				   +"msg += chkAlphaNumeric(document.vform.avf2.value,'DB Login');"
				   +"msg += chkJdbcUrlPartial(document.vform.avf3.value,'DB Connection');"
				   +"msg += chkDataEntry(document.vform.avf4.value,'SQL');"
				   +"if (msg != '') { alert(msg); return false; }"
				   +"document.vform.submit();" +  "\"";
			   pr("<input type=submit value='Query/Filter' " + onclick + ">");
			   prln(" &nbsp; <input type=button value='Clear' onClick=\"document.vform.avf0.value='';document.vform.avf1.value='';document.vform.avf2.value='';document.vform.avf3.value='';document.vform.avf4.value='';\" ><br><br>");			   
	    	   prln("<table witdh=95% class=admin border=1 cellspacing=1 cellpadding=2>");
			   prln("<tr class=admin><th style='white-space: nowrap'>Date/time</th><th style='white-space: nowrap'>KarmaDBi User</th><th style='white-space: nowrap'>DB Login</th><th style='white-space: nowrap'>DB Connection</th><th>SQL</th></tr>");
			   prln("<tr class=admin><th style='white-space: nowrap'><input size=20 name=avf0 value='${avf0}'></th><th style='white-space: nowrap'><input size=25 name=avf1 value='${avf1}'></th><th style='white-space: nowrap'><input size=10 name=avf2 value='${avf2}'></th><th ><input size=35 name=avf3 value='${avf3}'></th><th style='text-align:left'><input size=50 name=avf4 value='${avf4}'></th></tr>");

			   System.out.println("getAdmAction=" + getAdmAction() + "  autorun=" + autorun);
			   if (getAdmAction() == KarmaDBiConstants.ADMIN_AUDITVIEW || (autorun != null && autorun.equals("Y")))
			   {
					auditViewer(karmadbi);
			   }
			   prln("</table>");
			   prln("</blockquote>");
		   }
		   public void gaudit()
		   {
			   // Guru counterpart of audit(): the same avf0 to avf4 layout, but the columns are
			   // date, user, guru environment, guru item and parameters. The file comes from
			   // gafile, and rows are produced by gauditViewer on ADMIN_GAUDITVIEW or with
			   // autorun=Y, which the guru summary count links pass.
			   String autorun = getRequest().getParameter("autorun");
			   prln("<blockquote>");
			   prln("<form name=vform method=POST action=${CGI}?action=admin&adm_action=gauditView >");
			   gauditFilesSelector();
			   String onclick = "onclick=\"document.vform.action.value = 'admin';document.vform.target='adminfo';"
				   + "var msg = '';"
				   + "msg += chkDateFormats(document.vform.avf0.value,'Date/time');"
				   + "msg += chkJdbcUrlPartial(document.vform.avf1.value,'KarmaDBi User');"
				   +"msg += chkAlphaNumeric(document.vform.avf2.value,'Guru Env');"
				   +"msg += chkDataEntry(document.vform.avf3.value,'Guru Item');"
				   +"msg += chkDataEntry(document.vform.avf4.value,'Parameters');"
				   +"if (msg != '') { alert(msg); return false; }"
				   +"document.vform.submit();" +  "\"";
			   pr("<input type=submit value='Query/Filter' " + onclick + ">");
			   prln(" &nbsp; <input type=button value='Clear' onClick=\"document.vform.avf0.value='';document.vform.avf1.value='';document.vform.avf2.value='';document.vform.avf3.value='';document.vform.avf4.value='';\" ><br><br>");			   
	    	   prln("<table witdh=95% class=admin border=1 cellspacing=1 cellpadding=2>");
			   prln("<tr class=admin><th style='white-space: nowrap'>Date/time</th><th style='white-space: nowrap'>KarmaDBi User</th><th style='white-space: nowrap'>Guru Env</th><th style='white-space: nowrap'>Guru Item</th><th style='white-space: nowrap'>Parameters</th></tr>");
			   prln("<tr class=admin><th style='white-space: nowrap'><input size=20 name=avf0 value='${avf0}'></th><th style='white-space: nowrap'><input size=25 name=avf1 value='${avf1}'></th><th style='white-space: nowrap'><input size=10 name=avf2 value='${avf2}'></th><th style='text-align:left'><input size=35 name=avf3 value='${avf3}'></th><th style='text-align:left'><input size=50 name=avf4 value='${avf4}'></th></tr>");

			   System.out.println("getAdmAction=" + getAdmAction() + "  autorun=" + autorun);
			   if (getAdmAction() == KarmaDBiConstants.ADMIN_GAUDITVIEW || (autorun != null && autorun.equals("Y")))
			   {
					gauditViewer(karmadbi);
			   }
			   prln("</table>");
			   prln("</blockquote>");
		   }
		   public void auditViewer(KarmaDBi karmadbi)
		   {
			   // Scans the audit file chosen by afile, resolved through
			   // Logger.getGlobalAuditFileName, and prints one table row per line that matches
			   // every non-empty avf filter. Each line is split into date, user, DB login, DB
			   // connection and SQL. An unopenable file or a read error is logged and leaves
			   // whatever rows were already written. outdata is reused from line to line; each
			   // line overwrites the entries for the fields it has.
			   String filters[] = new String[5];
			   String outdata[] = new String[5];
			   BufferedReader in = null;

			   String aFile = getRequest().getParameter("afile");
			   logger.debug("auditViewer:aFile=" + aFile);
			   String auditFile = Logger.getGlobalAuditFileName(aFile);
			   Pattern filterPatterns[] = new Pattern[5];
			   String spanBegin = "<span class=highlightText>";
			   String spanEnd   = "</span>";
	   
			   try 
			   {
					// Filters are literal text, because of Pattern.quote, and are matched ignoring
					// case anywhere in the field: avf4=select matches SQL containing SELECT.
					for (int i = 0; i < filters.length; i++)
					{
						 filters[i] = getRequest().getParameter("avf" + i);
						 filterPatterns[i] = null;
						 if (filters[i] != null && !filters[i].equals(""))
							 filterPatterns[i] = Pattern.compile(Pattern.quote(filters[i]),Pattern.CASE_INSENSITIVE);
					}
					in = new BufferedReader(new FileReader(auditFile));
					String line = null;
					while((line=in.readLine()) != null)
					{
						boolean display = true;
						if (line.trim().length()== 0) continue;
						// The limit of 5 keeps every | inside the SQL in the last field:
						// a|b|c|d|x|y splits into five parts, with x|y last.
						String fields[] = line.split("\\|", 5);
						for (int i = 0; i < fields.length && i < filters.length; i++)
						{
							if (filters != null && filters[i] != null && filters[i].length() > 0)
							{
								// highlight the matches; no match leaves the length unchanged
								outdata[i] = filterPatterns[i].matcher(fields[i]).replaceAll(spanBegin + "$0" + spanEnd);
								// Example: with filter sel and SQL text SELECT 1, the output is
								// <span class=highlightText>SEL</span>ECT 1, which is longer, so
								// the row stays.
								if (fields[i].length() == outdata[i].length()) display = false;
							}
							else outdata[i] = fields[i];
						}
						if (display) 
						{
							// The connection text is split on colons. The first three parts stay
							// on one line and the rest follow a <br>. jdbc:db:thin:@h:1521:x
							// becomes jdbc:db:thin<br>:@h:1521:x, because with more than four
							// parts each later part gets a leading colon. With exactly four parts
							// the fourth follows the <br> with no colon.
							String uf[] = outdata[3].split(":");
							StringBuffer url = new StringBuffer(uf[0] + ":" + uf[1] + ":" + uf[2]);
							if (uf.length > 3) url.append("<br>");
							for (int i = 3; i < uf.length; i++)
							{
								if (uf.length > 4) url.append(":");
								url.append(uf[i]);
								
							}
							karmadbi.pr("<tr class=admin>");
							outdata[3] = url.toString();
							// Cells are written only for the fields this line has, and every
							// column except the SQL one stays on a single line.
							for (int i = 0; i < fields.length; i++)
							{
								String wrap = ""; if (i != 4) wrap = " style='white-space: nowrap' ";
								karmadbi.pr("<td " + wrap + ">" + outdata[i] + "</td>");
							}
							karmadbi.prln("</tr>");
						}
					}
					in.close();
			   }
			   catch (FileNotFoundException e)
			   {
				   // A missing file is reported only in the log; the page simply shows no rows.
				   logger.error("FileNotFoundException - Can not open Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e)
			   {
				   logger.error("IOException - Can not read Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
		   }
		   
		   /**
		    * 
		    * @param karmadbi
		    * @return map with:
		    * 	status: Ok, or Results Limited to 2500 rows (MAX_AUDIT_RETURN).
		    *   data: AuditItem[] list of Audit items
		    *   summary: AuditUserStats[] per user/date counts
		    */
		   public HashMap<String, Object> getAuditItems(KarmaDBi karmadbi)
		   {
			   // Reads the file chosen by afile and builds the map described above. Filters come
			   // from filter_date, filter_user, filter_dbLogin, filter_dbConnection and
			   // filter_sql. Each becomes .*<literal>.* with CASE_INSENSITIVE, so matches()
			   // amounts to a case-insensitive containment test. The summary counts every
			   // non-blank line under its date-and-user key, whether or not the line passed the
			   // filters or fell past the cap.
			   HashMap<String, AuditUserStats> userStats = new HashMap<String, AuditUserStats>();
			   HashMap<String, Object> auditMap = new HashMap<String, Object>();
			   
			   // Order follows the five |-separated columns, so filterFields[i] filters fields[i].
			   String[] filterFields	= {"date", "user", "dbLogin", "dbConnection", "sql"};
			   Pattern filterPatterns[] = new Pattern[filterFields.length];
			   String[] filterValues	= new String[filterFields.length];
			   BufferedReader in = null;
			   int count = 0;
			   boolean tooMany = false;
			   LinkedList<AuditItem> auditItems = new LinkedList<AuditItem>();
	   
			   String aFile = getRequest().getParameter("afile");
			   logger.debug("getAuditItems=" + aFile);
			   String auditFile = Logger.getGlobalAuditFileName(aFile);
			   
			   // Create all the filter patterns.
			   for (int i = 0; i < filterFields.length; i++)
			   {
				   filterValues[i] 	= getRequest().getParameter("filter_" + filterFields[i]);
				   filterPatterns[i] 	= null;
				   
				   if (filterValues[i] != null && !filterValues[i].equals(""))
					   filterPatterns[i] = Pattern.compile(".*" + Pattern.quote(filterValues[i]) + ".*", Pattern.CASE_INSENSITIVE);
			   }

			   try 
			   {			   
					in = new BufferedReader(new FileReader(auditFile));
					String line 			= null;
					boolean passesFilter	= true;
					
					while((line = in.readLine()) != null)
					{
							if (line.trim().length()== 0) continue;
							
							passesFilter  	= true;
						    // The limit of 5 keeps any | inside the SQL in the last field.
						    String fields[] = line.split("\\|", 5);
						    
						    // Once MAX_AUDIT_RETURN items are held, later lines are neither
						    // filtered nor collected, and any such line sets tooMany, whether it
						    // would have matched or not. Reading carries on so that the summary
						    // still covers the whole file.
						    if(count < MAX_AUDIT_RETURN)
						    {
									for (int i = 0; passesFilter && i < filterFields.length && i < filterValues.length; i++)
									{
										if (passesFilter && filterValues != null && filterValues[i] != null && filterValues[i].length() > 0)
											passesFilter = filterPatterns[i].matcher(fields[i]).matches();
									}
					
									// Add Item.
									if(passesFilter)
									{
										AuditItem ai = new AuditItem();
										ai.setDate				(fields[0]);
										ai.setUser				(fields[1]);
										ai.setDbLogin			(fields[2]);
										ai.setDbConnection		(fields[3]);
										// Only the SQL text has < and > escaped; the other fields
										// are stored exactly as read.
										ai.setSql				(fields[4].replace("<", "&lt;").replace(">", "&gt;"));
										auditItems.add			(ai);
										
										count++;
									}
							}
							else tooMany = true;
			
							// The first line seen for a key creates its stats entry and later
							// lines call incrementCount; how finely the full date value groups
							// lines is decided by AuditUserStats.getKey.
							String key = AuditUserStats.getKey(fields[0], fields[1]);
							if(userStats.containsKey(key)) userStats.get(key).incrementCount();							
							else userStats.put(key, new AuditUserStats(fields[0], fields[1]));
					}
					in.close();
			   }
			   catch (FileNotFoundException e) {
				   logger.error("FileNotFoundException - Can not open Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e) {
				   logger.error("IOException - Can not read Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch(Exception e) {
				   logger.error("Exception - Audit file error: ");
				   logger.error(e.getMessage());
				   e.printStackTrace();				   
			   }
			   finally { if(in != null) try { in.close(); } catch(IOException e) { e.printStackTrace(); } } 
			   
			   // The arrays are built after the finally block, so a read failure still yields a
			   // complete map holding whatever was collected. The summary follows HashMap
			   // iteration order, which is unsorted.
			   AuditItem[] 		list 	= auditItems.toArray(new AuditItem[auditItems.size()]);
			   AuditUserStats[]	summary = userStats.values().toArray(new AuditUserStats[userStats.values().size()]);
			   
			   auditMap.put("status", 	(tooMany ? "Results Limited to " + MAX_AUDIT_RETURN + " rows" : "Ok"));
			   auditMap.put("data", 	list);
			   auditMap.put("summary",	summary);
			   
			   return auditMap;
		   }

		   /**
		    * 
		    * @param karmadbi
		    * @return map with:
		    * 	status: Ok, or Results Limited to 2500 rows (MAX_AUDIT_RETURN).
		    *   data: GuruAuditItem[] list of Guru Audit items
		    *   summary: AuditUserStats[] per user/date counts
		    */
		   public HashMap<String, Object> getGuruAuditItems(KarmaDBi karmadbi)
		   {
			   // Guru counterpart of getAuditItems. Its filters are filter_date, filter_user,
			   // filter_guruEnv, filter_guruItem and filter_parameters, and its file comes from
			   // gafile. The same cap, tooMany rule and whole-file summary apply. Parameters are
			   // stored unescaped. Only IOException and FileNotFoundException are caught, so a
			   // runtime exception from a short line leaves the method after the finally has
			   // closed the reader.
			   HashMap<String, Object>	 auditMap 	= new HashMap<String, Object>();
			   HashMap<String, AuditUserStats> userStats = new HashMap<String, AuditUserStats>();

			   String[] filterFields	= {"date", "user", "guruEnv", "guruItem", "parameters"};
			   Pattern filterPatterns[] = new Pattern[filterFields.length];
			   String[] filterValues	= new String[filterFields.length];
			   BufferedReader in = null;
			   int count = 0;
			   boolean tooMany = false;
			   LinkedList<GuruAuditItem> guruAuditItems = new LinkedList<GuruAuditItem>();
	   
	   
			   String gaFile = getRequest().getParameter("gafile");
			   logger.debug("getGuruAuditItems=" + gaFile);
			   String auditFile = Logger.getGlobalGuruAuditFileName(gaFile);
			 
			   // Create all the filter patterns.
			   for (int i = 0; i < filterFields.length; i++)
			   {
				   filterValues[i] 	= getRequest().getParameter("filter_" + filterFields[i]);
				   filterPatterns[i] 	= null;
				   
				   if (filterValues[i] != null && !filterValues[i].equals(""))
					   filterPatterns[i] = Pattern.compile(".*" + Pattern.quote(filterValues[i]) + ".*", Pattern.CASE_INSENSITIVE);
			   }

			   try 
			   {
					in = new BufferedReader(new FileReader(auditFile));
					String  line 			= null;
					boolean passesFilter	= true;
					
					while((line=in.readLine()) != null)
					{
							if (line.trim().length() == 0) continue;
							
						     // The limit of 5 keeps any | inside the parameters in the last field.
						     String fields[] = line.split("\\|", 5);
						     
		                     passesFilter  = true;
						     if(count < MAX_AUDIT_RETURN)
						     {
									for (int i = 0; passesFilter && i < filterFields.length && i < filterValues.length; i++)
									{
										if (passesFilter && filterValues != null && filterValues[i] != null && filterValues[i].length() > 0)
											passesFilter = filterPatterns[i].matcher(fields[i]).matches();
									}
				
									// Add Item.
									if(passesFilter)
									{
										GuruAuditItem ai = new GuruAuditItem();
										ai.setDate			(fields[0]);
										ai.setUser			(fields[1]);
										ai.setGuruEnv		(fields[2]);
										ai.setGuruItem		(fields[3]);
										ai.setParameters	(fields[4]);
										guruAuditItems.add	(ai);
										
										count++;
									}
							}
							else tooMany = true;
			
							String key = AuditUserStats.getKey(fields[0], fields[1]);
							if(userStats.containsKey(key)) userStats.get(key).incrementCount();							
							else userStats.put(key, new AuditUserStats(fields[0], fields[1]));
					}
					in.close();
			   }
			   catch (FileNotFoundException e) {
				   logger.error("FileNotFoundException - Can not open guru Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e) {
				   logger.error("IOException - Can not read guru Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   finally { if(in != null) try { in.close(); } catch(IOException e) { e.printStackTrace(); } } 
			   
			   auditMap.put("status", (tooMany ? "Results Limited to " + MAX_AUDIT_RETURN + " rows" : "Ok"));
			   auditMap.put("data"	, guruAuditItems.toArray(new GuruAuditItem[guruAuditItems.size()]));
			   auditMap.put("summary", userStats.values().toArray(new AuditUserStats[userStats.values().size()]));
			   
			   return auditMap;
		   }
		   
		   public String[] getAuditFileList()
		   {
		   		// Returns the same names auditFilesSelector offers, in the same descending order,
		   		// as an array rather than HTML.
		   		File adir = new File(Logger.getGlobalAuditDirectory());
		        File[] afiles = adir.listFiles();
		        ArrayList<String> alist = new ArrayList<String>();
		        
		        for(int f=0; f <  afiles.length; f++)
		        {
		        	if (afiles[f].getName().startsWith("audit.")) alist.add(afiles[f].getName());
		        }
		        
			    Collections.sort(alist, new afSorter());
			    
			    String[] list = alist.toArray(new String[alist.size()]);
			    return(list);
		   }
		   
		   public String[] getGuruAuditFileList()
		   {
		   		// Returns the guru audit file names starting with guruAudit., descending, as
		   		// gauditFilesSelector lists them.
		   		File adir = new File(Logger.getGlobalGuruAuditDirectory());
		        File[] afiles = adir.listFiles();
		        ArrayList<String> alist = new ArrayList<String>();
		        
		        for(int f=0; f <  afiles.length; f++)
		        {
		        	if (afiles[f].getName().startsWith("guruAudit.")) alist.add(afiles[f].getName());
		        }
		        
			    Collections.sort(alist, new afSorter());
			    
			    String[] list = alist.toArray(new String[alist.size()]);
			    return(list);
		   }
		   
		   public void gauditViewer(KarmaDBi karmadbi)
		   {
			   // Does the same scan as auditViewer over the guru audit file named by gafile, whose
			   // fields are date, user, guru environment, guru item and parameters. Matching rows
			   // are highlighted the same way. No field is reformatted, and every cell stays on
			   // one line. The reader is also closed in the finally block.
			   String filters[] = new String[5];
			   String outdata[] = new String[5];
			   BufferedReader in = null;

			   String gaFile = getRequest().getParameter("gafile");
			   logger.debug("gauditViewer:gaFile=" + gaFile);
			   String auditFile = Logger.getGlobalGuruAuditFileName(gaFile);
			   Pattern filterPatterns[] = new Pattern[5];
			   String spanBegin = "<span class=highlightText>";
			   String spanEnd   = "</span>";
	   
			   try 
			   {
					for (int i = 0; i < filters.length; i++)
					{
						 filters[i] = getRequest().getParameter("avf" + i);
						 filterPatterns[i] = null;
						 if (filters[i] != null && !filters[i].equals(""))
							 filterPatterns[i] = Pattern.compile(Pattern.quote(filters[i]),Pattern.CASE_INSENSITIVE);
					}
					in = new BufferedReader(new FileReader(auditFile));
					String line;
					while((line=in.readLine()) != null)
					{
						boolean display = true;
						if (line.trim().length()== 0) continue;
						String fields[] = line.split("\\|", 5);
						for (int i = 0; i < fields.length && i < filters.length; i++)
						{
							if (filters != null && filters[i] != null && filters[i].length() > 0)
							{
								outdata[i] = filterPatterns[i].matcher(fields[i]).replaceAll(spanBegin + "$0" + spanEnd);
								if (fields[i].length() == outdata[i].length()) display = false;
							}
							else outdata[i] = fields[i];
						}
						if (display) 
						{
							karmadbi.pr("<tr class=admin>");
							for (int i = 0; i < fields.length; i++)
							{
								String wrap = " style='white-space: nowrap' ";
								karmadbi.pr("<td " + wrap + ">" + outdata[i] + "</td>");
							}
							karmadbi.prln("</tr>");
						}
					}
					in.close();
			   }
			   catch (FileNotFoundException e)
			   {
				   logger.error("FileNotFoundException - Can not open guru Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e)
			   {
				   logger.error("IOException - Can not read guru Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   finally {
			   		if (in != null) 
			   			try { 
			   				in.close(); 
			   			} catch (IOException e) { 
			   				e.printStackTrace(); 
			   			} 
			   }
		   }
		   public void saudit()
		   {
			   // Writes the summary filter form for the regular audit file. Only avf0, the date,
			   // and avf1, the user, are offered, and the user check is skipped when that box is
			   // blank. sauditViewer fills the counts only on ADMIN_SAUDITVIEW. The header has
			   // three columns, one more than the two filter inputs.
			   prln("<blockquote>");
			   prln("<form name=vform method=POST action=${CGI}?action=admin&adm_action=sauditView >");
			   auditFilesSelector();
			   String onclick = "onclick=\"document.vform.action.value = 'admin';document.vform.target='adminfo';"
				    +"var msg = '';"
				    +"msg += (document.vform.avf1.value != '' ? chkJdbcUrlPartial(document.vform.avf1.value,'KarmaDBi User') : '');"
				    +"msg += chkDateFormats(document.vform.avf0.value,'Date');"
					+"if (msg != '') { alert(msg); return false; }"
					+"document.vform.submit();" +  "\"";
			   
			   pr("<input type=submit value='Query/Filter' " + onclick + ">");
			   prln(" &nbsp; <input type=button value='Clear' onClick=\"document.vform.avf0.value='';document.vform.avf1.value='';\" ><br><br>");			   
			   prln("<table witdh=95% class=admin border=1 cellspacing=1 cellpadding=2>");
			   prln("<tr class=admin><th style='white-space: nowrap'>Date/time</th><th style='white-space: nowrap'>KarmaDBi User</th><th style='white-space: nowrap'>Count</th></tr>");
			   prln("<tr class=admin><th style='white-space: nowrap'><input size=20 name=avf0 value='${avf0}'></th><th style='white-space: nowrap'><input size=10 name=avf1 value='${avf1}'></th></tr>");
			   if (getAdmAction() == KarmaDBiConstants.ADMIN_SAUDITVIEW)
			   {
			   		sauditViewer(karmadbi);
			   }
			   prln("</table>");
			   prln("</blockquote>");
		   }
		   public void sgaudit()
		   {
			   // Guru summary form with date, user and a guru-item filter in avf2, which
			   // sgauditViewer matches against the guru item field. Clear resets only avf0 and
			   // avf1.
			   prln("<blockquote>");
			   prln("<form name=vform method=POST action=${CGI}?action=admin&adm_action=sgauditView >");
			   gauditFilesSelector();
			   String onclick = "onclick=\"document.vform.action.value = 'admin';document.vform.target='adminfo';"
				    +"var msg = '';"
				    +"msg += (document.vform.avf1.value != '' ? chkJdbcUrlPartial(document.vform.avf1.value,'KarmaDBi User') : '');"
				    +"msg += (document.vform.avf2.value != '' ? chkAlphaNumeric(document.vform.avf2.value,'Guru Item') : '');"
				    +"msg += chkDateFormats(document.vform.avf0.value,'Date');"
					+"if (msg != '') { alert(msg); return false; }"
					+"document.vform.submit();" +  "\"";
			   pr("<input type=submit value='Query/Filter' " + onclick + ">");
			   prln(" &nbsp; <input type=button value='Clear' onClick=\"document.vform.avf0.value='';document.vform.avf1.value='';\" ><br><br>");			   
			   prln("<table witdh=95% class=admin border=1 cellspacing=1 cellpadding=2>");
			   prln("<tr class=admin><th style='white-space: nowrap'>Date/time</th><th style='white-space: nowrap'>KarmaDBi User</th><th style='white-space: nowrap'>Guru Item</th><th style='white-space: nowrap'>Count</th></tr>");
			   prln("<tr class=admin><th style='white-space: nowrap'><input size=20 name=avf0 value='${avf0}'></th><th style='white-space: nowrap'><input size=10 name=avf1 value='${avf1}'></th><th style='white-space: nowrap'><input size=50 name=avf2 value='${avf2}'></th></tr>");
			   if (getAdmAction() == KarmaDBiConstants.ADMIN_SGAUDITVIEW)
			   {
			   		sgauditViewer(karmadbi);
			   }
			   prln("</table>");
			   prln("</blockquote>");
		   }
		   public void sauditViewer(KarmaDBi karmadbi)
		   {
			   // Builds three count tables from one pass over the audit file: per day, per user,
			   // and per day and user. Each passing line adds one key to each list, with an empty
			   // side where a dimension is dropped: date=, =user and date=user. printSumAuditTable
			   // then sorts each list and prints one row per distinct key with its count. Only
			   // avf0 and avf1 filter, on the day and the user.
			   String filters[] = new String[5];
			   String outdata[] = new String[5];
			   BufferedReader in = null;

			   String aFile = getRequest().getParameter("afile");
			   String auditFile = Logger.getGlobalAuditFileName(aFile);
			   Pattern filterPatterns[] = new Pattern[5];
			   ArrayList<String> list = new ArrayList<String>();
			   ArrayList<String> dlist = new ArrayList<String>();
			   ArrayList<String> ulist = new ArrayList<String>();
	   
			   try 
			   {
					for (int i = 0; i < filters.length; i++)
					{
						 filters[i] = getRequest().getParameter("avf" + i);
						 filterPatterns[i] = null;
						 if (filters[i] != null && !filters[i].equals(""))
							 filterPatterns[i] = Pattern.compile(Pattern.quote(filters[i]),Pattern.CASE_INSENSITIVE);
					}
					in = new BufferedReader(new FileReader(auditFile));
					String line;
					while((line=in.readLine()) != null)
					{
						boolean found = true;
						if (line.trim().length()== 0) continue;
						String fields[] = line.split("\\|", 5);
						// summarize by day only
						fields[0] = fields[0].substring(0,10);
						// The date was cut to its first ten characters above, so avf0 is tested
						// against that day text only. The bound of 2 limits filtering to the date
						// and user fields.
						for (int i = 0; i < fields.length && i < filters.length && i < 2; i++)
						{
							if (filters != null && filters[i] != null && filters[i].length() > 0)
							{
								outdata[i] = filterPatterns[i].matcher(fields[i]).replaceAll("found:$0");
								// The replacement puts found: before each match, so any match
								// lengthens the text and an unchanged length marks the line as
								// filtered out. The rewritten text is used only for this
								// comparison.
								if (fields[i].length() == outdata[i].length()) found = false;
							}
						}
	                   
						// Example: two lines by u1 and one by u2 on the same day D give D= with 3,
						// =u1 with 2 and =u2 with 1, and then D=u1 with 2 and D=u2 with 1.
						if (found) {
							list.add(fields[0] + "=" + fields[1]);
							dlist.add("=" + fields[1]);
							ulist.add(fields[0] + "=");
						}
					}
					in.close();
					// Tables are printed per day, then per user, then per day and user, separated
					// by empty rows. The rows land inside the table that saudit() opened.
					printSumAuditTable(ulist,aFile);
					karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
					printSumAuditTable(dlist,aFile);
					karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
	                printSumAuditTable(list,aFile);
			   }
			   catch (FileNotFoundException e)
			   {
				   logger.error("FileNotFoundException - Can not open Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e)
			   {
				   logger.error("IOException - Can not read Audit output file: " + auditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   finally {
			   		if (in != null) 
			   			try { 
			   				in.close(); 
			   			} catch (IOException e) { 
			   				e.printStackTrace(); 
			   			} 
			   }
		   }
		   public void sgauditViewer(KarmaDBi karmadbi)
		   {
			   // Guru version that produces five count tables: per day (date==), per user
			   // (=user=), per guru item (==item), per day and item, and per day, user and item.
			   // Every key has three =-separated parts, so printSumGuruAuditLine can split any of
			   // them into date, user and item cells.
			   String filters[] = new String[5];
			   String outdata[] = new String[5];
			   BufferedReader in = null;

			   String gaFile = getRequest().getParameter("gafile");
			   String gauditFile = Logger.getGlobalGuruAuditFileName(gaFile);
			   Pattern filterPatterns[] = new Pattern[5];
			   ArrayList<String> list = new ArrayList<String>();
			   ArrayList<String> dlist = new ArrayList<String>();
			   ArrayList<String> ulist = new ArrayList<String>();
			   ArrayList<String> glist = new ArrayList<String>();
			   ArrayList<String> uglist = new ArrayList<String>();
	   
			   try 
			   {
					for (int i = 0; i < filters.length; i++)
					{
						 filters[i] = getRequest().getParameter("avf" + i);
						 filterPatterns[i] = null;
						 if (filters[i] != null && !filters[i].equals(""))
							 filterPatterns[i] = Pattern.compile(Pattern.quote(filters[i]),Pattern.CASE_INSENSITIVE);
					}
					in = new BufferedReader(new FileReader(gauditFile));
					String line;
					while((line=in.readLine()) != null)
					{
						boolean found = true;
						if (line.trim().length()== 0) continue;
						String fields[] = line.split("\\|", 5);
						// summarize by day only
						fields[0] = fields[0].substring(0,10);
						for (int i = 0; i < fields.length && i < filters.length && i < 2; i++)
						{
							if (filters != null && filters[i] != null && filters[i].length() > 0)
							{
								outdata[i] = filterPatterns[i].matcher(fields[i]).replaceAll("found:$0");
								if (fields[i].length() == outdata[i].length()) found = false;
							}
						}
	                   
						// The guru-item filter avf2 is tested on its own with find() against the
						// guru item field; the environment field is not filtered at all.
						if (filters[2] != null && filters[2].length() > 0 && !filterPatterns[2].matcher(fields[3]).find()) found = false;
						if (found) {
							list.add(fields[0] + "=" + fields[1] + "=" + fields[3]);
							dlist.add("=" + fields[1] + "=");
							ulist.add(fields[0] + "=" + "=");
							glist.add("==" + fields[3]);
							uglist.add(fields[0] + "=" + "=" + fields[3]);
						}
					}
					in.close();
	    
						printSumGuruAuditTable(ulist,gaFile);
						karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
						printSumGuruAuditTable(dlist,gaFile);
						karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
						printSumGuruAuditTable(glist,gaFile);
						karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
						printSumGuruAuditTable(uglist,gaFile);
						karmadbi.pr("<tr class=admin><td></td><td></td><td align=right ></td></tr>");
						printSumGuruAuditTable(list,gaFile);
					
			   }
			   catch (FileNotFoundException e)
			   {
				   logger.error("FileNotFoundException - Can not open guru Audit output file: " + gauditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   catch (IOException e)
			   {
				   logger.error("IOException - Can not read guru Audit output file: " + gauditFile);
				   logger.error(e.getMessage());
				   e.printStackTrace();
			   }
			   finally {
			   		if (in != null) 
			   			try { 
			   				in.close(); 
			   			} catch (IOException e) { 
			   				e.printStackTrace(); 
			   			} 
			   }
		   }
		   /**
		    * Counts runs of equal keys after sorting the list in place. lastLine starts empty and
		    * is never printed while empty. Each change of key prints the previous key with its
		    * count, and the final key is printed after the loop. Example: [b=, a=, b=] sorts to
		    * [a=, b=, b=] and prints a= with 1, then b= with 2; an empty list prints nothing.
		    */
		   private void printSumAuditTable(ArrayList<String> list, String aFile)
		   {
			   Collections.sort(list);
			   int cnt = 1;
			   String lastLine = "";
			   for (int i=0; i < list.size(); i++){
				  	if (lastLine.equals(list.get(i))) cnt++;
					else
					{
						if (!lastLine.equals("")) printSumAuditLine(lastLine,cnt,aFile);
						cnt = 1;
						lastLine = list.get(i);
					}
			   }
			   if (!lastLine.equals("")) printSumAuditLine(lastLine,cnt,aFile);
		   }
		/**
		 * Same run counting as printSumAuditTable, printing each distinct three-part key through
		 * printSumGuruAuditLine.
		 */
		private void printSumGuruAuditTable(ArrayList<String> list, String gaFile)
		{
			   Collections.sort(list);
			   int cnt = 1;
			   String lastLine = "";
			   for (int i=0; i < list.size(); i++){
				  	if (lastLine.equals(list.get(i))) cnt++;
					else
					{
						if (!lastLine.equals("")) printSumGuruAuditLine(lastLine,cnt,gaFile);
						cnt = 1;
						lastLine = list.get(i);
					}
			   }
			   if (!lastLine.equals("")) printSumGuruAuditLine(lastLine,cnt,gaFile);
		   }
		   /**
		    * Prints one summary row. The key split at its first = gives the date cell and the user
		    * cell, and either may be empty. The count links back to auditView for the same file
		    * with autorun=Y and the parts URL-encoded as avf0 and avf1. Following the link reruns
		    * the detail view filtered to that day, that user, or both, because an empty part
		    * filters nothing. If the configured encoding is unsupported, af stays empty and the
		    * link opens the view unfiltered.
		    */
		   private void printSumAuditLine(String data, int cnt, String aFile){
	    	   String[] fields;
	    	   karmadbi.pr("<tr class=admin>");
	    	   String astart = "";
	    	   String af = "";
	    	   fields =  data.split("\\=", 2);
		       for (int f = 0; f < fields.length && f < 2 ; f++)
				       karmadbi.pr("<td style='white-space: nowrap' >" + fields[f] + "</td>");			   
				try {
					af = "avf1=" + URLEncoder.encode(fields[1],KarmaDBiProperties.getEncodingType()) + "&" +
								"avf0=" + URLEncoder.encode(fields[0],KarmaDBiProperties.getEncodingType());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			   astart = "<a href='${CGI}?action=admin&adm_action=auditView&afile=" + aFile + "&autorun=Y&" + af +"'>";
			   karmadbi.pr("<td align=right >" + astart + cnt + "</a>" + "</td>");
	    	   karmadbi.prln("</tr>");                
		   }
		/**
		 * Three-part version that prints date, user and guru item cells. The count links to
		 * gauditView, with the item in avf3 (the column gauditViewer treats as the guru item), the
		 * user in avf1 and the day in avf0.
		 */
		private void printSumGuruAuditLine(String data, int cnt, String gaFile){
	    	   String[] fields;
	    	   karmadbi.pr("<tr class=admin>");
	    	   String gastart = "";
	    	   String gaf = "";
	    	   fields =  data.split("\\=", 3);
		       for (int f = 0; f < fields.length && f < 3 ; f++)
				       karmadbi.pr("<td style='white-space: nowrap' >" + fields[f] + "</td>");			   
				try {
					gaf = "avf3=" + URLEncoder.encode(fields[2],KarmaDBiProperties.getEncodingType()) + "&" +
								"avf1=" + URLEncoder.encode(fields[1],KarmaDBiProperties.getEncodingType()) + "&" +
								"avf0=" + URLEncoder.encode(fields[0],KarmaDBiProperties.getEncodingType());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			   gastart = "<a href='${CGI}?action=admin&adm_action=gauditView&gafile=" + gaFile + "&autorun=Y&" + gaf +"'>";
			   karmadbi.pr("<td align=right >" + gastart + cnt + "</a>" + "</td>");
	    	   karmadbi.prln("</tr>");                
		   }
		   
		   public HashMap<String, Object> getSystemInfo()
		   {
			   // Gathers four entries: the KeyReader for the karmadbiKey servlet init parameter,
			   // its status text, the process list with no per-user filtering, and the JVM
			   // figures. The key is read afresh on every call.
			   HashMap<String, Object> systemInfo   = new HashMap<String, Object>();	           
			   KeyReader kr 		= new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));
			   long curTm			= new Date().getTime();
			   long expTm			= kr.getRealDate().getTime();
			   // Days left are whole days from integer division of the millisecond gap: 36 hours
			   // left gives 1. Anything under 24 hours gives 0, and the text reads expires in 0
			   // days until the expiry moment passes and it switches to Expired.
			   long days			= (expTm - curTm) / (1000 * 60 * 60 * 24);
			   String stat			= "";
			   
               if (expTm < curTm) stat = "Expired";
               else stat = "Key expires in " + days + " days.";
               
               systemInfo.put("key",			kr);
               systemInfo.put("keyStatus",		stat);
               systemInfo.put("processList",	getProcessStatusList());
               systemInfo.put("systemStatus",	getSystemStatus());
               
               return systemInfo;
		   } 
		   /**
		    * Sorts by name in ascending order: the arguments are swapped once on reading and
		    * swapped back in the comparison, so the result is name(obj1).compareTo(name(obj2)).
		    */
		   public class ofSorter implements Comparator
		   {
		       public int compare(Object obj1, Object obj2)
		       {
		           String title1 = ((OutputFormat) obj2).getName();
		           String title2 = ((OutputFormat) obj1).getName();
		           return title2.compareTo(title1);
		       }      
		   }
		   /**
		    * Prints every output format, sorting a copied list by name so the factory's list keeps
		    * its order. Rows alternate between listeven and listodd, starting with listeven. For
		    * admins the name links to aoutform_view with the name URL-encoded. Name and class name
		    * are escaped for < and >, while show/hide is printed as stored. A null list is only
		    * logged, and nothing is written.
		    */
		   public void AdminOutputFormatsList() {
			   OutputFormatList ofl = KarmaDBiFactory.getOutputFormatList();
			   if (ofl == null) {
				   logger.error("Output format list is null!");
				   return;
			   }
			   prln("<blockquote>" + 
			   			"<table border=0><tr class=listheader><td><b>Name</b></td><td><b>ClassName</b></td><td><b>Show/Hide</b></td></tr>");
		         int cnt = 0;
		         String oe = "";
			   List<OutputFormat> ofle = ofl.getOutputFormat();
		       List<OutputFormat> ll = new LinkedList<OutputFormat>();
		       ListIterator<OutputFormat> i = ofle.listIterator();
		       while(i.hasNext()) 
		       {
		           OutputFormat of = i.next();
		           ll.add(of);	    
		       }
		       Collections.sort(ll, new ofSorter());
		       ListIterator<OutputFormat> i1 = ll.listIterator();
		       while(i1.hasNext()) 
		       {
		           OutputFormat of = i1.next();
		           cnt++;
		           if (cnt % 2 == 0) oe = "listodd"; else oe = "listeven";			   
		           String astart = "";
		           if ("Yes".equals(karmadbi.getUserInfo().getAdmin()))
					try {
						astart = "<a href='${CGI}?action=admin&adm_action=aoutform_view&OutputFormat=" +
								URLEncoder.encode(of.getName(),KarmaDBiProperties.getEncodingType()) + 
								"'>";
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				   prln("<tr><td class=" + oe + ">" + astart +  of.getName().replace("<","&lt;").replace(">", "&gt;") + "</a></td>");
			   	   prln("    <td class=" + oe + ">" + of.getClassName().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
				   prln("    <td class=" + oe + ">" + of.getShowHide() + "</td></tr>");
			   	}
			    prln("</table></blockquote>");
			   outputTrailers(false);
		   }
		   
		    // Driver sorter routine
		    public class diSorter implements Comparator
		    {
		        /**
		         * Ascending by driver name, by the same double swap as ofSorter.
		         */
		        public int compare(Object obj1, Object obj2)
		        {
		            String title1 = ((DriverInfo) obj2).getName();
		            String title2 = ((DriverInfo) obj1).getName();
		            return title2.compareTo(title1);
		        }      
		    }
		   /**
		    * Prints the driver table sorted by name from a copy of the factory list, with
		    * alternating row classes. For admins each name links to adrivers_view, carrying the
		    * URL-encoded name. All seven columns are escaped for < and >. When the factory returns
		    * no list, a single option element is written and the method returns.
		    */
		   public void AdminDriversList()
		   {
			   DriverList dl = KarmaDBiFactory.getDriverList();
			   
			   if (dl == null)
			   {
				   prln("<option>- No Drivers -</option>");
				   return;
			   }
			   pr  ("<blockquote><table border=0><tr class=listheader><td><b>Name</b></td><td><b>Driver</b></td><td><b>MetaDataDriver</b></td>");
			   prln("<td><b>KarmaDBi Date Format</b><td><b>Date Format</b></td><td><b>Date/Time Format</b></td><td><b>Show/Hide</b></td></tr>");
		         int cnt = 0;
		         String oe = "";
			   List<DriverInfo> dle = dl.getDriverInfo();
		       List<DriverInfo> ll = new LinkedList<DriverInfo>();
		       ListIterator<DriverInfo> i = dle.listIterator();
		       while(i.hasNext()) 
		       {
		           DriverInfo di = i.next();
		           ll.add(di);	    
		       }
		       Collections.sort(ll, new diSorter());
		       ListIterator<DriverInfo> i1 = ll.listIterator();
		       while(i1.hasNext()) 
		       {
		           DriverInfo di = i1.next();
		           cnt++;
		           if (cnt % 2 == 0) oe = "listodd"; else oe = "listeven";			   
		           String astart = "";
		           if ("Yes".equals(karmadbi.getUserInfo().getAdmin()))
					try {
						astart = "<a href='${CGI}?action=admin&adm_action=adrivers_view&Driver=" + URLEncoder.encode(di.getName(),KarmaDBiProperties.getEncodingType()) + "'>";
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				   prln("<tr><td class=" + oe + ">" + astart + di.getName().replace("<","&lt;").replace(">", "&gt;") + "</a></td>");
			   	   prln("    <td class=" + oe + ">" + di.getDriver().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
			   	   prln("    <td class=" + oe + ">" + di.getMetaDataDriver().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
			   	   prln("    <td class=" + oe + ">" + di.getDateIn().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
			   	   prln("    <td class=" + oe + ">" + di.getDate().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
			   	   prln("    <td class=" + oe + ">" + di.getDateTime().replace("<","&lt;").replace(">", "&gt;")  + "</td>");
			   	   prln("    <td class=" + oe + ">" + di.getShowHide().replace("<","&lt;").replace(">", "&gt;")  + "</td></tr>");
			   }
			    prln("</table></blockquote>");
			   outputTrailers(false);
		   }	       
		   
		   public HashMap<String, String> getSystemStatus()
		   {
		           // Returns as strings the total and free heap bytes from Runtime, the active
		           // thread count of the current thread group, and the milliseconds since JVM
		           // start from the runtime MXBean.
		           HashMap<String, String> systemStatus	= new HashMap<String, String>();           
		           long fr 					= java.lang.Runtime.getRuntime().freeMemory();
		           long tot 				= java.lang.Runtime.getRuntime().totalMemory();
		           int  ths 				= java.lang.Thread.activeCount();
		           long jvmUpTime			= ManagementFactory.getRuntimeMXBean().getUptime();

                   systemStatus.put("memoryTotal",		Long.toString(tot));
                   systemStatus.put("memoryFree",		Long.toString(fr));
                   systemStatus.put("threadsActive", 	Long.toString(ths));
                   systemStatus.put("uptime",			Long.toString(jvmUpTime));
                           
                   return systemStatus;
		   }
	       public void status()
	       {
	           // Writes free and total heap bytes and the active thread count. A garbage
	           // collection is requested only after the figures are written, so the page shows the
	           // state before it.
	           long fr = java.lang.Runtime.getRuntime().freeMemory();
	           long tot = java.lang.Runtime.getRuntime().totalMemory();
	           int  ths = java.lang.Thread.activeCount();
	           prln("<blockquote>");
	           prln("<table class=admin border=1 cellspacing=2 cellpadding=2>");
	           prln("<tr class=admin><td style='white-space: nowrap'><b>Available Memory: </td><td>" + fr + " of " + tot + "</td></tr>");
	           prln("<tr class=admin><td style='white-space: nowrap'><b>Number of Active Threads: </td><td>" + ths + "</td></tr>");
	           prln("</table>");
	           prln("</blockquote>");
	           Runtime.getRuntime().gc();
	       }
	       
	       public void keyinfo()
	       {
	           // Reads the key from the karmadbiKey servlet init parameter on every call and
	           // prints its site, user count, expiry, status, product and note. Days left are
	           // computed the same way as in getSystemInfo.
	           KeyReader kr = new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));
	           long curTm = new Date().getTime();
	           long expTm = kr.getRealDate().getTime();
	           long days  = (expTm - curTm) / (1000 * 60 * 60 * 24);
	           String stat = null;
	           if (expTm < curTm) stat = "Expired";
	           else stat = "Key expires in " + days + " days.";
	           prln("<blockquote>");
	           prln("<table class=admin border=1 cellspacing=2 cellpadding=2 >");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Site:</td> <td>" + kr.getServer() + "</td> </tr>");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Number of Users:</td> <td>" + kr.getUsers() + "</td> </tr>");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Expiration Date:</td> <td>" + kr.getFormattedDate() + "</td> </tr>");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Status:</td> <td>" + stat + "</td> </tr>");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Product:</td> <td>" + kr.getProduct() + "&nbsp;</td> </tr>");
	           prln("<tr class=admin> <td style='white-space: nowrap'><b>Notes:</td> <td>" + kr.getNote() + "&nbsp;</td> </tr>");
	           prln("</table>");
	           prln("</blockquote>");
	       }
	       
	       public class uiSorter implements Comparator
	       {
	           /**
	            * Ascending by login id, by the same double swap as ofSorter.
	            */
	           public int compare(Object obj1, Object obj2)
	           {
	               String user1 = ((UserInfo) obj2).getUser();
	               String user2 = ((UserInfo) obj1).getUser();
	               return user2.compareTo(user1);
	           }      
	       }
	       
	       public class giSorter implements Comparator
	       {
	           /**
	            * Ascending by group name, by the same double swap.
	            */
	           public int compare(Object obj1, Object obj2)
	           {
	               String group1 = ((GroupInfo) obj2).getName();
	               String group2 = ((GroupInfo) obj1).getName();
	               return group2.compareTo(group1);
	           }      
	       }
	       
	       public void groupInfoList()
	       {
	           // Writes one table row per group, sorted by name, and as a side effect sets
	           // groupDupCheckJS. Rename and delete cells appear only for admins. The rename
	           // handler validates the new name, runs the duplicate check and asks for
	           // confirmation. It then fills the hidden group_renameid and group_newname fields
	           // and clears group_delete before submitting, so run() takes the rename path.
	           GroupList gl = KarmaDBiFactory.getGroupList();
	           if (gl == null) return;
	           List<GroupInfo> gle = gl.getGroupInfo();
	           String groupNamesList = "";
	           List<GroupInfo> ll = new LinkedList<GroupInfo>();
	           ListIterator<GroupInfo> i = gle.listIterator();
	           while(i.hasNext())
	           {
		           GroupInfo gi = i.next();
		           ll.add(gi);			           				           		
		           // Each name gets a comma on both sides, giving ,A,,B,. Searching for ,value,
		           // therefore finds only whole names, so typing A does not match AB.
		           groupNamesList += "," + gi.getName().replace("<","&lt;").replace(">", "&gt;") + ",";
	           }
	          Collections.sort(ll, new giSorter());
	          groupDupCheckJS = " var names = '" +  groupNamesList + "'; "
	                                  + "if (names.indexOf(','+this.value+',') != -1) " 
	                                  + "{ alert('That Group already exists, please enter a unique name.'); return false; }" ;
	          int gCnt = 0;
	          ListIterator<GroupInfo> i1 = ll.listIterator();
	          while(i1.hasNext()) 
	          {
	        	  // gCnt numbers the rename inputs group_newname1, group_newname2 and so on, in
	        	  // sorted order; the handler copies the chosen input into the single hidden
	        	  // group_newname field.
	        	  gCnt++;
	        	  GroupInfo gi = i1.next();                
	        	  pr("<tr class=admin>");
	              pr("<td style='white-space: nowrap'>" + gi.getName().replace("<","&lt;").replace(">", "&gt;") + "</td>");
	              if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	              {
		              String action = "var msg = ''; msg += chkRequired(document.dform.group_newname"+gCnt+".value,'Rename Group " +gCnt + "');  "
		                      + "              msg += chkDataEntry(document.dform.group_newname"+gCnt+".value,'Rename Group "+gCnt +"'); "
		                      + "if (msg != '') { alert(msg); return false; } " + groupDupCheckJS
		              + "var ans = confirm('Are you sure you want to rename this group?'); if (ans) { document.dform.group_delete.value=''; document.dform.group_renameid.value='" 
		              + gi.getId() + "'; document.dform.group_newname.value = document.dform.group_newname"+gCnt+".value; document.dform.submit(); return false;} return false;";        
		              pr("<td style='white-space: nowrap' valign=middle align=center><img style=\"cursor:pointer;\" title=\"Rename Group\" src='${IMAGE_DIR}/rename16.jpg' onClick=\"" 
		                              + action + "\">");
		              pr("<input type=text size=25 name=group_newname" + gCnt + "");		      
		              pr(" onkeypress=\" var key=event.keyCode || event.which; if (key==13){ " + action + " } \" >");		    	  
		              prln("</td>");            
		              prln("<td align=center><img style=\"cursor:pointer;\" title=\"Delete Group\" src='${IMAGE_DIR}/delete14.jpg' ");
		              String onclickJS = "";
		              // Whether a group may be deleted is decided when the page is written. A
		              // group in use gets a handler that only shows an alert. Otherwise the
		              // handler clears the rename fields and posts the group's id in group_delete.
		              if (KarmaDBiFactory.isGroupInUse(gi.getId())) onclickJS = " alert('That Group cannot be removed as it is currently in use by Gurus/Users.'); return false; ";
		              else onclickJS = "var ans = confirm('Are you sure you want to delete this group?'); if (ans) { document.dform.group_renameid.value=''; document.dform.group_newname.value=''; document.dform.group_delete.value='" 
		                                  + gi.getId() + "'; document.dform.submit(); return true;} return false; " ;                           
		              prln(" onClick=\"" + onclickJS + "\">");                           
		              prln("</td>");
	              }
	              prln("</tr>");
	          }
	       }
	       public void userInfoList()
	       {
	           // Writes one row per user, in login order. The status, connection, guru, designer
	           // and admin cells come from dropDownList, which names each control U_<code>_<login>
	           // as updateUsers expects. Absent values default to Pending, No, Yes, No and No
	           // respectively. Admins also see the user's group names and the edit and delete
	           // controls.
	           UserList ul = KarmaDBiFactory.getUserList();
	           if (ul == null) return;
	           List<UserInfo> ule = ul.getUserInfo();
	           List<UserInfo> ll = new LinkedList<UserInfo>();
	           ListIterator<UserInfo> i = ule.listIterator();
	           while(i.hasNext()) 
	           {
	               UserInfo ui = i.next();
	               ll.add(ui);               
	           }
	           Collections.sort(ll, new uiSorter());
	           int uCnt = 0;
	           ListIterator<UserInfo> i1 = ll.listIterator();
	           while(i1.hasNext()) 
	           {
	               uCnt++;
	               UserInfo ui = i1.next();                	        	
	               String[] user_status_opts = {"Active","Inactive","Pending"};
	               
	               pr("<tr class=admin><td>" + ui.getUser().replace("<","&lt;").replace(">", "&gt;") + "</td>");
	               pr("<td style='white-space: nowrap'>" + ui.getName().replace("<","&lt;").replace(">", "&gt;") + "</td>");
	               pr("<td style='white-space: nowrap'>" + ui.getEmail().replace("<","&lt;").replace(">", "&gt;") + "</td>");
	               dropDownList(ui,"S",ui.getStatus(),user_status_opts,"Pending");               
	
	               String[] user_conn_opts = {"No","Yes"};
	               dropDownList(ui,"C",ui.getAllowConnection(),user_conn_opts,"No");               
	
	               String[] user_guru_opts = {"Yes","No"};
	               dropDownList(ui,"P",ui.getAllowGuru(),user_guru_opts,"Yes");               			
	               if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	               {
		               pr("<td><span class=gurugroups>");
		               if (ui.getGroups() != null) 
		               {
		                   // Each comma-separated entry is looked up with getGroupInfo and printed
		                   // by name. An entry with no match prints nothing, but the <br> before
		                   // it is still written.
		                   String grps[] = ui.getGroups().split(",");
		                   for (int g = 0; g < grps.length; g++)
		                   {
		                       if (g > 0) pr("<br>");
		                       GroupInfo groupInfo = KarmaDBiFactory.getGroupInfo(grps[g]);
		                       if(groupInfo != null) pr(groupInfo.getName().replace("<","&lt;").replace(">", "&gt;"));
		                   }
		               }
		               pr("</span></td>");
	               }
	
	               String[] user_gurud_opts = {"No", "Yes"};
	               dropDownList(ui,"D",ui.getAllowGuruDesigner(),user_gurud_opts,"No");               			
	               
	               String[] user_type_opts = {"No", "Yes"};
	               dropDownList(ui,"A",ui.getAdmin(),user_type_opts,"No");               			
	               if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	               {
		               String tex = "<td style='white-space: nowrap' align=center>";   
		               pr(tex);       
		               pr("<a border=0 " + "href='${CGI}?action=admin&adm_action=edituser&user=" + ui.getUser() + "'>");
		               pr("<img border=0 style=\"cursor:pointer;\" title=\"Edit User\" src='${IMAGE_DIR}/edit21.jpg'></a>&nbsp; &nbsp;");
	               	       pr("<img style=\"cursor:pointer;\" title=\"Delete User\" src='${IMAGE_DIR}/delete14.jpg' ");
		               // Deleting sets user_delete and clears user_edit before posting to
		               // users_save; run() then deletes that login and skips the bulk edits.
		               pr(" onClick=\"var ans = confirm('Are you sure you want to delete this user?'); "
		 		                       + "if (ans) { document.dform.user_edit.value=''; document.dform.user_delete.value='" + ui.getUser() + "'; document.dform.submit(); return false;} return false; \">");
		               prln("</td>");
	               }
	               
	               // repeat the header every 10 rows on long lists
	               if (ule.size() > 20 && uCnt % 10 == 0) userlistHT();
	           }
	       }
	
	       public void dropDownList(UserInfo ui, String code, String selValue, String[] optionsList, String defaultVal)
	       {
	           // Writes one table cell: for admins a select named U_<code>_<login> listing
	           // optionsList with the current value selected, for other users the value as plain
	           // text. A null or empty value is replaced by defaultVal first. Code S gives each
	           // option a class named after itself and copies the chosen option's class to the
	           // select on change and once after writing. Code status does the same for a control
	           // named status and also sets status_changed. Every change sets data_changed to y,
	           // which userlist's Save requires.
	           if (code.equals("status"))       pr("<td align=left>");
	           else pr("<td align=center>");
	           if (selValue == null || selValue.length() == 0) selValue = defaultVal;
	           String sel = "";
	           String selcolor = "";
	           if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	           {
		           String name_string = "U_" + code + "_" + ui.getUser();
		           String onchange = "onChange=\"document.dform.data_changed.value='y'\"";
		           if (code.equals("S"))
		           {
		        	   	String fn = "U_" + code + "_" + ui.getUser(); 
		           		// this onchange gets status select list color coding (active/inactive/pending)
		        	   onchange = 
                               "onChange=\""
                               +"document.dform."+fn+".className=document.dform."+fn+".options[document.dform."+fn+".selectedIndex].className;"
		        			   +" document.dform.data_changed.value='y'\";"; 
		           }
		           else if (code.equals("status"))
		           {
		        	   name_string = code;
		        	   
		        	   	// this onchange gets the status select list color coding
		        	   onchange = "onChange=\"" + 
		        			   "document.dform.status.className=document.dform.status.options[document.dform.status.selectedIndex].className;" +
		        			   							" document.dform.data_changed.value='y'; document.dform.status_changed.value='y'\"";
		           }
		           pr("<select class=default " + onchange + " name=" + name_string + ">");
		
		           for (int i = 0; i < optionsList.length; i++)
		           {
		               // A value that matches none of the options leaves all of them unselected,
		               // so the browser shows the first.
		               if (selValue.equals(optionsList[i]))  
		               {
		                   sel = "selected";
		               }
		               else sel = "";
		               
		               if (code.equals("S") || code.equals("status"))
		            	   selcolor = " class=" + optionsList[i];
		               
		               else selcolor = "";
		               prln("<option " + sel + selcolor + " value='" + optionsList[i] + "'>" + optionsList[i]);
		           }
		           prln("</select>");
		           if (code.equals("S"))
		        		   prln("<script type='text/javascript'>document.dform.U_" + code + "_" + ui.getUser() + ".className='" + selValue + "';</script>");
		           else if (code.equals("status"))
		        		   prln("<script type='text/javascript'>document.dform.status.className='" + selValue + "';</script>");
	           }
	           else pr(selValue);
	           prln("</td>");
	        }
	       
	       // user connections list, one row per user
	       public void userconnlist()
	       {
	           // Writes every user's login, name and connection list, sorted by login, reusing one
	           // ConnectionEditor for all rows; cel.list(login, false) writes its output into the
	           // current cell.
	           prln("");
	           prln("<blockquote>");
	           prln("<table class=admin border=1 cellspacing=2 cellpadding=2>");
	           pr("<tr class=admin><th>User id</th>");
	           pr("<th style='white-space: nowrap'>User Name</th>");
	           pr("<th style='white-space: nowrap'>Connection List</th></tr>");
	        	   
	           UserList ul = KarmaDBiFactory.getUserList();
	           if (ul == null) return;
	           List<UserInfo> ule = ul.getUserInfo();
	           List<UserInfo> ll = new LinkedList<UserInfo>();
	           ListIterator<UserInfo> i = ule.listIterator();
	           while(i.hasNext()) 
	           {
	               UserInfo ui = i.next();
	               ll.add(ui);               
	           }
	           Collections.sort(ll, new uiSorter());
	           ConnectionEditor cel = new ConnectionEditor(karmadbi);
	           int uCnt = 0;
	           ListIterator<UserInfo> i1 = ll.listIterator();
	           while(i1.hasNext()) 
	           {
	               uCnt++;
	               UserInfo ui = i1.next();                	        	
	               pr("<tr class=admin><td>" + ui.getUser() + "</td>");
	               pr("<td style='white-space: nowrap'>" + ui.getName().replace("<","&lt;").replace(">", "&gt;") + "</td>");
	               pr("<td style='white-space: nowrap'>");
	               cel.list(ui.getUser(), false);
	               pr("</td></tr>");
	           }
	           prln("</table>");
	           prln("<br>");
	           prln("</blockquote>");
	       }
	       
	       /**
	        * Header row of the user table. Its Guru Groups and Edit/Delete columns appear only for
	        * admins, matching the cells userInfoList writes for admins, so the two must change
	        * together.
	        */
	       public void userlistHT()
	       {
		        // header row of the user list
	            prln("<tr class=admin><th style='white-space: nowrap'>Login Id</th>");
	            pr("<th >User Name</th><th >User Email</th><th >Status</th><th >KarmaDBi User</th>");
	            pr("<th >Guru User</th>");
	            if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin())) pr("<th >Guru Groups</th>");
	            pr("<th >Guru Designer</th>");
	            pr("<th>Admin Access</th>");
	            if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin())) pr("<th>Edit/Delete</th>");
	            prln("</tr>");
	       }
	
	       public void userlist()
	       {
	           prln("");
	           // Wraps the user table in a form that posts to users_save, with hidden user_delete,
	           // user_edit and data_changed fields that the row controls fill in. The total,
	           // active and pending counts are read from the factory when the page is written.
	           prln("<form name=dform method=POST action=${CGI}?action=admin&adm_action=users_save >");
	           pr("<input type=hidden name=user_delete value=''> ");
	           pr("<input type=hidden name=user_edit value=''> ");
	           pr("<input type=hidden name=data_changed value='n'> ");
	           prln("<blockquote>");
	           KeyReader kr = new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));
	           int active_users = KarmaDBiFactory.getUserListCount("Active");
	           int pending_users = KarmaDBiFactory.getUserListCount("Pending");
	           int total_users = KarmaDBiFactory.getUserList().getUserInfo().size();
	           prln("<b>Total Users: " + total_users + " -  Active Users: " + active_users + " -  Pending Users: " + pending_users + "</b><br><br>");
	           // The key's user count is written into the page as keyUsers. The admin-only Save
	           // button counts the status selects set to Active and refuses to submit when that
	           // number exceeds keyUsers: a key for 10 users with 11 selects on Active blocks the
	           // save.
	           prln("<script type='text/javascript'>var activeUsers = " + active_users + "; " +
	                                   "var keyUsers = " + kr.getUsers() + ";</script>");
	           prln("<script type='text/javascript'>function countActive() { "
	                            + "var cnt = 0; var e = document.dform.elements; "
	                            + "for(i=0; i<e.length; i++) " 
	                            + "  if (e[i].type == 'select-one' && e[i].name.indexOf('U_S_') != -1 && e[i].value == 'Active') "
	                            + "     cnt++; return cnt;  } </script>");
	           prln("<table class=admin border=1 cellspacing=2 cellpadding=2>");
	           userlistHT();
	           // Header placement depends on list size. Up to 10 users get only the top header; 11
	           // to 20 also get one after the last row. Above 20, userInfoList repeats the header
	           // after every tenth row, so 25 users show headers at the top and after rows 10 and
	           // 20.
	           userInfoList();
	           // mid-sized lists get the header repeated at the bottom
	           if (total_users > 10 && total_users <= 20) userlistHT();
	           prln("</table>");
	           prln("<br>");
	           if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	           {
		           prln("<input type=submit value='Save'");
		           // Save also refuses to submit while data_changed is still n, that is, when no
		           // select has been changed since the page loaded.
		           prln("onClick=\"if (countActive() > keyUsers) {alert('Error: Not allowed to activate more users than specificed by key ('+keyUsers+')."
		                           +"');return false; } " 
		                           + " if (document.dform.data_changed.value == 'n') {alert('No Changes to Save.');return false; }"
		                           + " document.dform.user_delete.value=''; document.dform.submit(); return true;\">");
		           prln("<input type=reset value='Reset'>");
	           }
	           prln("</blockquote>");
	           prln("</form>");
	       }
	
	
	
	public void grouplist()
	{
	    prln("");
	    // Writes the group form that posts to groups_save, with hidden delete, rename-id and
	    // new-name fields. groupInfoList has to run before the add handler is built, because that
	    // handler embeds groupDupCheckJS, which groupInfoList fills.
	    prln("<form name=dform method=POST action=${CGI}?action=admin&adm_action=groups_save >");
	    pr("<input type=hidden name=group_delete value=''> ");
	    pr("<input type=hidden name=group_renameid value=''> ");
	    pr("<input type=hidden name=group_newname value=''> ");
	    prln("<blockquote>");
	    
	    prln("<table class=admin border=1 cellspacing=2 cellpadding=2>");
	    
	    prln("<tr class=admin><th >Group</th>");
	    if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	    {
		    prln("<th >Rename Group</th><th>Delete</th>");
	    }
	    prln("</tr>");
	
	    groupInfoList();
	    
	    prln("</table>");
	    prln("<br>");
	    if ("Yes".equals(KarmaDBiFactory.getUserInfo(getUser()).getAdmin()))
	    {
		    // Enter in the name box and the Add button run the same handler. It validates the
		    // name, checks for a duplicate, and clears the delete and rename fields so run() takes
		    // the add path, then submits.
		    String action = "var msg = '';  "
		        +"msg += chkRequired(document.dform.group_addname.value,'Group Add');"
		        +"                msg += chkDataEntry(document.dform.group_addname.value,'Group Add'); " 
		        +"if (msg != '') { alert(msg); return false; } "
		        + groupDupCheckJS
		        + " document.dform.group_delete.value=''; "
		        + "document.dform.group_renameid.value=''; document.dform.group_newname.value=''; document.dform.submit(); return false;";
		    prln("<br><b>Group:</b> <input type=text size=25 name=group_addname onkeypress=\" var key=event.keyCode || event.which; if (key==13){ " 
		            + action +" } \">" );
		    prln("<input type=submit value='Add' onClick=\""
		            + action + "\">");
	    }
	    prln("</blockquote>");
	    prln("</form>");
	}

	// process status list
	public void processlist()
	{
	    // Prints one row per registration from KarmaDBi.getRegistration(): user, status, start
	    // time, elapsed time from timeFormat, action, thread name and whether that thread is
	    // alive. Null entries are skipped, and a non-admin sees only rows whose trimmed user
	    // equals their own login. Every duration is measured against one timestamp taken before
	    // the loop, so the rows are consistent with each other.
	    ArrayList<KarmaDBiRegistration> al = KarmaDBi.getRegistration();
	    long curTime = (new Date()).getTime();
	    Date elapsedTs = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	
	    prln("<blockquote>");
	    prln("<table class=admin border=1 cellspacing=2 cellpadding=2 >");
	    prln("<tr class=admin>\t<th>User</th>");
	    prln("\t\t<th>Status</th>");
	    prln("\t\t<th>Start Time</th>");
	    prln("\t\t<th>Duration</th>"); 
	    prln("\t\t<th>Action</th>");
	    prln("\t\t<th>Thread</th>");
	    prln("\t\t<th>Alive</th>");
	    prln("</tr>");
	    if (al != null)
	    {
	        for (int i=0; i < al.size(); i++)
	        {
	            KarmaDBiRegistration mr = al.get(i);
	            if (mr == null) continue;
	            // admins see every process, others only their own
	            if (!("Yes".equals(KarmaDBiFactory.getUserInfo(getUser().trim()).getAdmin()) || mr.getUser().trim().equals(getUser().trim()))) continue;
	            String sTime = sdf.format(mr.getTimer().getStartTime());
	            elapsedTs.setTime((curTime - mr.getTimer().getStartTime().getTime()));
	            String eTime = timeFormat(curTime - mr.getTimer().getStartTime().getTime());
	            String act = "No";
	            if (mr.getThread().isAlive()) act = "Yes";
	            pr("<tr class=admin>");
	            pr("<td>" + mr.getUser() + "</td>");
	            pr("<td>" + mr.getStatus() + "</td>");
	            pr("<td>" + sTime + "</td>");
	            pr("<td>" + eTime + "</td>");
	            pr("<td>" + mr.getAction() + "</td>");
	            pr("<td>" + mr.getThread().getName() + "</td>");
	            pr("<td>" + act + "</td>");
	            prln("</tr>");
	        }
	    }
	    prln("</table>");
	    prln("</blockquote>");
	}
	
	public ProcessStatus[] getProcessStatusList() 
	{
	    // Builds the same fields as processlist, but as ProcessStatus objects and with no per-user
	    // filtering, so every non-null registration is included. A null registration list is
	    // logged and yields an empty array.
	    ArrayList<KarmaDBiRegistration> al 	= KarmaDBi.getRegistration();
	    LinkedList<ProcessStatus> processList 	= new LinkedList<ProcessStatus>();
	    long curTime 								= (new Date()).getTime();
	    Date elapsedTs 							= new Date();
	    SimpleDateFormat sdf 					= new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	
	    if (al != null)
	    {
	        for (int i=0; i < al.size(); i++)
	        {
	            KarmaDBiRegistration mr = al.get(i);
	            if (mr == null) continue;
	        	
	            String sTime 				= sdf.format(mr.getTimer().getStartTime());
	            elapsedTs.setTime			((curTime - mr.getTimer().getStartTime().getTime()));
	            String eTime 				= timeFormat(curTime - mr.getTimer().getStartTime().getTime());
	            String act 					= (mr.getThread().isAlive() ? "Yes" : "No");

	            processList.add(new ProcessStatus(mr.getUser(),
	            								  mr.getStatus(),
	            								  sTime,
	            								  eTime,
	            								  mr.getAction(),
	            								  mr.getThread().getName(),
	            								  act));
	        }

	    } else logger.error("Process Status IS NULL: ");
	    
	    ProcessStatus[] ps = null;
	    
	    try {
		   ps = processList.toArray(new ProcessStatus[processList.size()]);
	    } catch(Exception e) { e.printStackTrace(); }
	    
	    return ps;
	}
	// formats a duration as <minutes>m<seconds>.<millis>s
	private String timeFormat(long ms)
	{
		// Minutes are whole minutes, seconds are the remainder below a minute, and milliseconds
		// are zero-padded to three digits. 125,450 ms gives 2m5.450s and 999 ms gives 0m0.999s.
		// Minutes are not folded into hours, so 3,600,000 ms gives 60m0.000s.
		int mns;
		int scs;
		int mss;
		mns = (int)(ms/(1000*60));
		scs = (int)((ms - (mns*1000*60))/1000);
		mss = (int) (ms%1000);
		return new String(mns + "m" + scs + "." + String.format("%03d", mss) + "s");
	}

	/**
	 * Read by run() to dispatch and by the audit screens to decide between showing only the form
	 * and also scanning the file.
	 */
	public int getAdmAction() {
		return admAction;
	}

	/**
	 * Called by initFromParameters, and by the save branches to drop back to the plain view code
	 * once the save has been applied.
	 */
	public void setAdmAction(int i) {
		this.admAction = i;
	}
	

} // end class
