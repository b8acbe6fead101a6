/*
 * Supplies the callbacks that page templates call by name while rendering the KarmaDBi screens, as
 * the ${!name(args)} directives this class itself emits show. Each public method reads the
 * request, the signed-in user's info and lists held by KarmaDBiFactory, then writes HTML or
 * JavaScript through the inherited pr and prln; translate resolves plain tag lookups. do_action
 * picks the template for the requested action after checking the user's Yes/No permission flags.
 * The loadDataForPage* methods put stored records or just-submitted form fields back into request
 * parameters for later tags to read. Guru methods reparse the definition file named by Connection0
 * on every call.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.GuruProfileEditor;
import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.guru.entities.guru.Environment;
import com.obnotra.guru.entities.guru.EnvironmentList;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Option;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.SelectParameter;
import com.obnotra.guru.entities.menu.GuruList;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.guru.entities.menu.MenuItem;
import com.obnotra.guru.factory.html.GuruHtml;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.DriverList;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.SqlStatement;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.karmadbi.db.entities.Column;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.OutputFormatList;
import com.obnotra.karmadbi.format.ResultSetFormat;
import com.obnotra.karmadbi.rest.RestUser;
import com.obnotra.miniserver.key.KeyReader;
import com.obnotra.miniserver.server.MiniServerConfig;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.OutputTranslator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * The karmadbi handle, pr, prln, include, fsInclude and getRequest used throughout are inherited
 * from KarmaDBiTool, which receives the KarmaDBi instance through the constructor.
 */
public class MyOutputTranslator extends KarmaDBiTool implements OutputTranslator {

	/**
	 * Orders saved SQL statements by name with String.compareTo, so ordering is case-sensitive:
	 * "Zeta" sorts before "alpha"; get_my_sql uses it.
	 */
	public class MySqlSortByName implements Comparator<SqlStatement>
	{

        @Override
		public int compare(SqlStatement o1, SqlStatement o2) {
            return o1.getName().compareTo( o2.getName() );
        }

    }

	private static Logger logger = Logger.getLogger(MyOutputTranslator.class);
	/**
	 * Id of the guru tree node to open after rendering; getGuruMenu resets it to 0 (the root)
	 * before printGuruMenu walks the tree, and printGuruMenu overwrites it when an item's file
	 * name matches the guruitem request parameter.
	 */
	private int openToId = 0;

	/**
	 * Tooltip and status-bar texts for the four icon links that display_sql prints beside each
	 * saved query.
	 */
	public static final String use_txt = "Copy this query to above";
	public static final String run_txt = "Copy this query to above - And Run";
	public static final String lock_txt = "Lock this query in save list";
	public static final String unlock_txt = "UnLock this query in save list";
	public static final String delete_txt = "Delete this query from save list";

	/**
	 * Resolves a tag name to text: a request parameter of that name wins, then a servlet init
	 * parameter, else the empty string, so an unknown tag renders as nothing. Values of tags
	 * starting with "Connection" get double quotes turned into &quot;, so a title such as My
	 * "prod" DB can sit inside a double-quoted HTML attribute without ending it.
	 */
	public String translate(String tag) {
		String val = null;
		if ((val = getRequest().getParameter(tag)) != null) {
			if (tag.startsWith("Connection")) {
				return val.replace("\"", "&quot;");
			}
			return val;
		}
		// The servlet config may be absent, in which case only request parameters are consulted.
		if (KarmaDBi.getServletConfig() != null) {
			if ((val = KarmaDBi.getServletConfig().getInitParameter(tag)) != null) {
				return val;
			}
		}
		return "";
	}

    public MyOutputTranslator(KarmaDBi m) {
    	super(m);
    }

	public void getLoginType() {

		String loginType = KarmaDBiProperties.getProperty("LoginType");
		if (loginType == null) {
			loginType = "";
		}
		pr(loginType);
	}

	/**
	 * Chooses the page for the decoded action. SQL and Guru Designer each require their own
	 * permission flag to equal "Yes"; otherwise an explanation goes into login_message before an
	 * error template is included. The KarmaDBi page is replaced by the Guru page for karmadbiuser
	 * logins, and unknown actions render nothing. The Guru path leaves the switch through break
	 * and continues after it.
	 */
	public void do_action() {

		logger.debug("do_action: Start Action="+karmadbi.getIAction());

		// Built per call because the administrator mail list comes from the factory; each denial
		// branch below appends it to the login_message text.
		String EMAILMESSAGE = "'Please <a href=\"mailto:"+KarmaDBiFactory.getUserAdmins()+"\" title='Email your KarmaDBi Administrators'> contact your KarmaDBi administrators</a> to request authorization.'";
		String IDNOTAUTHMSG = "The KarmaDBi ID you entered is not authorized to use";

		String loginType = KarmaDBiProperties.getProperty("LoginType");

		switch (karmadbi.getIAction()) {
			case KarmaDBiConstants.ACTION_SQL:

				// login_message must be set before badid.xtm is included so that template can show
				// it; the return keeps sql.xtm from also being included.
				if (! karmadbi.getUserInfo().getAllowConnection().equals("Yes")) {
					karmadbi.getRequest().putParameter("login_message", "<h2>"+IDNOTAUTHMSG+" KarmaDBi DB Connections.</h2>" + EMAILMESSAGE + "</i>");
					karmadbi.include("xtm/badid.xtm");
					return;
				}
				include("xtm/sql.xtm");
				return;
			case KarmaDBiConstants.ACTION_GURU:
				break;
			case KarmaDBiConstants.ACTION_KARMADBI:

				// For karmadbiuser logins the KarmaDBi page is never shown: break sends control to
				// the guru path below instead.
				if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
					break;
				}
				include("xtm/karmadbi.xtm");
				return;
			case KarmaDBiConstants.ACTION_GURUD:

				// Guru Designer access is checked before GuruDesignerTool is built; after run()
				// this method returns, so no other template is included.
				if (! karmadbi.getUserInfo().getAllowGuruDesigner().equals("Yes")) {
					logger.error("Invalid Status: "+karmadbi.getUserInfo().getStatus());
					karmadbi.getRequest().putParameter("login_message", "<h2>"+IDNOTAUTHMSG+" Guru Designer.</h2>" + EMAILMESSAGE + "</i>");
					karmadbi.include("xtm/badgurud.xtm");
					return;
				}

				logger.debug("do_action - ACTION_GURUD");
				GuruDesignerTool gurudt = new GuruDesignerTool(karmadbi);
				gurudt.run();
				return;
			default:
				return;
		}

		// Guru page: action 129, or action 133 for karmadbiuser logins
		if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
			// For karmadbiuser logins a non-empty LoginGuru property pins both Connection and
			// Connection0 to one guru, replacing whatever the browser sent, so the guru methods
			// that read Connection0 all work on that guru.
			String LoginGuru = KarmaDBiProperties.getProperty("LoginGuru");
			logger.debug("LoginGuru="+LoginGuru);

			if (LoginGuru != null && (! LoginGuru.equals(""))) {
				karmadbi.getRequest().putParameter("Connection", LoginGuru);
				karmadbi.getRequest().putParameter("Connection0", LoginGuru);
			}
			logger.debug("LoginGuru++setConnection0="+karmadbi.getRequest().getParameter("Connection0"));
		}

		// The Guru permission is checked after the pinning above, so a karmadbiuser login without
		// AllowGuru still lands on badid.xtm.
		if (! karmadbi.getUserInfo().getAllowGuru().equals("Yes")) {
			karmadbi.getRequest().putParameter("login_message", "<h2>"+IDNOTAUTHMSG+" Guru.</h2>" + EMAILMESSAGE + "</i>");
			karmadbi.include("xtm/badid.xtm");
			return;
		}
		include("xtm/guru.xtm");
	}

	/**
	 * The adminMenu* methods print one-row links for the admin side menu and the adminMain*
	 * methods print a two-cell row (title, description) for the admin main page; each pair tests
	 * the same user flag with "Yes".equals, so a null flag just hides the entry. ${CGI} is left in
	 * the text unexpanded, and target=adminfo loads the chosen page into that frame.
	 */
	public void adminMenuConnectionSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">Connection List</a></td></tr>");
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aconns' target=adminfo onmouseover=\"window.status=''; return true;\">Connection Setup</a></td></tr>");
		}
	}
	public void adminMainConnectionSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">Connection List:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">Display user's connection list</a></td></tr>");
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aconns' target=adminfo onmouseover=\"window.status=''; return true;\">Connection Setup:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aconns' target=adminfo onmouseover=\"window.status=''; return true;\">User's connection setup/maintainance</a></td></tr>");
		}
	}
	/**
	 * Shown to users holding either the Guru or the Connection permission.
	 */
	public void adminMenuAccountPasswordSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru()) || "Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aupros_list' target=adminfo onmouseover=\"window.status=''; return true;\">Account/Password Profile List</a></td></tr>");
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aupros' target=adminfo onmouseover=\"window.status=''; return true;\">Account/Password Profile Setup</a></td></tr>");
		}
	}
	public void adminMainAccountPasswordSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru()) || "Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aupros_list' target=adminfo onmouseover=\"window.status=''; return true;\">Account/Password Profile List:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aupros_list' target=adminfo onmouseover=\"window.status=''; return true;\">Display account/password profile list</a></td></tr>");
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aupros' target=adminfo onmouseover=\"window.status=''; return true;\">Account/Password Profile Setup:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aupros' target=adminfo onmouseover=\"window.status=''; return true;\">User's account/password profile setup/maintainance</a></td></tr>");
		}
	}
	/**
	 * Profile assignments for gurus need the Guru permission only.
	 */
	public void adminMenuGuruAccountPasswordSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aguruconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Profile Assignment List</a></td></tr>");
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aguruconns' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Profile Assignment Setup</a></td></tr>");
		}
	}
	public void adminMainGuruAccountPasswordSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aguruconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Profile Assignment List:</a>&nbsp;</td>");
			prln("\t   <td class=admin valign=middle>                              <a href='${CGI}?action=admin&adm_action=aguruconns_list' target=adminfo onmouseover=\"window.status=''; return true;\">List guru account/password profile assignments</a></td></tr>");
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aguruconns' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Profile Assignment Setup:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aguruconns' target=adminfo onmouseover=\"window.status=''; return true;\">Guru account/password profile assignment setup/maintenance</a></td></tr>");
		}
	}
	/**
	 * Driver setup, user editing, output formats and the audit views below are gated on the admin
	 * flag alone.
	 */
	public void adminMenuDriverSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=adrivers' target=adminfo onmouseover=\"window.status=''; return true;\">DB Driver Setup</a></td></tr>");
		}
	}
	public void adminMainDriverSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=adrivers'   target=adminfo onmouseover=\"window.status=''; return true;\">DB Driver Setup:</a>&nbsp;</td>");
			prln("\t  <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=adrivers'   target=adminfo onmouseover=\"window.status=''; return true;\">Setup/maintain DB Drivers</a></td></tr>");
		}
	}
	public void adminMenuEditUser() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=edituser&user=' target=adminfo onmouseover=\"window.status=''; return true;\">Add/Edit User</a></td></tr>");
		}
	}
	public void adminMainUserConnList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=listuserconn&user='   target=adminfo onmouseover=\"window.status=''; return true;\">User Connection List:</a>&nbsp;</td>");
			prln("<td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=listuserconn&user='target=adminfo onmouseover=\"window.status=''; return true;\">User Connection List</a></td></tr>");
		}
	}
	public void adminMenuUserConnList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=listuserconn&user=' target=adminfo onmouseover=\"window.status=''; return true;\">User Connection List</a></td></tr>");
		}
	}
	public void adminMenuUserList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=users' target=adminfo onmouseover=\"window.status=''; return true;\">User List</a></td></tr>\r\n");
		}
	}
	public void adminMainUserList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=users'  target=adminfo onmouseover=\"window.status=''; return true;\">User List:</a>&nbsp;</td>");
			prln("<td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=users'target=adminfo onmouseover=\"window.status=''; return true;\">Users accessing the system</a></td></tr>");
		}
	}
	public void adminMainEditUser() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=edituser&user='   target=adminfo onmouseover=\"window.status=''; return true;\">Add/Edit User:</a>&nbsp;</td>");
			prln("<td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=edituser&user='target=adminfo onmouseover=\"window.status=''; return true;\">Add/Edit User</a></td></tr>");
		}
	}
	/**
	 * The widest gate: admins, Guru users and Guru designers all see the group list.
	 */
	public void adminMenuGroupList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin()) || "Yes".equals(karmadbi.getUserInfo().getAllowGuru())
			|| "Yes".equals(karmadbi.getUserInfo().getAllowGuruDesigner())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=grouplist' target=adminfo onmouseover=\"window.status=''; return true;\">Group List</a></td></tr>");
		}
	}
	public void adminMainGroupList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin()) || "Yes".equals(karmadbi.getUserInfo().getAllowGuru())
			|| "Yes".equals(karmadbi.getUserInfo().getAllowGuruDesigner())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=grouplist'   target=adminfo onmouseover=\"window.status=''; return true;\">Group List:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=grouplist' target=adminfo onmouseover=\"window.status=''; return true;\">Group Listing and Maintenance</a></td></tr>");
		}
	}
	public void adminMenuOutputFormatSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aoutform' target=adminfo onmouseover=\"window.status=''; return true;\">Output Format Setup</a></td></tr>");
		}
	}
	public void adminMainOutputFormatSetup() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=aoutform'   target=adminfo onmouseover=\"window.status=''; return true;\">Output Format Setup:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle>                               <a href='${CGI}?action=admin&adm_action=aoutform'   target=adminfo onmouseover=\"window.status=''; return true;\">Setup/maintain different Output Format types</a></td></tr>");
		}
	}
	/**
	 * The driver list is read-only, so connection users see it as well as admins.
	 */
	public void adminMenuDriverList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin()) || "Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=adrivers_list'  target=adminfo onmouseover=\"window.status=''; return true;\">DB Drivers List</a></td></tr>");
		}
	}
	public void adminMainDriverList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin()) || "Yes".equals(karmadbi.getUserInfo().getAllowConnection())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=adrivers_list'   target=adminfo onmouseover=\"window.status=''; return true;\">DB Drivers List:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=adrivers_list' target=adminfo onmouseover=\"window.status=''; return true;\">DB Drivers List</a></td></tr>");
		}
	}
	public void adminMenuAuditList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=audit'  target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Viewer</a></td></tr>");
		}
	}
	public void adminMainAuditList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=audit'   target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Viewer:</a>&nbsp;</td>");
			prln("<td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=audit' target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Viewer</a></td></tr>");
		}
	}
	public void adminMenuAuditSum() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=saudit'  target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Summary</a></td></tr>");
		}
	}
	public void adminMainAuditSum() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=saudit'   target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Summary:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=saudit' target=adminfo onmouseover=\"window.status=''; return true;\">Audit Log Summary</a></td></tr>");
		}
	}
	public void adminMenuGuruAuditList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=gaudit'  target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Viewer</a></td></tr>");
		}
	}
	public void adminMainGuruAuditList() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=gaudit'   target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Viewer:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=gaudit' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Viewer</a></td></tr>");
		}
	}
	public void adminMenuGuruAuditSum() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=sgaudit'  target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Summary</a></td></tr>");
		}
	}
	public void adminMainGuruAuditSum() {
		if ("Yes".equals(karmadbi.getUserInfo().getAdmin())) {
			prln("<tr><td class=admin valign=middle><li style=\"margin-left: 10;\"><a href='${CGI}?action=admin&adm_action=sgaudit'   target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Summary:</a>&nbsp;</td>");
			prln("    <td class=admin valign=middle><a href='${CGI}?action=admin&adm_action=sgaudit' target=adminfo onmouseover=\"window.status=''; return true;\">Guru Audit Log Summary</a></td></tr>");
		}
	}
	/**
	 * Prints the administrator mail list, the same value used in the mailto links below and in
	 * do_action.
	 */
	public void GetAdminMailIds() {
		prln(KarmaDBiFactory.getUserAdmins());
	}
	/**
	 * Prints the New Users row. Only the literal value false (any case) of AllowUserRequestLogin
	 * replaces the request link with the configured message; when the property is unset or holds
	 * anything else, the link to action=cruser is shown.
	 */
	public void login_newuser_action() {

        pr("<tr>" );
        pr("    <td align=right><p>New Users:</td> ");
        pr("            <td><p>");
		String AllowUserRequestLogin = KarmaDBiProperties.getProperty("AllowUserRequestLogin");
        if (AllowUserRequestLogin != null && AllowUserRequestLogin.equalsIgnoreCase("false")) {
			String NoAllowUserRequestLoginMsg = KarmaDBiProperties.getProperty("NoAllowUserRequestLoginMsg");
			pr(NoAllowUserRequestLoginMsg);
		}
		else {
			pr("<a href='karmadbi?action=cruser' title='New User'> Click here to request new user/id</a>");
		}
		pr("</td>" );
		pr("<tr>" );
	}
	/**
	 * The first row's label depends on AllowPasswordReset: when it is true (any case) passwords
	 * get their own reset row further down, so the contact row is labelled only "Forgot ID";
	 * otherwise the contact row covers both.
	 */
	public void login_passwdreset_action() {

		String label = "";
		String allow_passwdreset = KarmaDBiProperties.getProperty("AllowPasswordReset");
		if (allow_passwdreset != null && allow_passwdreset.equalsIgnoreCase("true")) {
			label = "Forgot ID";
		} else {
			label = "Forgot ID/Password";
		}
        pr("<tr>");
        pr("    <td align=right><p>"+label+":</td>");
        pr("    <td><p><a href='mailto:"+KarmaDBiFactory.getUserAdmins()+"' title='Email KarmaDBi Administrators'> Contact KarmaDBi Administrators</a> </td>");
		pr("<tr>");
        if (allow_passwdreset != null && allow_passwdreset.equalsIgnoreCase("true")) {
			pr("<tr>");
			pr("    <td align=right><p>Forgot Password:</td>");
			pr("       <td><p><a href='karmadbi?action=req_passwd_reset' title='Forgot ID/Password'> Click here to reset password</a> </td>");
			pr("<tr>");
		}
	}

	/**
	 * Fixed web and mail addresses printed for contact links; contact_info refers to
	 * getKARMADBIWEBCONTACT through a ${!...} directive.
	 */
	public void getKARMADBIWEBHOME() {
		pr("http://www.dbtool.example/");
	}
	public void getKARMADBIWEBCONTACT() {
		pr("http://www.dbtool.example/");
	}
	public void getKARMADBIMAIL() {
		pr("info@dbtool.example");
	}

    /**
     * Shows the Guru Designer link only to designers, and only when an action parameter is present
     * and does not start with "gurud", so pages already inside the designer don't link to it
     * again.
     */
    public void showGuruDlink() {
    	String action = karmadbi.getRequest().getParameter("action");
        if ("Yes".equals(karmadbi.getUserInfo().getAllowGuruDesigner()) && action != null && ! action.startsWith("gurud")) {
            prln("<a class=contact href=\"${CGI}?action=gurud\" target=gurud title='Guru Designer' onmouseover=\"window.status=''; return true;\">");
            prln("Guru Designer<strong>&nbsp;</strong></a>");
        }
    }
    /**
     * Reads Implementation-Version from the manifest of the package holding RestUser;
     * getImplementationVersion returns null when no manifest entry is available, and then an empty
     * line is printed.
     */
    public void getKarmaDBiVersion() {
    	String karmaVersion = "";
		String v = RestUser.class.getPackage().getImplementationVersion();
		if (v != null) {
			karmaVersion = v;
		}
		prln(karmaVersion);
	}
	/**
	 * Reads the key from the karmadbiKey init parameter and prints a warning link only when fewer
	 * than 30 whole days remain. days is integer division of the millisecond gap by 86,400,000,
	 * truncated toward zero: 29.9 days gives 29 and shows the link, 30.2 gives 30 and shows
	 * nothing. An expired key makes days zero or negative, so its "Key Expired" link always shows.
	 */
	public void getKeyExpiringSoon() {

		String keyMessage = "";
		KeyReader kr = new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));

		long curTm =  (new Date()).getTime();
		long expTm = kr.getRealDate().getTime();
		long days = (expTm - curTm)/(1000*60*60*24);
		if (expTm < curTm) {
			keyMessage = "Key Expired";
		}
		else {
			keyMessage = "Key expires in "+days+" days";
		}
		if (days < 30) {
			prln("<a class=keyexpire href=\"${CGI}?action=admin&adm_action=key&withFrame=y\" target=results title='Key Expiring' onmouseover=\"window.status=''; return true;\">");
			prln("<strong>&nbsp;"+keyMessage+"</strong></a>");
		}
	}
    /**
     * Admins see a pending-user count link outside the designer pages; the count is queried twice,
     * once for the test and once for the text.
     */
    public void getNumPendingUsers() {
    	String action = karmadbi.getRequest().getParameter("action");
        if ("Yes".equals(karmadbi.getUserInfo().getAdmin()) && action != null && ! action.startsWith("gurud") && KarmaDBiFactory.getUserListCount("Pending") > 0) {
            prln("<a class=penduser href=\"${CGI}?action=admin&adm_action=users&withFrame=y\" target=results title='Pending Users' onmouseover=\"window.status=''; return true;\">");
            prln("Pending Users:<strong>&nbsp;"+KarmaDBiFactory.getUserListCount("Pending")+"</strong></a>");
        }
    }
    /**
     * Prints the designer's tab strip. The Guru List tab is active when gurud_action is missing,
     * empty or "list"; only when another action is current are the Connections, Environments and
     * Menu tabs added, plus an Item tab once sel_item is set. The active tab gets an empty onClick
     * so clicking it doesn't resubmit, while the others call gurud_submit with the guru read from
     * document.db_info.sel_guru at click time.
     */
    public void gurud_tabs() {

        String curr_tab = karmadbi.getRequest().getParameter("gurud_action");

        // Top, left and right borders only, so each tab is open at the bottom edge.
        String border = "border-top: 1px solid black;border-right: 1px solid black;border-left: 1px solid black;";

    	prln("");
    	prln("<table class=menubar cellspacing=0 > <tr >");

        if (karmadbi.getUserInfo().getAllowGuruDesigner().equals("Yes")) {

			String tabHeader = "<p style=\"margin-top: 2; margin-bottom: 2;\">&nbsp;Guru List&nbsp;</p>";
			String onClick = "gurud_submit('list','',''); ";
			String menuItemClass = "menuoff";

			// A null or empty gurud_action counts as the list view, matching the condition below
			// that hides the per-guru tabs.
			if (curr_tab == null || curr_tab.length() == 0 || curr_tab.equals("list")) {
				menuItemClass = "menuon";
				onClick = "";
			}

			prln("<td class=menublank></td>");
			prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
			prln(tabHeader+"</td>");

			if (curr_tab != null && curr_tab.length() != 0 && ! curr_tab.equals("list")) {
				// Connections
				tabHeader = "&nbsp;Connections&nbsp;";
				if (curr_tab.equals("gurud_conn")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "gurud_submit('conn',document.db_info.sel_guru.value,'') ";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

				// Environments
				tabHeader = "&nbsp;Environments&nbsp;";
				if (curr_tab.equals("gurud_env")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "gurud_submit('env',document.db_info.sel_guru.value,'')";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

				// Menu
				tabHeader = "&nbsp;Menu&nbsp;";
				if (curr_tab.equals("gurud_menu")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "gurud_submit('menu',document.db_info.sel_guru.value,'');";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

				// The Item tab appears only while an item is selected, and gets no click handler
				// in either state.
				String gurudItem = karmadbi.getRequest().getParameter("sel_item");
				if (gurudItem != null && gurudItem.length() > 0) {
					// Item
					tabHeader = "&nbsp;Item&nbsp;";
					if (curr_tab.equals("gurud_item")) {
						menuItemClass = "menuon";
						onClick = "";
					}
					else {
						menuItemClass = "menuoff";
						onClick = "";
					}
					prln("<td class=menublank></td>");
					prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
					prln(tabHeader+"</td>");
				}

			}
        }

		prln("</tr></table>");

	}
    /**
     * Variant of gurud_tabs without the Item tab whose handlers set action and gurud_action on
     * document.db_info and submit the form directly instead of calling gurud_submit; the values
     * submitted, gurud_conn, gurud_env and gurud_menu, are the same strings tested to mark the
     * active tab.
     */
    public void gurud_tabs2() {

        String curr_tab = karmadbi.getRequest().getParameter("gurud_action");

        String border = "border-top: 1px solid black;border-right: 1px solid black;border-left: 1px solid black;";

    	prln("");
    	prln("<table class=menubar cellspacing=0 > <tr >");

        if (karmadbi.getUserInfo().getAllowGuruDesigner().equals("Yes")) {

			String tabHeader = "<p style=\"margin-top: 2; margin-bottom: 2;\">&nbsp;Guru List&nbsp;</p>";
			String onClick = "document.db_info.action.value='gurud'; document.db_info.gurud_action.value='list'; document.db_info.submit(); ";
			String menuItemClass = "menuoff";

			if (curr_tab == null || curr_tab.length() == 0 || curr_tab.equals("list")) {
				menuItemClass = "menuon";
				onClick = "";
			}

			prln("<td class=menublank></td>");
			prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
			prln(tabHeader+"</td>");

			if (curr_tab != null && curr_tab.length() != 0 && ! curr_tab.equals("list")) {
				// Connections
				tabHeader = "&nbsp;Connections&nbsp;";
				if (curr_tab.equals("gurud_conn")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "document.db_info.action.value='gurud'; document.db_info.gurud_action.value='gurud_conn'; document.db_info.submit(); ";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

				// Environments
				tabHeader = "&nbsp;Environments&nbsp;";
				if (curr_tab.equals("gurud_env")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "document.db_info.action.value='gurud'; document.db_info.gurud_action.value='gurud_env'; document.db_info.submit();";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

				// Menu
				tabHeader = "&nbsp;Menu&nbsp;";
				if (curr_tab.equals("gurud_menu")) {
					menuItemClass = "menuon";
					onClick = "";
				}
				else {
					menuItemClass = "menuoff";
					onClick = "document.db_info.action.value='gurud'; document.db_info.gurud_action.value='gurud_menu'; document.db_info.submit();";
				}
				prln("<td class=menublank></td>");
				prln("<td style=\""+border+"cursor:pointer\" class="+menuItemClass+" onClick=\""+onClick+"\" >");
				prln(tabHeader+"</td>");

			}
        }

		prln("</tr></table>");

	}

	/**
	 * For karmadbiuser logins only the CSSOverride stylesheet is linked, and no stylesheet at all
	 * when that property is unset; every other login type gets the bundled karmadbi.css.
	 */
	public void include_css() {

		String loginType = KarmaDBiProperties.getProperty("LoginType");
		if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
			String CSSOverride = KarmaDBiProperties.getProperty("CSSOverride");
			if (CSSOverride != null) {
				prln("<LINK rel='stylesheet' href='"+CSSOverride+"' type='text/css'>");
			}
		} else {
			prln("<LINK rel='stylesheet' href='/karmadbi/html/karmadbi.css' type='text/css'>");
		}
	}

	/**
	 * Prints nothing for karmadbiuser logins. Otherwise the markup still holds the
	 * ${!include(...)}, ${!getKARMADBIWEBCONTACT} and ${IMAGE_DIR} directives, left in the output
	 * for the template to expand.
	 */
	public void contact_info() {

		String loginType = KarmaDBiProperties.getProperty("LoginType");
		if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
			return;
		}

		prln("<table border=0 cellspacing=0 cellpadding=0><tr><td >${!include(/xtm/contact_info.xtm)}</td><td >&nbsp;</td>");
        prln("<td >");
        prln("<a href=\"${!getKARMADBIWEBCONTACT}\" target=karmadbi title=\"Visit KarmaDBi\"");
        prln(" onMouseover=\" status='Visit KarmaDBi';return true;\" onMouseout=\" status='';return true;\">");
        prln("<img name=karmadbi_icon src=\"${IMAGE_DIR}/karma_sm.jpg\" title=\"Visit KarmaDBi\" alt=\"KarmaDBi\" border=0></a>");
        prln("</td></tr></table>");

	}

    /**
     * Prints the main tab bar: up to five connection tabs from the Connection1..Connection5
     * parameters, then one Guru tab; nothing for karmadbiuser logins. Connection tabs need the
     * Connection permission and at least one stored connection, the Guru tab needs the Guru
     * permission and a non-empty guru list. Each tab is a cell whose hidden nested div holds a
     * dropdown table, filled by getUserConnList or getUserGuruList, which showmenu reveals.
     */
    public void action_tabs() {

    	logger.debug("action-tabs");

		String loginType = KarmaDBiProperties.getProperty("LoginType");
		if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
			return;
		}

        String action = karmadbi.getRequest().getParameter("action");
        String curr_conn = karmadbi.getRequest().getParameter("Connection");
        // Slot i holds parameter Connection(i+1); the ids below use i+1 so slots are numbered 1 to
        // 5 in the page, with 0 left for the Guru tab.
        String[] conns = new String[5];
        conns[0] = karmadbi.getRequest().getParameter("Connection1");
        conns[1] = karmadbi.getRequest().getParameter("Connection2");
        conns[2] = karmadbi.getRequest().getParameter("Connection3");
        conns[3] = karmadbi.getRequest().getParameter("Connection4");
        conns[4] = karmadbi.getRequest().getParameter("Connection5");

		prln("<table class=menubar cellspacing=0 ><tr >");

        if ("Yes".equals(karmadbi.getUserInfo().getAllowConnection())
        	&& KarmaDBiFactory.getUserConnectionList(karmadbi.getUser()).size() > 0 ) {
        	boolean emptyTabPrinted = false;

        	for (int i=0; i<conns.length; i++) {

        		// A slot is considered only while the user owns more than i connections, so a user
        		// with two stored connections never sees slots 3 to 5 whatever the parameters say.
        		if (KarmaDBiFactory.getUserConnectionList(karmadbi.getUser()).size() > i) {

        			String tabHeader = "-New Connection-";
					String onClick = "";

	        		// Only the first empty slot becomes a "-New Connection-" tab; later empty
	        		// slots are skipped, while filled slots after it still show. Example with
	        		// three stored connections, Connection1=A, Connection2 empty, Connection3=B:
	        		// tabs A, -New Connection-, B; slots 4 and 5 fail the size test.
	        		if (! emptyTabPrinted) {
 	        			if (conns[i] == null || conns[i].equals("")) {
	        				emptyTabPrinted = true;
						}
	        		} else if (conns[i] == null || conns[i].equals("")) {
	        			continue;
	        		}

					String dbstrStatus = "";
        			String dbstrTitle = "";

					// The tooltip shows the JDBC URL plus either the profile name (credential
					// option Profile, any case) or the decrypted account; it stays blank when the
					// lookup returns null.
					ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), conns[i]);
					if (ci != null) {
						dbstrTitle = "JDBC-URL="+ci.getUrl();
						if (ci.getCredOpt() != null && ci.getCredOpt().equalsIgnoreCase("Profile")) {
							dbstrTitle += " Profile="+ci.getProfile();
						} else {
							dbstrTitle += "  Account="+KarmaDBiTool.decrypt(ci.getAccount());
						}
					}
					String menubarClass = "menubar";
					String menuCurrentItemClass = "menuoffs";
					String menuNewItemClass = "menuoff";
					// By default a click opens this tab's dropdown; a filled tab that is not
					// current switches to that connection via tab_submit instead, its name escaped
					// for a JS string by ResultSetFormat.encodeJsAttr.
					onClick = "showmenu('connections"+(i+1)+"',"+(i+1)+"); return true; ";
					if (conns[i] != null && ! conns[i].equals("")) {
						tabHeader = conns[i];
						if (curr_conn != null && curr_conn.equals(conns[i]) && ! action.equals("guru")) {  // donot highlight if Guru tab is selected
							// The s-suffixed classes mark the current tab; the item class pair is
							// also passed to getUserConnList so the dropdown rows swap the same
							// classes on hover.
							menubarClass = "menubars";
							menuCurrentItemClass = "menuons";
							menuNewItemClass = "menuon";
						} else {
							onClick = "tab_submit(event,this,'"+ResultSetFormat.encodeJsAttr(conns[i])+"','"+(i+1)+"'); return false;";
						}
					}
					prln("<td class=menublank ></td>");
					prln("<td id=ctd"+(i+1)+" style=\"cursor:pointer\" class="+menubarClass+" onClick=\""+onClick+"\" "
							+ " title='"+dbstrTitle+"'>");
					prln("   "+tabHeader);
					prln("   <div style=\"visibility:hidden;\" >");
					prln("   <div id=\"connections"+(i+1)+"div\" style=\"height:10; width:100%; position:absolute; overflow:auto;\" >");
					prln("   <table class="+menuCurrentItemClass+" id=connections"+(i+1)+" cellspacing=1>");   // menu-items div
					getUserConnList(menuCurrentItemClass, menuNewItemClass, i+1, conns);
					// Only a tab showing a connection gets a -Close Connection- row, which submits
					// an empty name for this slot.
					if (! tabHeader.equals("-New Connection-")) {
						String closeStr = "-Close Connection-";
						pr("   <tr><td style='white-space: nowrap' onClick=\"tab_submit(event,this,'','"+(i+1)+"'); return false;\" title='' onmouseover=\"this.className='"+menuNewItemClass+"'; \" onmouseout=\"this.className='"+menuCurrentItemClass+"'; \" class=\""+menuCurrentItemClass+"\">");
						prln(closeStr+"</a></td></tr>");
					}
					// Close Menu items div
					prln("   </table></div></div></td>");
        		}
        	}
        }

        // The Guru tab uses slot 0 and Connection0, and is highlighted only when action is "guru"
        // and Connection equals Connection0, the reverse of the connection-tab test above.
        if ("Yes".equals(karmadbi.getUserInfo().getAllowGuru()) && KarmaDBiFactory.getGuruList().size() > 0 ) {

			String tabHeader = "-Guru-";
			String onClick = "";

			String guru = karmadbi.getRequest().getParameter("Connection0");
			String menubarClass = "menubar";
			String menuCurrentItemClass = "menuoffs";
			String menuNewItemClass = "menuoff";
			onClick = " showmenu('guru',0); return true; ";
			if (guru != null && ! guru.equals("")) {
				tabHeader = "Guru: "+guru;
				if (curr_conn != null && curr_conn.equals(guru) && action.equals("guru")) {
					menubarClass = "menubars";
					menuCurrentItemClass = "menuons";
					menuNewItemClass = "menuon";
				} else {
					onClick = " tab_submit(event,this,'"+ResultSetFormat.encodeJsAttr(guru)+"','"+(0)+"'); return false;";
				}
			} else {
				logger.debug("The Connection0 was null ["+guru+"]");
			}
			prln("<td class=menublank></td>");
			prln("<td style=\"cursor:pointer\" class="+menubarClass+" onClick=\""+onClick+"\" >");
			prln("   <i>"+tabHeader+"</i>");
			prln("   <div style=\"visibility:hidden;\" >");
			prln("   <div id=\"gurudiv\" style=\"height:10; width:100%; position:absolute; overflow:auto;\" >");
			prln("   <table class="+menuCurrentItemClass+" id=guru cellspacing=1>");   // menu-items div
			// The guru dropdown leaves out the guru already open in this tab.
			getUserGuruList(menuCurrentItemClass, menuNewItemClass, 0, guru);
			if (! tabHeader.equals("-Guru-")) {
				String closeStr = "-Close Guru-";
				pr("   <tr><td style='white-space: nowrap' onClick=\"tab_submit(event,this,'','0'); return false;\" onmouseover=\"this.className='"+menuNewItemClass+"'; \" onmouseout=\"this.className='"+menuCurrentItemClass+"'; \" class=\""+menuCurrentItemClass+"\">");
				prln(closeStr+"</td></tr>");
			}
			// Close Menu items div
			prln("   </table></div></div></td>");
        }

		prln("</tr></table>");
    }

    /**
     * Orders guru list items by ascending sequence number through subtraction; equal sequences
     * compare as 0, so the stable Collections.sort keeps their list order.
     */
    public class listSorter implements Comparator { @Override public int compare(Object obj1, Object obj2) { return (((GuruListItem)obj1).getSequence() - ((GuruListItem)obj2).getSequence()); } }
    /**
     * Prints one dropdown row per guru the user may open: status must be "released", the user must
     * belong to at least one group, and userHasAccess must pass. Rows are sorted by sequence and
     * the guru already open (the guru argument) is left out; a click calls tab_submit with that
     * name and slot cnum, and cstatus/nstatus are the classes swapped on mouse out and over.
     */
    public void getUserGuruList(String cstatus, String nstatus, int cnum, String guru) {
		GuruList gurul = KarmaDBiFactory.getGuruList();
		logger.debug("getUserGuruList called - returned : "+gurul.size());
		List<GuruListItem> ll = new LinkedList<GuruListItem>();
		for (int i=0; i<gurul.size(); i++) {
			if (gurul.get(i).getStatus().equals("released")) {
				// The user's info is looked up for each released guru; a user with no groups is
				// refused every guru before userHasAccess is consulted.
				UserInfo u = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
				if (u.getGroups() == null || u.getGroups().length() == 0) {
					continue;
				}
    			if (! gurul.get(i).userHasAccess(u)) {
    				continue;
    			}
    			ll.add(gurul.get(i));
			}
		}
		Collections.sort(ll, new listSorter());
    	logger.debug("getUserGuruList user has access to : "+ll.size());
		ListIterator<GuruListItem> i = ll.listIterator();
		while (i.hasNext()) {
			String c = i.next().getName();
			if (c.equals(guru)) {
				continue;
			}
			pr("   <tr><td style='white-space: nowrap' onClick=\"tab_submit(event,this,'"+c+"','"+(cnum)+"'); return false;\" onmouseover=\"this.className='"+nstatus+"'; \" onmouseout=\"this.className='"+cstatus+"'; \" class=\""+cstatus+"\">");
			prln(" <i>Guru: "+c+"</i></td></tr>");
		}
    }
	/**
	 * Loads the guru for Connection0: the list item names the menu file,
	 * KarmaDBiProperties.getGuruDir turns it into a path, and GuruReader.crGuru parses it afresh
	 * on each call.
	 */
	public Menu getGuruMenuValue() {
		String curGuru = karmadbi.getRequest().getParameter("Connection0");
		logger.debug("getGuruMenuValue curGuru="+curGuru);
		GuruListItem gurui = KarmaDBiFactory.getGuruLitem(curGuru);
		logger.debug("getGuruMenuValue gurui="+gurui.toString());
		String gurufile = KarmaDBiProperties.getGuruDir(gurui.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);
	   	logger.debug("getGuruMenuValue called - returning : "+guru.getMenu());
		return guru.getMenu();
	}

	/**
	 * Searches the menu tree depth-first, children in sequence order, for an accessible MenuItem
	 * whose file name equals guruitem; the root is skipped since it has no parent. Each match
	 * found in a subtree replaces the earlier one, so when two accessible items share a file name
	 * the last one visited is returned. null means no accessible match, which printGuruEntry
	 * treats as refusal.
	 */
	public MenuItem getGuruMenuItem(Menu m, String guruitem) {

		MenuItem thisMI = null;

		if (m.getParent() != null) {  // top level menu won't have parent
			if (m instanceof MenuItem) {
				MenuItem mi = (MenuItem)m;
        		if (mi.userHasAccess(karmadbi.getUserInfo())) {
        			if (guruitem != null && guruitem.length() > 0 && mi.getFileName().equals(guruitem)) {
        				thisMI = mi;
        			}
        		}
			}
		}

		// Keys are "<sequence> <index>" so children with equal sequence numbers still get distinct
		// Hashtable keys. Example: sequences 3, 1, 3 give keys "3 0", "1 1", "3 2", sorted by
		// ilistSorter to "1 1", "3 0", "3 2"; the stable sort keeps the two 3s in child order.
		java.util.List<String> ll = new java.util.LinkedList<String>();
		java.util.Hashtable<String,Menu> ht = new java.util.Hashtable<String,Menu>();
		for (int i=0; i<m.size(); i++) {
			String key = m.get(i).getSequence() + " " + i;
			ll.add(key);
			ht.put(key, m.get(i));
		}
		Collections.sort(ll, new ilistSorter());

		ListIterator<String> i = ll.listIterator();
		while (i.hasNext()) {
			String k = i.next();
			MenuItem smi = getGuruMenuItem(ht.get(k), guruitem);
			if (smi != null) {
				thisMI = smi;
			}
		}
		return thisMI;
	}

	/**
	 * Compares only the integer before the first space of each key, so every key must start with a
	 * number; the index part plays no role in the order.
	 */
	public class ilistSorter implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			int i1 = Integer.parseInt(((String)obj1).split(" ")[0]);
			int i2 = Integer.parseInt(((String)obj2).split(" ")[0]);
			return (i1 - i2);
		}
	}

	/**
	 * Renders the entry form for the guru item named by guruitem plus a script that adjusts the
	 * surrounding frames. The steps run in order: access check against the guru menu, choice of
	 * autorun mode, copying guruparams into request parameters, loading select and checkbox
	 * options, building the form with GuruHtml, then the script. Parameters must be in the request
	 * before option selection and GuruHtml, which is handed the request, read them. Any exception
	 * is only printed as a stack trace, so output may stop part-way.
	 */
	public void printGuruEntry() {
		try {
        	String guruitem = karmadbi.getRequest().getParameter("guruitem");
        	String guruparams = karmadbi.getRequest().getParameter("guruparams");

        	logger.debug("printGuruEntry:guruitem=guruparams="+guruitem+"="+guruparams+"=");
        	if (guruitem == null || guruitem.equals("")) {
        		logger.debug("printGuruEntry::NULL");
        	} else {

        		String guru = karmadbi.getRequest().getParameter("Connection0");
        		// The GuruItem is read from the guru's menu directory, while access is decided
        		// separately by finding the same file name in the guru's menu tree.
        		String gurudir = KarmaDBiFactory.getGuruLitem(guru).getMenuDir();
        		GuruItem gurui = KarmaDBiFactory.getGuruEntry(guruitem, gurudir);

        		Menu m = getGuruMenuValue();
        		MenuItem mi = getGuruMenuItem(m, guruitem);

        		logger.debug("getGuruMenuItem--karmadbi.getUserInfo()="+karmadbi.getUserInfo()+"=");

        		// An item that exists in the directory but is not reachable through an accessible
        		// menu entry is refused here.
        		if (mi == null || ! mi.userHasAccess(karmadbi.getUserInfo())) {
        			logger.debug("printGuruEntry: userHasAccess=false -- guruitem="+guruitem+"=  mi="+mi+"=");
        			prln("<br/><br/><blockquote><b>User does not have access to this Guru Item</b></blockquote>");
        			return;
        		}

        		// autorun starts from the item's own setting (empty when unset), and only the four
        		// request values tested below may override it; any other request value is ignored.
        		String autorun = "";
        		if (gurui.getAutorun() != null) {
        			autorun = gurui.getAutorun();
        		}
        		logger.debug("printGEntry:autorun1="+autorun);
        		String ar = karmadbi.getRequest().getParameter("autorun");
                if (ar != null && (ar.equals("autorun") || ar.equals("hotlink") || ar.equals("refresh") || ar.equals("onchange"))) {
                	autorun = ar;
                }
                logger.debug("printGuruEntry:autorun2="+autorun);

                pr("<input type='hidden' name='autorun' value='"+autorun+"'>");
                String autoSubmit = "";
                	// autorun, true and hotlink make the page submit itself into the results frame
                	// at the end of the script, hotlink with db_action "RUN GURUH" instead of "RUN
                	// GURU"; refresh and onchange don't auto-submit.
                	if (autorun.equals("autorun") || autorun.equals("true") || autorun.equals("hotlink")) {
                		String valueStr = "RUN GURU";
                		if (autorun.equals("hotlink")) {
                			valueStr = "RUN GURUH";
                		}
						autoSubmit = "parent.dbform.document.db_info.action.value = 'run';" +
						"parent.dbform.document.db_info.db_action.value = '"+valueStr+"';" +
						"parent.dbform.document.db_info.target = 'results';" +
						"parent.dbform.document.db_info.submit();";
                	}

                	// Only hotlink, refresh and onchange read values from guruparams. refresh
                	// URL-decodes the whole string once before splitting, while hotlink and
                	// onchange split it as received.
                	if (autorun.equals("hotlink") || autorun.equals("refresh") || autorun.equals("onchange")) {
                		String pTmp = guruparams;
                		if (! autorun.equals("onchange")) {
                			try {
								pTmp = guruparams;
								logger.debug("printGEntry:pTmp="+pTmp+"=");
								if (autorun.equals("refresh")) {
                                    guruparams = URLDecoder.decode(pTmp, MiniServerConfig.getEncoding());
								} else {
									guruparams = pTmp;
								}
							}
                			catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                		}
                		if (guruparams != null && guruparams.length()>0) {
                			logger.debug("printGuruEntry - guruparams="+guruparams);
                			// guruparams has the form name~value|name~value, and each value is
                			// URL-decoded on its own; a lone "%" is passed through undecoded, and
                			// a value with a malformed escape is kept raw. Example:
                			// dept~10|who~A%20B puts dept=10 and who="A B" into the request, and
                			// an entry flag~ with no value puts flag="". URLDecoder also turns '+'
                			// into a space.
                			java.util.ArrayList<String> tl = parseList('|',guruparams);
                			for (int i=0; i<tl.size(); i++) {
                				java.util.ArrayList<String> nv = parseList('~',tl.get(i));
                				String val = "";
                				if (nv.size() > 1 && nv.get(1) != null) {
                					val = nv.get(1);
                				}
                				logger.debug("runSqlOptions:nv="+nv.get(0)+"/"+val+"=");
                				String decodedStr = val;
                				if (! val.equals("%")) {
	                				try { decodedStr = URLDecoder.decode(val, MiniServerConfig.getEncoding()); }
	                				catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	                				catch (IllegalArgumentException e) { decodedStr = val; }
                				}
                				logger.debug("runSqlOptions:put="+nv.get(0)+"/"+decodedStr+"=");

                            	// Replaces any request parameter of the same name, so values
                            	// carried in guruparams take precedence over what the form sent.
                            	karmadbi.getRequest().putParameter(nv.get(0), decodedStr);

                            	logger.debug("runSqlOptions:get="+nv.get(0)+"/"+karmadbi.getRequest().getParameter(nv.get(0))+"=");
                			}
                		}
                	}

                // Build the initial html
        		logger.debug("printGuruEntry:HERE==");
				DBAction dba = new DBAction(karmadbi);
				// Only select and checkbox parameters are prepared. SQL-sourced ones get fresh
				// options from DBAction.runSqlOptions; if that returns null the method stops
				// before any form HTML is printed, with only the hidden autorun input already
				// written.
				ArrayList<Parameter> pl = gurui.getParameterList();
				for (int i=0; i<pl.size(); i++) {
					SelectParameter parm = null;
					Object obj = pl.get(i);
					logger.debug("printGuruEntry:set["+i+"]="+(Parameter)obj);
					if (((Parameter)obj).getType().equals("select") || ((Parameter)obj).getType().equals("checkbox")) {
						parm = (SelectParameter)obj;

						if (parm.getSelSource().equals("sql")) {
							java.util.ArrayList<Option> opts = dba.runSqlOptions(parm, parm.getQuery());
							if (opts == null) {
								logger.debug("printGentry: runSqlOptions returns null");
								return;
							}
							parm.setOptionList(opts);
						}
						else {

							// Static options are all cleared and then marked selected when their
							// value equals the request parameter of the parameter's name; only
							// that single value is compared.
							for (int o=0; o<parm.size(); o++) {
								Option opt = parm.getOption(o);
	        	        		opt.setSelected(false);
	        	        		String parmValue = karmadbi.getRequest().getParameter(parm.getName());
	        	        		if (parmValue != null && parmValue.length() > 0) {
	        	        			if (parmValue.equals(opt.getValue())) {
	        	        				opt.setSelected(true);
	        	        			}
	        	        		}
							}
						}
					}
				}
				logger.debug("printGEntry:THERE==");
				GuruHtml guruh = new GuruHtml();
				String env = karmadbi.getRequest().getParameter("env");
		    	logger.debug("printGEntry:calling-crFormHtml("+gurui+","+gurudir+","+env+")");
				// GuruHtml builds the form from the item, its directory, the chosen env and the
				// request; its text is printed unchanged.
				guruh.crFormHtml(gurui, gurudir, env, guruitem, karmadbi.getRequest());

				pr(guruh.getText());

		    	// When the item names a default output format, the script sets the default_output
		    	// select to it and, if no option has that value (selectedIndex -1), falls back to
		    	// the user's own default.
		    	String setDefaultOutput = "";
		        if (gurui.getDefaultOutput() != null && ! gurui.getDefaultOutput().equals("")) {
		        	setDefaultOutput =
		        		"parent.dbform.document.getElementById('default_output').value = '"+gurui.getDefaultOutput()+"';\n"+
		        		" if (parent.dbform.document.getElementById('default_output').selectedIndex == -1) {"+
		        		" parent.dbform.document.getElementById('default_output').value = '"+karmadbi.getUserInfo().getDefaultOutput()+"'};\n ";
		        }

		        // The script reaches the form through parent.dbform. It counts rows with id 'row'
		        // to size the frames: four or fewer keep 200, more give 50 per row. Example: 6
		        // rows give 300, so guruentry becomes 200px high and the frameset rows "300,*"; 3
		        // rows give 100px and "200,*". It then marks the tree link whose onclick text
		        // contains guruitem as nodeSel, opens the tree to it and scrolls it into view,
		        // before any auto-submit.
		        pr("<script type='text/javascript'> "+
		        	"parent.dbform.document.getElementById('guruitemlabel').innerHTML = '"+gurui.getLabel()+"';\n "+setDefaultOutput+
		        	"var pRows = 0; var trs = parent.dbform.document.getElementById('guruFormTableI').getElementsByTagName('tr'); "+
		        	"for (var r = 0; r < trs.length; r++) { if (trs[r].id == 'row') { pRows++; } } "+
		        	"var rows = '200'; if (pRows > 4) { rows = pRows * 50; } "+
		        	"var gre = parent.dbform.document.getElementById('guruentry');  gre.style.height=(rows-100)+'px';  "+
		        	"rows += ',*'; var fs = parent.document.getElementById('karmadbiframes');  fs.rows=rows; "+
		        	"var guruList = parent.dbform.document.getElementsByTagName('a'); "+
		        	"for (var s = 0; s < guruList.length; s++) {"+
		        	"   var e = guruList[s]; "+
		        	"   if (e.name != 'sguru0' && e.name.substr(0,5) == 'sguru') { "+
		        	"       if (e.onclick != 'undefined') { "+
		        	"         var oc = '' + e.onclick; "+
		        	"         if (oc.indexOf('"+guruitem+"') == -1) { "+
		        	"            e.className = 'node';"+
		        	"         } else { "+
		        	"            e.className = 'nodeSel';"+
		        	"            parent.dbform.guru.openTo(e.id.substr(3), true); "+
		        	"            parent.dbform.document.getElementById('gurutree').scrollTop = e.offsetTop - 50; "+
		        	"         } "+
		        	"       } "+
		        	"   } "+
		        	"} "+
		        	autoSubmit+
		        	"</script>");

			}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	/**
	 * Splits line on delim with no regex or trimming. Empty fields between delimiters and a
	 * leading empty field are kept, but an empty last field is dropped, because only a non-empty
	 * buffer is added at the end. Examples: "a|b" gives [a, b], "|a" gives [, a], "a||b" gives [a,
	 * , b], "a|" gives [a], and an empty line gives an empty list.
	 */
	public ArrayList<String> parseList(char delim, String line) {
		StringBuffer sb = new StringBuffer();
		ArrayList<String> al = new ArrayList<String>();
		for (int i=0; i<line.length(); i++) {
			char c = line.charAt(i);
			if (c == delim) {
				al.add(sb.toString());
				sb = new StringBuffer();
			}
			else {
				sb.append(Character.toString(c));
			}
		}
		if (sb.length() > 0) {  // grab any remaining data.
			al.add(sb.toString());
		}
		return al;
	}
	/**
	 * Prints the label of the item named by guruitem, looked up as in printGuruEntry but without
	 * the access check; an empty guruitem prints nothing.
	 */
	public void getGuruItemLabel() {
    	String guruitem = karmadbi.getRequest().getParameter("guruitem");
    	if (guruitem == null || guruitem.equals("")) {
    		logger.debug("getGuruItemLabel::NULL");
    	} else {
    		String guru = karmadbi.getRequest().getParameter("Connection0");
    		String gurudir = KarmaDBiFactory.getGuruLitem(guru).getMenuDir();
    		GuruItem gurui = KarmaDBiFactory.getGuruEntry(guruitem, gurudir);
    		pr(gurui.getLabel());
    	}
	}
	/**
	 * Writes JavaScript that builds a guruTree named guru: node 0 with parent -1 carries the
	 * guru's label, printGuruMenu adds the rest, and after document.write the tree opens at
	 * openToId. Resetting openToId first keeps a value from an earlier call on this instance from
	 * opening the wrong node; with no match it stays 0 and the root is opened.
	 */
	public void getGuruMenu() {
		String curGuru = karmadbi.getRequest().getParameter("Connection0");
		GuruListItem gurui = KarmaDBiFactory.getGuruLitem(curGuru);
		String gurufile = KarmaDBiProperties.getGuruDir(gurui.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);
		prln("var guru = new guruTree('guru');");
		prln("guru.add(0,-1,'"+guru.getLabel()+"');");
		Menu m = guru.getMenu();
		openToId = 0;
		printGuruMenu(m);
		prln("document.write(guru);");
		prln("guru.openTo("+openToId+", true);");
	}
	/**
	 * Emits one guru.add call per accessible node, children in sequence order with the same keying
	 * as getGuruMenuItem. Items pass id, parent id, label and file name; submenus pass 'menu' as
	 * the fourth argument. The root has no parent and adds nothing, since getGuruMenu already
	 * added node 0. The recursion below runs for every child whether or not this node was emitted.
	 */
	public void printGuruMenu(Menu m) {

		String guruitem = karmadbi.getRequest().getParameter("guruitem");

		if (m.getParent() != null) {  // top level menu won't have parent
			if (m instanceof MenuItem) {
				MenuItem mi = (MenuItem)m;
        		if (mi.userHasAccess(karmadbi.getUserInfo())) {
        			prln("guru.add("+mi.getId()+","+mi.getParent().getId()+",'"+mi.getLabel()+"','"+mi.getFileName()+"');");
        			// The last matching item in traversal order sets the node getGuruMenu opens.
        			if (guruitem != null && guruitem.length() > 0 && mi.getFileName().equals(guruitem)) {
        				openToId = mi.getId();
        			}
        		}
			} else {
        		if (m.userHasAccess(karmadbi.getUserInfo())) {
        			prln("guru.add("+m.getId()+","+m.getParent().getId()+",'"+m.getLabel()+"','"+"menu"+"');");
        		}
			}
		}

		java.util.List<String> ll = new java.util.LinkedList<String>();
		java.util.Hashtable<String,Menu> ht = new java.util.Hashtable<String,Menu>();
		for (int i=0; i<m.size(); i++) {
			String key = m.get(i).getSequence() + " " + i;
			ll.add(key);
			ht.put(key, m.get(i));
		}
		Collections.sort(ll, new ilistSorter());

		ListIterator<String> i = ll.listIterator();
		while (i.hasNext()) {
			String k = i.next();
			printGuruMenu(ht.get(k));
		}
	}

	/**
	 * Prints dropdown rows for the user's stored connections in title order, leaving out any title
	 * already open in one of the five slots, so a dropdown offers only connections not yet on a
	 * tab. Rows get ids cctd<cnum>_<n>, n counting printed rows from 0, a tooltip with the JDBC
	 * URL and profile or decrypted account, and a click that calls tab_submit for slot cnum.
	 */
	public void getUserConnList(String cstatus, String nstatus, int cnum, String conns[]) {
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(karmadbi.getUser(), true);
		if (cl == null) {
			return;
		}
		List<ConnectionInfo> cle = cl.getConnectionInfo();
		if (cle == null) {
			return;
		}
		List<String> ll = new LinkedList<String>();
		ListIterator<ConnectionInfo> i = cle.listIterator();
		while (i.hasNext()) {
			ConnectionInfo ci = i.next();
			ll.add(ci.getTitle());
		}
		Collections.sort(ll);
		int cnt = 0;
		ListIterator<String> i1 = ll.listIterator();
		while (i1.hasNext()) {
			String c = i1.next();
			String dbstr = "";
			ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), c);
            int idx = 0;
			// The title is checked against all five slots unless an earlier one matches, so conns
			// must have at least five entries, as action_tabs supplies.
			if (ci.getTitle().equals(conns[idx++]) ||
				ci.getTitle().equals(conns[idx++]) ||
				ci.getTitle().equals(conns[idx++]) ||
				ci.getTitle().equals(conns[idx++]) ||
				ci.getTitle().equals(conns[idx++])) {
				continue;
			}
			if (ci != null) {
				dbstr = "JDBC-URL="+ci.getUrl();
				if (ci.getCredOpt() != null && ci.getCredOpt().equalsIgnoreCase("Profile")) {
					dbstr += " Profile="+ci.getProfile();
				} else {
					dbstr += "  Account="+KarmaDBiTool.decrypt(ci.getAccount());
				}
			}
			pr("   <tr><td id=cctd"+cnum+"_"+cnt+" style='white-space: nowrap' onClick=\"tab_submit(event,this,'"+c+"','"+(cnum)+"'); return false;\" title='"+dbstr+"' onmouseover=\" this.className='"+nstatus+"'; \" onmouseout=\"this.className='"+cstatus+"'; \" class=\""+cstatus+"\">");
			prln(c+"</td></tr>");
			cnt++;
		}
	}
	/**
	 * Lists saved SQL only while the action parameter is exactly "sql"; fmtStr is passed through
	 * to listUserSql.
	 */
	public void get_user_sql(String fmtStr) {
		String action = karmadbi.getRequest().getParameter("action");
		if (action != null && action.equals("sql")) {
			listUserSql(fmtStr);
		}
	}

	/**
	 * Prints the current Connection parameter URL-encoded with the configured encoding, or the raw
	 * value if that encoding is unsupported.
	 */
	public void getEncConnection() {
		String cur_con = karmadbi.getRequest().getParameter("Connection");
		try {
			prln(URLEncoder.encode(cur_con,KarmaDBiProperties.getEncodingType()));
		} catch (UnsupportedEncodingException e) {
			prln(cur_con);
		}
	}

	/**
	 * Delegates to the browser helper's menu only when karmadbi has one attached.
	 */
	public void browserMenu() {
		if (karmadbi.browser != null) {
			karmadbi.browser.menu();
		}
	}
	/**
	 * Includes the driver-specific template drivers/<driver name>/<fName>.xtm for the current
	 * connection's driver type; when the connection or its driver is not found only a debug line
	 * is logged and nothing is printed.
	 */
	public void get_driver_file(String fName) {
		String cur_con = karmadbi.getRequest().getParameter("Connection");
        ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), cur_con);
        if (ci == null) {
            logger.debug("get_driver_file: Connection not found."+cur_con);
            return;
    	}
        DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
        if (di == null) {
            logger.debug("get_driver_file: Driver not found. "+ci.getType());
            return;
        }

        fsInclude("drivers/"+di.getName()+"/"+fName+".xtm");
	}
	/**
	 * Same as get_driver_file, except the driver is named directly by the Driver parameter instead
	 * of through a connection.
	 */
	public void get_driver_data_file(String fName) {
		String driver = karmadbi.getRequest().getParameter("Driver");
		if (driver == null) {
            logger.debug("get_driver_data_file: driver is null.");
            return;
		}
        DriverInfo di = KarmaDBiFactory.getDriverInfo(driver);
        if (di == null) {
            logger.debug("get_driver_data_file: Driver not found. "+driver);
            return;
        }

        fsInclude("drivers/"+di.getName()+"/"+fName+".xtm");
	}

	/**
	 * Prints the connection options with the current value taken from the request parameter named
	 * connNm.
	 */
	public void get_user_dbs(String connNm) {
		String curCon = karmadbi.getRequest().getParameter(connNm);
		getUserDbs(connNm, curCon, false);
	}

	/**
	 * Prints one option per stored connection sorted by title with String ordering. With edit true
	 * the current connection is left out; otherwise it is marked selected. A missing list prints a
	 * single placeholder option.
	 */
	public void getUserDbs(String connNm, String curCon, boolean edit) {
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(karmadbi.getUser());
		if (cl == null) {
			prln("<option>- No Connections -</option>");
			return;
		}
		List<ConnectionInfo> cle = cl.getConnectionInfo();
		if (cle == null) {
			prln("<option>- No Connections -</option>");
			return;
		}
		List<String> ll = new LinkedList<String>();
		ListIterator<ConnectionInfo> i = cle.listIterator();
		while (i.hasNext()) {
			ConnectionInfo ci = i.next();
			ll.add(ci.getTitle());
		}
		Collections.sort(ll);
		ListIterator<String> i1 = ll.listIterator();
		while (i1.hasNext()) {
			String c = i1.next();
			if (edit && curCon != null && c.equals(curCon)) {
				continue;
			}
			pr("<option ");
			if (curCon != null && c.equals(curCon)) {
				pr("selected");
			}
			prln(">"+c+"</option>");
		}
	}

	/**
	 * Prints profile options for a connection form. The preselected profile is the stored profile
	 * of the first connection whose title equals request parameter connNm, unless request
	 * parameter profNm is non-empty, in which case that value wins.
	 */
	public void get_user_pros_conn(String connNm, String profNm) {
		logger.debug("get_user_pros_conn:  connNm="+connNm+" profNm="+profNm);
		karmadbi.getRequest().getParameter("dbc_credopt");
		String profSel = karmadbi.getRequest().getParameter(profNm);
		String curProfile = "";

		String curCon = karmadbi.getRequest().getParameter(connNm);
		logger.debug("get_user_pros_conn:  connNm="+connNm+" curCon="+curCon);

		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(karmadbi.getUser());
		logger.debug("get_user_pros_conn:  cl="+cl);
		if (cl != null) {
			List<ConnectionInfo> cle = cl.getConnectionInfo();
			logger.debug("get_user_pros_conn:  cle="+cle);
			if (cle != null) {
				ListIterator<ConnectionInfo> i = cle.listIterator();
				while (i.hasNext()) {
					ConnectionInfo ci = i.next();
					logger.debug("get_user_pros_conn:  curCon="+curCon+" ci.title="+ci.getTitle()+" ci.credopt="+ci.getCredOpt());
					if (ci.getTitle().equals(curCon)) {
						curProfile = ci.getProfile();
						logger.debug("get_user_pros_conn:  found - curCon="+curCon+" ci.title="+ci.getTitle());
						break;
					}
				}
            }
		}
		logger.debug("get_user_pros_conn - end of loop:  curProfile="+curProfile+" profSel="+profSel);
		if (profSel != null && profSel.length() != 0) {
			curProfile = profSel;
		}
		logger.debug("get_user_pros_conn - before calling getUserPros:  curProfile="+curProfile+" profSel="+profSel);
		getUserPros(curProfile, curProfile, false);
	}

	/**
	 * sp decides how uproName is read: "p" means it names a request parameter holding the profile
	 * title, any other value means it is the title itself. prProfileSelector emits
	 * ${!get_user_pros(s,<profile>)}, the literal form.
	 */
	public void get_user_pros(String sp, String uproName) {
		String curUPro = "";
		if (sp.equals("p")) {
			curUPro = karmadbi.getRequest().getParameter(uproName);
		} else {
			curUPro = uproName;
		}
		logger.debug("get_user_pros2: curUPro:"+curUPro+"  uproName="+uproName);
		getUserPros(uproName, curUPro, false);
	}

	/**
	 * Prints the signed-in user's account/password profile options sorted by title, marking
	 * curUPro selected or, with edit true, leaving it out.
	 */
	public void getUserPros(String uproName, String curUPro, boolean edit) {
		logger.debug("get_user_pros3: curUPro:"+curUPro+"  uproName="+uproName);
		UserProfileList upl = KarmaDBiFactory.getUserProfileList(karmadbi.getUser());
		if (upl == null) {
			prln("<option>- NO Account/Password Profiles -</option>");
			return;
		}
		List<UserProfileInfo> uple = upl.getUserProfileInfo();
		if (uple == null) {
			prln("<option>- No Account/Password Profiles -</option>");
			return;
		}
		List<String> ll = new LinkedList<String>();
		ListIterator<UserProfileInfo> i = uple.listIterator();
		while (i.hasNext()) {
			UserProfileInfo upi = i.next();
			ll.add(upi.getTitle());
		}
		Collections.sort(ll);
		ListIterator<String> i1 = ll.listIterator();
		while (i1.hasNext()) {
			String up = i1.next();
			if (edit && curUPro != null && up.equals(curUPro)) {
				continue;
			}
			pr("<option ");
			if (curUPro != null && up.equals(curUPro)) {
				pr("selected");
			}
			prln(">"+up+"</option>");
		}
	}

	public void get_user_gurucs(String connNm) {
		String curCon = karmadbi.getRequest().getParameter(connNm);
		getUserGurucs(connNm, curCon, false);
	}

	/**
	 * Prints one option per guru profile entry of the user, named by the entry's guru and sorted;
	 * entries are not merged, so a guru named by several entries appears that many times.
	 * Selection and edit exclusion work as in getUserDbs.
	 */
	public void getUserGurucs(String connNm, String curCon, boolean edit) {
		GuruProfileList gurucl = KarmaDBiFactory.getUserGuruProfileList(karmadbi.getUser());
		if (gurucl == null) {
			prln("<option>- No Guru Connections -</option>");
			return;
		}
		List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();
		if (gurucle == null) {
			prln("<option>- No Guru Connections -</option>");
			return;
		}
		List<String> ll = new LinkedList<String>();
		ListIterator<GuruProfileInfo> i = gurucle.listIterator();
		while (i.hasNext()) {
			GuruProfileInfo guruci = i.next();
			ll.add(guruci.getGuru());
		}
		Collections.sort(ll);
		ListIterator<String> i1 = ll.listIterator();
		while (i1.hasNext()) {
			String c = i1.next();
			if (edit && curCon != null && c.equals(curCon)) {
				continue;
			}
			pr("<option ");
			if (curCon != null && c.equals(curCon)) {
				pr("selected");
			}
			prln(">"+c+"</option>");
		}
	}

	/**
	 * With no selector name the list runs in the mode that hides hidden drivers and selects by the
	 * edited connection's type.
	 */
	public void getDriverList() {
		getDriverList(null);
	}
	/**
	 * Copies the user named by the user parameter into the request parameters the user edit form
	 * reads; name and email get < and > escaped, permission flags are copied as they are. A
	 * missing or unknown user leaves the request unchanged.
	 */
	public void userSelLoadData() {

		String user = karmadbi.getRequest().getParameter("user");
		if (user == null) {
			return;
		}
		UserInfo ui = KarmaDBiFactory.getUserInfo(user);
		if (ui == null) {
			return;
		}
		karmadbi.getRequest().putParameter("name", ui.getName().replace("<", "&lt;").replace(">", "&gt;"));
		karmadbi.getRequest().putParameter("email", ui.getEmail().replace("<", "&lt;").replace(">", "&gt;"));
		karmadbi.getRequest().putParameter("groups", ui.getGroups());
		karmadbi.getRequest().putParameter("karmadbi_user", ui.getAllowConnection());
		karmadbi.getRequest().putParameter("guru_user", ui.getAllowGuru());
		karmadbi.getRequest().putParameter("guru_designer", ui.getAllowGuruDesigner());
		karmadbi.getRequest().putParameter("admin_access", ui.getAdmin());
		karmadbi.getRequest().putParameter("elapsedtime",ui.getDisplayElapsedRuntime());
	}

	/**
	 * Puts the user's elapsed-runtime flag into the elapsedtime parameter (empty when unset)
	 * before isChecked reads it back, so the order of the two steps matters.
	 */
	public void getDisplayElapsedTime() {
		UserInfo userInfo = null;

		userInfo = karmadbi.getUserInfo();
		logger.debug("getDisplayElapsedTime: userInfo="+userInfo+"=");
		String tmpDER = "";
		if (userInfo.getDisplayElapsedRuntime() != null) {
			tmpDER = userInfo.getDisplayElapsedRuntime();
		}
    	karmadbi.getRequest().putParameter("elapsedtime", tmpDER);
    	logger.debug("getDisplayElapsedTime: putParameter-elapsedtime="+tmpDER);

    	isChecked("elapsedtime");
	}
	/**
	 * Prints " checked " only when the named parameter is exactly "Yes"; "yes", null or anything
	 * else prints an empty string.
	 */
	public void isChecked(String field) {

		String data = karmadbi.getRequest().getParameter(field);
		String checked = "";
		if (data != null && data.equals("Yes")) {
			checked = " checked ";
		}
		logger.debug("isChecked: field="+field+" data="+data+" checked="+checked);

		pr(checked);
	}

	/**
	 * Prints the status drop-down for the user being edited; when user is missing or unknown a new
	 * UserInfo is passed, so the status shown is that object's default.
	 */
	public void userStatusDropDown() {
		AdminConsole ac = new AdminConsole(karmadbi);
		String user = karmadbi.getRequest().getParameter("user");

		UserInfo ui = new UserInfo();
		if (user != null) {
			UserInfo tmp = KarmaDBiFactory.getUserInfo(user);
			if (tmp != null) {
				ui = tmp;
			}
		}

		String[] user_status_opts =  { "Active", "Inactive", "Pending" };

		ac.dropDownList(ui, "status", ui.getStatus(), user_status_opts, "Pending");
	}

	/**
	 * Prints every user id with commas on both sides, in the list's own order: users ann and bob
	 * give ",ann,bob,". Nothing is printed when the list is missing.
	 */
	public void prtUserList() {
		UserList ul = KarmaDBiFactory.getUserList();
		if (ul == null) {
			return;
		}
		pr(",");
		List<UserInfo> ule = ul.getUserInfo();
		ListIterator<UserInfo> i = ule.listIterator();
		while (i.hasNext()) {

			UserInfo ui = i.next();
			pr(ui.getUser()+",");
		}
	}
	/**
	 * Prints one option per user sorted by id, marking selected the one whose id equals the user
	 * parameter; < and > are escaped in the value.
	 */
	public void userSelOptions() {

		String user = karmadbi.getRequest().getParameter("user");

		UserList ul = KarmaDBiFactory.getUserList();
		if (ul == null) {
			return;
		}

		List<UserInfo> ule = ul.getUserInfo();
		List<UserInfo> ll = new LinkedList<UserInfo>();
		ListIterator<UserInfo> i = ule.listIterator();
		while (i.hasNext()) {
			UserInfo ui = i.next();
			ll.add(ui);
		}
		Collections.sort(ll, new uiSorter());

		String sel = "";
		ListIterator<UserInfo> i1 = ll.listIterator();
		while (i1.hasNext()) {
			UserInfo ui = i1.next();
			sel = "";
			if (ui.getUser().equals(user)) {
				sel = "selected";
			}
			pr("<option "+sel+" value='"+ui.getUser().replaceAll("<", "&lt;").replaceAll(">", "&gt;")+"'>"+ui.getName()+" ("+ui.getUser()+")"+"</option>");
		}
	}
	/**
	 * The arguments are read swapped and then compared swapped again, which cancels out: the
	 * result is obj1's id compared to obj2's, i.e. ascending case-sensitive order.
	 */
	public class uiSorter implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			String user1 = ((UserInfo)obj2).getUser();
			String user2 = ((UserInfo)obj1).getUser();
			return user2.compareTo(user1);
		}
	}
	/**
	 * Prints one option per group in numeric id order and selects those whose id appears in the
	 * comma-separated groups parameter. Ids are compared as exact strings, so "2,5" selects groups
	 * 2 and 5, while "2, 5" with a space selects only 2.
	 */
	public void guruGroupsOptions() {
		String groups = karmadbi.getRequest().getParameter("groups");
		GroupList gl = KarmaDBiFactory.getGroupList();
		if (gl == null) {
			return;
		}
		List<GroupInfo> gle = gl.getGroupInfo();
		List<GroupInfo> ll = new LinkedList<GroupInfo>();
		ListIterator<GroupInfo> i = gle.listIterator();
		while (i.hasNext()) {
			GroupInfo gi = i.next();
			ll.add(gi);
		}
		Collections.sort(ll, new giSorter());
		String[] grpList = null;
		if (groups != null && ! groups.equals("")) {
			grpList = groups.split(",");
		}
		String sel = "";
		ListIterator<GroupInfo> i1 = ll.listIterator();
		while (i1.hasNext()) {
			GroupInfo gi = i1.next();
			sel = "";
			for (int g=0; grpList!=null && g<grpList.length; g++) {
				if (grpList[g].equals(gi.getId())) {
					sel = "selected";
				}
			}
			pr("<option "+sel+" value='"+gi.getId()+"'>"+gi.getName()+"</option>");
		}
	}
	/**
	 * Parses both ids as integers, so every group id must be a decimal number or the sort throws
	 * NumberFormatException. After the double swap the order is ascending by value: 2, 10, 11
	 * rather than the string order 10, 11, 2.
	 */
	public class giSorter implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			String group1 = ((GroupInfo)obj2).getId();
			int g1 = Integer.parseInt(group1);
			String group2 = ((GroupInfo)obj1).getId();
			int g2 = Integer.parseInt(group2);
			return (g2 - g1);
		}
	}
	/**
	 * Prints driver options in two modes. With selStr null, hidden drivers are skipped and the
	 * option matching the edited connection's type is selected, or srv_type when ConnectionE names
	 * no stored connection. With selStr set, all drivers are listed and the selection is
	 * edit_drivers, falling back to the parameter named by selStr. Names are compared after trim.
	 */
	public void getDriverList(String selStr) {
		String ConnectionE = karmadbi.getRequest().getParameter("ConnectionE");
		String edit_drivers = karmadbi.getRequest().getParameter("edit_drivers");
		if (selStr != null) {
			if (edit_drivers == null || edit_drivers.equals("")) {
				edit_drivers = karmadbi.getRequest().getParameter(selStr);
			}
		}
        ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), ConnectionE);

		DriverList dl = KarmaDBiFactory.getDriverList();
		if (dl == null) {
			prln("<option>- No Drivers -</option>");
			return;
		}
		List<DriverInfo> dle = dl.getDriverInfo();
		List<DriverInfo> ll = new LinkedList<DriverInfo>();
		ListIterator<DriverInfo> i = dle.listIterator();
		while (i.hasNext()) {
			DriverInfo di = i.next();
			if (selStr == null && di.getShowHide().equals("hide")) {
				continue;
			}
			ll.add(di);
		}
		Collections.sort(ll, new diSorter());
		ListIterator<DriverInfo> i1 = ll.listIterator();
		while (i1.hasNext()) {
			DriverInfo di = i1.next();
			pr("<option ");
			if (selStr != null) {
				if (edit_drivers != null) logger.debug("getDriverinfo:edit_drivers=="+edit_drivers);
				if (edit_drivers != null && di.getName().trim().equals(edit_drivers.trim())) {
					pr("selected");
				}
			} else {
				String selectedType = "";
				if (ci != null) {
					selectedType = ci.getType().trim();
				} else {
					selectedType = karmadbi.getRequest().getParameter("srv_type");
				}
				if (di.getName().trim().equals(selectedType)) {
					pr("selected");
				}
			}
			prln(">"+di.getName()+"</option>");
		}
	}
	/**
	 * Ascending case-sensitive order by driver name; the swapped reads cancel out as in uiSorter.
	 */
	public class diSorter implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			String title1 = ((DriverInfo)obj2).getName();
			String title2 = ((DriverInfo)obj1).getName();
			return title2.compareTo(title1);
		}
	}

	/**
	 * Prints an option per named saved statement with the SQL in the value, double quotes escaped
	 * as &quot; so the text stays inside the attribute. The list returned by getSqlStatement is
	 * sorted in place by name.
	 */
	public void get_my_sql() {

		SqlStatementList ssl = KarmaDBiFactory.getUserSqlStatementList(karmadbi.getUser());
		if (ssl == null) {
			return;
		}
		prln("");

		List<SqlStatement> ssle = ssl.getSqlStatement();

		Collections.sort(ssle, new MySqlSortByName());

		ListIterator<SqlStatement> i = ssle.listIterator();
		while (i.hasNext()) {
			SqlStatement ss = i.next();
			if ( ss.getName() == null || ss.getName().length() == 0) {
				continue;
			}
			pr("<option value=\""+ss.getSql().replaceAll("\"", "&quot;"));
			prln("\">"+ss.getName()+"</option>");
		}
	}

	public void getUserOutputPaging() {
		getUserOutputPaging(null);
	}
	/**
	 * fname chooses whose setting is shown: null or "i" mean the signed-in user, any other value
	 * names a request parameter holding a user id. Only with "i" does an output_paging request
	 * value override the stored one, and -1 (No Paging) is used when nothing is set. Example:
	 * stored 20, fname "i", request 5 selects 5; a stored value not in the list leaves no option
	 * selected.
	 */
	public void getUserOutputPaging(String fname) {

		String output_paging = "";
		String output_paging_sel = karmadbi.getRequest().getParameter("output_paging");

		UserInfo userInfo = null;
		if (fname == null || fname.equals("i")) {
			userInfo = karmadbi.getUserInfo();
		} else {
			String userSel = karmadbi.getRequest().getParameter(fname);
			if (userSel != null && userSel.length() > 0) {
				userInfo = karmadbi.getUserInfo(userSel);
			}
		}
		if (userInfo != null && userInfo.getOutputPaging() != null) {
			output_paging = userInfo.getOutputPaging();
		}

		if (fname != null && fname.equals("i") && output_paging_sel != null) {
			output_paging = output_paging_sel;
		}

		String DEF_PAGE = "-1";
		String[] pages = {DEF_PAGE, "1", "5", "10", "20", "50"};
		if (output_paging == null || output_paging.length() == 0) {
			output_paging = DEF_PAGE;
		}
		String sel = "";
		for (int i=0; i<pages.length; i++) {
			if (output_paging.equals(pages[i])) {
				sel = "selected";
			} else {
				sel = "";
			}
			prln("<option "+sel+" value='"+pages[i]+"'>"+
				(pages[i].equals("-1") ? "No Paging" : pages[i]+" / page"));
		}
	}

	/**
	 * Offers row limits with -1 shown as All; the selection comes only from the db_limit request
	 * value, defaulting to -1.
	 */
	public void getRowCount() {
		String limit = "";
		String limit_sel = karmadbi.getRequest().getParameter("db_limit");
		if (limit_sel != null) {
			limit = limit_sel;
		}
		String DEF_LIM = "-1";

		String[] limits = {DEF_LIM, "1", "5", "10", "20", "50", "100", "250", "500", "1000"};
		if (limit.length() == 0) {
			limit = DEF_LIM;
		}
		String sel = "";
		for (int i=0; i<limits.length; i++) {
			if (limit.equals(limits[i])) {
				sel = "selected";
			} else {
				sel = "";
			}
			String altStyle = "";
			prln("<option "+altStyle+sel+" value='"+limits[i]+"'>"+
				(limits[i].equals("-1") ? "All" : limits[i]));
		}
	}

	public void getSqlLimit() {
		getSqlLimit(null);
	}
	/**
	 * Same user choice as getUserOutputPaging except that only null means the signed-in user and
	 * no request value overrides; an empty stored limit falls back to 100.
	 */
	public void getSqlLimit(String fname) {

		UserInfo userInfo = null;
		if (fname == null) {
			logger.debug("getSqlLimit: fname=null");
			userInfo = karmadbi.getUserInfo();
			logger.debug("getSqlLimit: userInfo="+userInfo+"=");
		} else {
			logger.debug("getSqlLimit: fname != null ="+fname+"=");
			String userSel = karmadbi.getRequest().getParameter(fname);
			logger.debug("getSqlLimit: userSel="+userSel+"=");
			if (userSel != null && userSel.length() > 0) {
				userInfo = karmadbi.getUserInfo(userSel);
				logger.debug("getSqlLimit: userInfo="+userInfo+"=");
			}
		}
		String limit = "";
		if (userInfo != null) {
			limit = userInfo.getSqlLimit();
		}
		String DEF_LIM="100";
		String[] limits = {"10", "50", DEF_LIM, "500", "1000"};
		if (limit == null || limit.length() == 0) {
			limit = DEF_LIM;
		}
		String sel = "";
		for (int i=0; i<limits.length; i++) {
			if (limit.equals(limits[i])) {
				sel = "selected";
			} else {
				sel = "";
			}
			prln("<option "+sel+" value='"+limits[i]+"'>"+limits[i]);
		}
	}

	public void getUserOutputFormats() {
		getUserOutputFormats(null);
	}
	/**
	 * Preselects a default output format: "Html - Table" unless the chosen user has one, and with
	 * fname "i" a default_output request value overrides both. Hidden formats are not offered.
	 */
	public void getUserOutputFormats(String fname) {
		String default_output_sel = karmadbi.getRequest().getParameter("default_output");
		String default_output = "Html - Table";
		UserInfo userInfo = null;
		if (fname == null || fname.equals("i")) {
			userInfo = karmadbi.getUserInfo();
		} else {
			String userSel = karmadbi.getRequest().getParameter(fname);
			if (userSel != null && userSel.length() > 0) {
				userInfo = karmadbi.getUserInfo(userSel);
			}
		}
		if (userInfo != null && userInfo.getDefaultOutput() != null) {
			default_output = userInfo.getDefaultOutput();
		}

		if (fname != null && fname.equals("i") && default_output_sel != null) {
			default_output = default_output_sel;
		}

		getOutputFormats(default_output, false);
	}

	/**
	 * Preselects the OutputFormat parameter (empty when absent) and lists hidden formats too.
	 */
	public void getOutputFormats() {

		String default_output = karmadbi.getRequest().getParameter("OutputFormat");
		if (default_output == null || default_output.length() == 0) {
			default_output = "";
		}
		getOutputFormats(default_output, true);
	}
	/**
	 * Lists output format names sorted; with show_hidden false, formats whose show/hide value is
	 * "hide" are dropped. The option equal to default_output is selected, so default_output must
	 * not be null.
	 */
	public void getOutputFormats(String default_output, boolean show_hidden) {

		OutputFormatList ofl = KarmaDBiFactory.getOutputFormatList();
		if (ofl == null) {
			logger.error("Output format list is null!");
			return;
		}

		List<OutputFormat> ofle = ofl.getOutputFormat();
		List<String> ll = new LinkedList<String>();
		ListIterator<OutputFormat> i = ofle.listIterator();
		while (i.hasNext()) {
			OutputFormat of = i.next();
			if (! show_hidden && of.getShowHide().equals("hide")) {
				continue;
			}
			ll.add(of.getName());
		}
		Collections.sort(ll);

		String sel = "";
		ListIterator<String> i1 = ll.listIterator();
		while (i1.hasNext()) {
			String of = i1.next();
			if (default_output.equals(of)) {
				sel = "selected";
			} else {
				sel = "";
			}
			prln("<option value='"+of+"'"+sel+" >"+of+"</option>");
		}
	}

	/**
	 * Prints the profile assignment rows for the guru named by the request parameter whose name is
	 * aguru_conn_edit. The guru must use credential option Profile, be released, and be accessible
	 * to a user with at least one group; the search stops at the first entry with that name even
	 * when it fails these tests. Its definition is then read, and each environment becomes a row
	 * listing every connection key, what it maps to, and a profile selector prefilled from the
	 * user's existing assignment.
	 */
	public void getGuruEnvProf(String aguru_conn_edit) {
		String gName = karmadbi.getRequest().getParameter(aguru_conn_edit);
		logger.debug("getGuruEnvProf aguru_conn_edit="+aguru_conn_edit+" gName ="+gName);
		if (gName == null) {
			prln("<br><i>Please select Guru from - Guru Profile Assignment List</i><br><br>");
			return;
		}

		List<Environment> lle = new LinkedList<Environment>(); // gurue env labels
		List<String> gle2 = new LinkedList<String>(); // guruEnv map key -- connection ids
		List<String> ll = new LinkedList<String>();  // environment labels
		GuruListItem gli = null;
		for (int i=0; i < KarmaDBiFactory.getGuruList().size(); i++) {
			GuruListItem tmp = KarmaDBiFactory.getGuruList().get(i);
			if (tmp.getName().equals(gName)) {
				if (tmp.getCredopt() != null && tmp.getCredopt().equalsIgnoreCase("Profile") && tmp.getStatus().equals("released")) {
					UserInfo u = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
					if (u.getGroups() != null && u.getGroups().length() != 0 && tmp.userHasAccess(u)) {
		    			gli = tmp;
		    		}
				}
				// Found guru, get out whether selected or not
				break;
			}
		}
		if (gli == null) {
			prln("<br><i>Error; Invalid Guru ("+gName.replace("<", "&lt;").replace(">", "&gt;")+") - Must select guru from List</i>");
			return;
		}
		Guru guru = GuruReader.crGuru(KarmaDBiProperties.getGuruDir(gli.getMenuFile()));
		if (guru == null) {
			prln("<br><i>Error; Invalid Guru File ("+gName.replace("<", "&lt;").replace(">", "&gt;")+") - Must select guru from List</i>");
			return;
		}

		lle.clear();
		for (int i=0; i<guru.getEnvironmentList().size(); i++) {
			lle.add(guru.getEnvironmentList().get(i));
		}
    	GuruProfileList gurucl = KarmaDBiFactory.getUserGuruProfileList(karmadbi.getUser());
    	gurucl.getGuruProfileInfo();
		new GuruProfileEditor(karmadbi);
    	// idx numbers the selectors across all environments, so each env/conn pair gets unique
    	// fields gurup_env_N, gurup_conn_N and gurup_profile_N; the selector printed first uses
    	// -1, which prProfileSelector turns into ALL.
    	int idx = 0;

    	pr("<tr><td class=admin><b>Environment</b></td><td class=admin>"+
    		"<table cellspance=0 cellpadding=0><tr><td class=admin width='300px'><b>Connection Mapping -> Profile</b>"+
    		"<td class=admin align=right><i>Apply to all:</i>"
    	);
		prProfileSelector(-1, "all", "all", "");
		prln("</td></tr></table> </td></tr>");

		ListIterator<Environment> i = lle.listIterator();
        while (i.hasNext()) {
        	Environment tmpe = i.next();
        	pr("<tr><td class=admin>"+tmpe.getLabel()+"</td>");
    		pr("    <td class=admin>");
    			prln("<table class=admin border=1 cellspacing=2 cellpadding=2 >");
    			Enumeration<String> ee = tmpe.getKeys();
    			while (ee.hasMoreElements()) {
    				String s = ee.nextElement();
    				logger.debug("call-prProfileSelector gName="+gName+" s="+s+" tmpe.getLabel()="+tmpe.getLabel()+" karmadbi.getUser="+karmadbi.getUser());
    				// Looks up the user's saved profile for this guru, environment label and
    				// connection key; none found leaves the selector on its placeholder.
    				GuruProfileInfo gpi = GuruProfileEditor.findGuruProfileByGuruEnvConn(gName, tmpe.getLabel(), s, karmadbi.getUser());
    				logger.debug("call-prProfileSelector gpi="+gpi);
    				String profile = "";
    				if (gpi != null) {
    					profile = gpi.getProfile();
    				}
    				logger.debug("call-prProfileSelector profile="+profile);
    				pr("<tr><td class=admin width='300px'>"+s.replace("<", "&lt;").replace(">", "&gt;")+" => "+tmpe.getConnectionMap(s)+"</td><td class=admin align=right>");
    				prProfileSelector(idx++, tmpe.getLabel(), s, profile);
    				pr("</td>");
    			}
    			prln("</tr>");
    			prln("</table>");
    		pr("    </td>");
        	prln("</tr>");
        }
	}

    /**
     * Prints two hidden fields and a select for one env/conn pair. The options are not written
     * here: the output holds the directive ${!get_user_pros(s,<profile>)}, which passes the
     * profile as a literal title when expanded. An empty profile becomes "-" so the directive
     * never carries an empty second argument. idx -1 yields the ALL selector, whose change runs
     * applyProfileAll.
     */
    public void prProfileSelector(int idx, String env, String conn, String profile) {
    	String NOPROFILEMSG = "- Select Account/Password Profile -";
    	logger.debug("prProfileSelector idx="+idx+" env="+env+" conn="+conn+" profile="+profile);

    	if (profile == null || profile.length() == 0) {
    		profile = "-";
    	}
    	String onChange = "";
    	String idxStr = ""+idx;
    	if (idx == -1) {
    		idxStr = "ALL";
    		onChange = " onChange=\"applyProfileAll();\"";
    	}
        pr("<input type=hidden name='gurup_env_"+idxStr+"' value='"+env+"'>");
        pr("<input type=hidden name='gurup_conn_"+idxStr+"' value='"+conn+"'>");
    	pr("<select size=1 name=gurup_profile_"+idxStr+onChange+">");
    	pr("        <option value=''>"+NOPROFILEMSG+"</option>");
    	pr("\t\t${!get_user_pros(s,"+profile+")}");
        pr("</select>");

    }
	/**
	 * Prints environment options for the guru in Connection0, headed by a -Environment- option
	 * that is always printed; with no guru only that option appears. An environment is offered
	 * only if each of its non-blank connection keys maps to a connection that
	 * findConnectionByNameInGURU finds; one unresolved key hides it. An option is selected when
	 * its label equals env, or when env is missing or empty and the environment is marked default
	 * "yes".
	 */
	public void getEnvList() {
		prln("<option selected value='-Environment-'>-Environment-");
    	String curGURU = karmadbi.getRequest().getParameter("Connection0");
		if (curGURU == null || curGURU.equals("")) {
			return;
		}
		GuruListItem gurui = KarmaDBiFactory.getGuruLitem(curGURU);
		String gurufile = KarmaDBiProperties.getGuruDir(gurui.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);

		String env = "";
		String env_sel = karmadbi.getRequest().getParameter("env");
		if (env_sel != null) {
			env = env_sel;
		}
		logger.debug("getEnvList env/env_sel="+env+"/"+env_sel);

		String DEF_ENV = "-Environment-";
		if (env == null || env.length() == 0) {
			env = DEF_ENV;
		}

		String sel = "";
		EnvironmentList guruel = guru.getEnvironmentList();
		for (int i=0; i<guruel.size(); i++) {
			boolean skipEnv = false;
			Enumeration<String> e = guruel.get(i).getKeys();
			while (e.hasMoreElements()) {
				String id = e.nextElement();
				// Blank keys are ignored rather than counted as unresolved.
				if (id == null || id.trim().length() == 0) {
					continue;
				}
				String conn = guruel.get(i).getConnectionMap(id);
				logger.debug("env-id="+id+" connmap="+conn);
				ConnectionInfo ci = KarmaDBiFactory.findConnectionByNameInGURU(conn, guru);
				logger.debug("ci="+ci);
				if (ci == null) {
					logger.debug("skip1 -- ci="+ci);
					skipEnv = true;
					break;
				}
				logger.debug("gurui="+gurui);
			}
			if (skipEnv) {
				continue;
			}

			if (env.equals(guruel.get(i).getLabel()) || (env.equals(DEF_ENV) && guruel.get(i).getDefault().equals("yes"))) {
				sel = "selected";
			} else {
				sel = "";
			}
			prln("<option "+sel+" value='"+guruel.get(i).getLabel()+"'>"+(guruel.get(i).getLabel().equals("-1") ? "All" : guruel.get(i).getLabel()));
		}
	}

	/**
	 * Fixed environment list; the env parameter picks the selected entry, defaulting to
	 * -Environment-.
	 */
	public void getEnvListStatic() {
		String env = "";
		String env_sel = karmadbi.getRequest().getParameter("env");
		if (env_sel != null) {
			env = env_sel;
		}
		String DEF_ENV = "-Environment-";
		String[] envs = { DEF_ENV, "Production", "QA", "Dev"};
		if (env.length() == 0) {
			env = DEF_ENV;
		}
		String sel = "";
		for (int i=0; i<envs.length; i++) {
			if (env.equals(envs[i])) {
				sel = "selected";
			} else {
				sel = "";
			}
			prln("<option "+sel+" value='"+envs[i]+"'>"+(envs[i].equals("-1") ? "All" : envs[i]));
		}
	}

	/**
	 * Prints " checked " on the show or hide radio button (sh) that matches the driver being
	 * edited, named by edit_drivers or else Driver. With no driver named, "show" is checked. A
	 * driver with an empty show/hide value, or a name not in the list, counts as shown: sh "show"
	 * then prints checked and "hide" prints nothing.
	 */
	public void driversChecked(String sh) {
		DriverList dil = KarmaDBiFactory.getDriverList();
		if (dil == null) {
			logger.error("db driver list is null!");
			return;
		}

		String editDrivers = karmadbi.getRequest().getParameter("edit_drivers");
		if (editDrivers == null || editDrivers.equals("")) {
			editDrivers = karmadbi.getRequest().getParameter("Driver");
		}
		if (editDrivers == null) {
			logger.debug("editDrivers is null!");
			if (sh.equals("show")) {
				pr(" checked ");
			}
			return;
		}
		String shValue = "";
		List<DriverInfo> dile = dil.getDriverInfo();
		ListIterator<DriverInfo> i = dile.listIterator();
		while (i.hasNext()) {
			DriverInfo di = i.next();
			if (editDrivers.equals(di.getName())) {
				shValue = di.getShowHide();
				break;
			}
		}
		logger.debug("driversChecked:shValue::"+shValue);
		if (shValue.equals(sh) || (sh.equals("show") && shValue.equals(""))) {
			pr(" checked ");
		}
	}
	/**
	 * Same rule as driversChecked for output formats, named by edit_outform or else OutputFormat.
	 */
	public void outformChecked(String sh) {
		OutputFormatList ofl = KarmaDBiFactory.getOutputFormatList();
		if (ofl == null) {
			logger.error("Output format list is null!");
			return;
		}
		String editOutform = karmadbi.getRequest().getParameter("edit_outform");
		if (editOutform == null || editOutform.equals("")) {
			editOutform = karmadbi.getRequest().getParameter("OutputFormat");
		}
		if (editOutform == null) {
			logger.error("editOutform is null!");
			if (sh.equals("show")) {
				pr(" checked ");
			}
			return;
		}
		String shValue = "";
		List<OutputFormat> ofle = ofl.getOutputFormat();
		ListIterator<OutputFormat> i = ofle.listIterator();
		while (i.hasNext()) {
			OutputFormat of = i.next();
			if (editOutform.equals(of.getName())) {
				shValue = of.getShowHide();
				break;
			}
		}
		if (shValue.equals(sh) || (sh.equals("show") && shValue.equals(""))) {
			pr(" checked ");
		}
	}

	/**
	 * Emits JavaScript that sets the Connection and Connection0 form fields to LoginGuru for
	 * karmadbiuser logins, matching what do_action pins on the server side.
	 */
	public void guruTabSubmit() {
		String loginType = KarmaDBiProperties.getProperty("LoginType");
		if (loginType != null && loginType.equalsIgnoreCase("karmadbiuser")) {
			String LoginGuru = KarmaDBiProperties.getProperty("LoginGuru");
			if (LoginGuru != null && (! LoginGuru.equals(""))) {
				prln("document.db_info.Connection.value = '"+LoginGuru+"'");
				prln("document.db_info.Connection0.value = '"+LoginGuru+"'");
			}
		}

	}

	/**
	 * These getters print fields of the signed-in user, each looking the user up again through
	 * KarmaDBiFactory; getUserGuruPac and getUserAllowGuru print the same flag.
	 */
	public void getUserId() {
		pr(karmadbi.getUser());
	}
	public void getUserName() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getName());
	}
	public void getUserEmail() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getEmail());
	}
	public void getUserPasswd() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getPasswd());
	}
	public void getUserSuperUser() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getAdmin());
	}
	public void getUserIsActive() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getStatus());
	}
	public void getUserAllowConnection() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getAllowConnection());
	}
	public void getUserGuruPac() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getAllowGuru());
	}
	public void getUserAllowGuru() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getAllowGuru());
	}
	public void getUserAllowGuruDesigner() {
		pr(KarmaDBiFactory.getUserInfo(karmadbi.getUser()).getAllowGuruDesigner());
	}

	/**
	 * Fills the dbc_* parameters the connection form shows. Normally they come from the stored
	 * connection named by ConnectionE, or Connection when ConnectionE is empty, with account and
	 * password decrypted. On the admin connection actions listed below the just-submitted form
	 * fields are echoed back instead, so a redisplayed form shows what was typed rather than the
	 * stored record.
	 */
	public void loadDataForPageConn() {

		ConnectionInfo ci = null;
		String ConnectionE = karmadbi.getRequest().getParameter("ConnectionE");
		String Connection = karmadbi.getRequest().getParameter("Connection");
		if (ConnectionE == null || ConnectionE.length() == 0) {
			ConnectionE = Connection;
		}
		boolean readFromSource = true;

		// admin action: connection edits are shown from the submitted form
		if (karmadbi.getIAction() == KarmaDBiConstants.ACTION_ADMIN) {
			String admAction = karmadbi.getRequest().getParameter("adm_action");
			Decode dec = KarmaDBiConstants.getDecode(admAction);
			switch (dec.getValue()) {
				case KarmaDBiConstants.ADMIN_CONNS_EDIT:
				case KarmaDBiConstants.ADMIN_CONNS_TEST:
				case KarmaDBiConstants.ADMIN_CONNS_ADD:
				case KarmaDBiConstants.ADMIN_CONNS_UPD:
				case KarmaDBiConstants.ADMIN_CONNS_DEL:
				case KarmaDBiConstants.ADMIN_CONNS_VIEW:
					readFromSource = false;
					break;
				default:
					break;
			}
		}

		if (readFromSource) {
			if (ConnectionE != null && ConnectionE.length() != 0) {
		        ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), ConnectionE);
			}
			if (ci != null) {
				karmadbi.getRequest().putParameter("dbc_title", ci.getTitle());
				karmadbi.getRequest().putParameter("dbc_type", ci.getType());
				karmadbi.getRequest().putParameter("dbc_url", ci.getUrl());
				karmadbi.getRequest().putParameter("dbc_user", KarmaDBiTool.decrypt(ci.getAccount()));
				karmadbi.getRequest().putParameter("dbc_pwd", KarmaDBiTool.decrypt(ci.getPassword()));
				karmadbi.getRequest().putParameter("dbc_credopt", ci.getCredOpt());
				// credopt and profile are set alongside dbc_credopt and dbc_profile, so both name
				// sets carry the same value.
				karmadbi.getRequest().putParameter("credopt", ci.getCredOpt());
				karmadbi.getRequest().putParameter("dbc_profile", ci.getProfile());
				karmadbi.getRequest().putParameter("profile", ci.getProfile());
				// Extra attributes become numbered pairs from dbc_var1, skipping blank names and
				// query_delimiter. Example: attributes schema, query_delimiter and timeout give
				// dbc_var1=schema and dbc_var2=timeout, in the order the keys enumerate.
				int i=0;
				Enumeration<String> e = ci.getAttributeKeys();
				while (e.hasMoreElements()) {
					String name = e.nextElement();
					if (name == null || name.trim().length() == 0 || name.equals("query_delimiter")) {
						continue;
					}
					i++;
					String value = ci.getAttribute(name);
					karmadbi.getRequest().putParameter("dbc_var"+i+"_name", name);
					karmadbi.getRequest().putParameter("dbc_var"+i+"_value", value);
				}
			}
		} else {
			// The form path copies exactly five pairs, var1 to var5, and also sets dbuser.
			karmadbi.getRequest().putParameter("dbc_title", getRequest().getParameter("title"));
			karmadbi.getRequest().putParameter("dbc_type", getRequest().getParameter("srv_type"));
			karmadbi.getRequest().putParameter("dbc_url", getRequest().getParameter("url"));
			karmadbi.getRequest().putParameter("dbc_user", getRequest().getParameter("dbuser"));
			karmadbi.getRequest().putParameter("dbuser", getRequest().getParameter("dbuser"));
			karmadbi.getRequest().putParameter("dbc_pwd", getRequest().getParameter("passwd"));
			karmadbi.getRequest().putParameter("dbc_credopt", getRequest().getParameter("credopt"));
			karmadbi.getRequest().putParameter("credopt", getRequest().getParameter("credopt"));
			karmadbi.getRequest().putParameter("dbc_profile", getRequest().getParameter("profile"));
			karmadbi.getRequest().putParameter("profile", getRequest().getParameter("profile"));
			karmadbi.getRequest().putParameter("dbc_var1_name", getRequest().getParameter("var1_name"));
			karmadbi.getRequest().putParameter("dbc_var1_value", getRequest().getParameter("var1_value"));
			karmadbi.getRequest().putParameter("dbc_var2_name", getRequest().getParameter("var2_name"));
			karmadbi.getRequest().putParameter("dbc_var2_value", getRequest().getParameter("var2_value"));
			karmadbi.getRequest().putParameter("dbc_var3_name", getRequest().getParameter("var3_name"));
			karmadbi.getRequest().putParameter("dbc_var3_value", getRequest().getParameter("var3_value"));
			karmadbi.getRequest().putParameter("dbc_var4_name", getRequest().getParameter("var4_name"));
			karmadbi.getRequest().putParameter("dbc_var4_value", getRequest().getParameter("var4_value"));
			karmadbi.getRequest().putParameter("dbc_var5_name", getRequest().getParameter("var5_name"));
			karmadbi.getRequest().putParameter("dbc_var5_value", getRequest().getParameter("var5_value"));
		}
	}

	/**
	 * Checks the Profile credential radio button when dbc_credopt is Profile in any case;
	 * getConnectionCreditialOptionStatic checks its button in every other case, including null, so
	 * exactly one of the two is checked.
	 */
	public void getConnectionCreditialOptionProfile() {

		String data = karmadbi.getRequest().getParameter("dbc_credopt");
		String checked = "";
		if (data != null && data.equalsIgnoreCase("Profile")) {
			checked = " checked ";
		}
		logger.debug("getConnectionCreditialOptionProfile: field="+"dbc_credopt"+" data="+data+" checked="+checked);

		pr(checked);
	}
	public void getConnectionCreditialOptionStatic() {

		String data = karmadbi.getRequest().getParameter("dbc_credopt");
		String checked = "";
		if (data == null || ! data.equalsIgnoreCase("Profile")) {
			checked = " checked ";
		}
		logger.debug("getConnectionCreditialOptionStatic: field="+"dbc_credopt"+" data="+data+" checked="+checked);

		pr(checked);
	}

	/**
	 * Same two-source scheme as loadDataForPageConn for account/password profiles: the stored
	 * profile named by upro_e, or upro when that is empty, with account and password decrypted, or
	 * the submitted title, dbuser and passwd on the admin profile actions below.
	 */
	public void loadDataForPageUpro() {
		UserProfileInfo upi = null;

		String upro_e = karmadbi.getRequest().getParameter("upro_e");
		String upro = karmadbi.getRequest().getParameter("upro");
		if (upro_e == null || upro_e.length() == 0) {
			upro_e = upro;
		}
		boolean readFromSource = true;

		if (karmadbi.getIAction() == KarmaDBiConstants.ACTION_ADMIN) {
			String admAction = karmadbi.getRequest().getParameter("adm_action");
			Decode dec = KarmaDBiConstants.getDecode(admAction);
			switch (dec.getValue()) {
				case KarmaDBiConstants.ADMIN_UPROS_EDIT:
				case KarmaDBiConstants.ADMIN_UPROS_ADD:
				case KarmaDBiConstants.ADMIN_UPROS_UPD:
				case KarmaDBiConstants.ADMIN_UPROS_DEL:
				case KarmaDBiConstants.ADMIN_UPROS_VIEW:
					readFromSource = false;
					break;
				default:
					break;
			}
		}

		if (readFromSource) {
			if (upro_e != null && upro_e.length() != 0) {
		        upi = KarmaDBiFactory.getUserProfileInfo(karmadbi.getUser(), upro_e);
			}
			if (upi != null) {
				karmadbi.getRequest().putParameter("up_title", upi.getTitle());
				karmadbi.getRequest().putParameter("up_user", KarmaDBiTool.decrypt(upi.getAccount()));
				karmadbi.getRequest().putParameter("up_pwd", KarmaDBiTool.decrypt(upi.getPassword()));
			}
		} else {
			karmadbi.getRequest().putParameter("up_title", getRequest().getParameter("title"));
			karmadbi.getRequest().putParameter("up_user", getRequest().getParameter("dbuser"));
			karmadbi.getRequest().putParameter("up_pwd", getRequest().getParameter("passwd"));
		}
	}

	/**
	 * Same scheme for output formats, keyed by OutputFormat or else edit_outform; both sources
	 * escape < and > in the name and class name before putting them back for display.
	 */
	public void loadDataForPageOutform() {

		OutputFormat thisOF = null;
		String of = karmadbi.getRequest().getParameter("OutputFormat");
		String edit_outform = karmadbi.getRequest().getParameter("edit_outform");
		if (of == null || of.length() == 0) {
			of = edit_outform;
		}

		boolean readFromSource = true;

		if (karmadbi.getIAction() == KarmaDBiConstants.ACTION_ADMIN) {
			String admAction = karmadbi.getRequest().getParameter("adm_action");
			Decode dec = KarmaDBiConstants.getDecode(admAction);
			switch (dec.getValue()) {
				case KarmaDBiConstants.ADMIN_OUTFORM_EDIT:
				case KarmaDBiConstants.ADMIN_OUTFORM_TEST:
				case KarmaDBiConstants.ADMIN_OUTFORM_ADD:
				case KarmaDBiConstants.ADMIN_OUTFORM_UPD:
				case KarmaDBiConstants.ADMIN_OUTFORM_DEL:
				case KarmaDBiConstants.ADMIN_OUTFORM_VIEW:
					readFromSource = false;
					break;
				default:
					break;
			}
		}

		if (readFromSource) {
			if (of != null && of.length() != 0) {
				thisOF = KarmaDBiFactory.getOutputFormat(of);
			}
			if (thisOF != null) {
				karmadbi.getRequest().putParameter("outform_title", thisOF.getName().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("outform_classname", thisOF.getClassName().replace("<","&lt;").replace(">", "&gt;"));
			}
		} else {
			karmadbi.getRequest().putParameter("outform_title", getRequest().getParameter("outform_title").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("outform_classname", getRequest().getParameter("outform_classname").replace("<","&lt;").replace(">", "&gt;"));
		}
	}

	/**
	 * Same scheme for drivers, keyed by Driver or else edit_drivers, escaping < and > in every
	 * copied field.
	 */
	public void loadDataForPageDriver() {

		DriverInfo thisDI = null;
		String d = karmadbi.getRequest().getParameter("Driver");
		String edit_drivers = karmadbi.getRequest().getParameter("edit_drivers");
		if (d == null || d.length() == 0) {
			d = edit_drivers;
		}

		boolean readFromSource = true;

		if (karmadbi.getIAction() == KarmaDBiConstants.ACTION_ADMIN) {
			String admAction = karmadbi.getRequest().getParameter("adm_action");
			Decode dec = KarmaDBiConstants.getDecode(admAction);
			switch (dec.getValue()) {
				case KarmaDBiConstants.ADMIN_DRIVERS_EDIT:
				case KarmaDBiConstants.ADMIN_DRIVERS_TEST:
				case KarmaDBiConstants.ADMIN_DRIVERS_ADD:
				case KarmaDBiConstants.ADMIN_DRIVERS_UPD:
				case KarmaDBiConstants.ADMIN_DRIVERS_DEL:
				case KarmaDBiConstants.ADMIN_DRIVERS_VIEW:
					readFromSource = false;
					break;
				default:
					break;
			}
		}

		// Hardcode to all driver at this time.
		karmadbi.getRequest().putParameter("default_datein", "MM/dd/yyyy");
		// The default date patterns are set before the branch, so the form gets them on every
		// path.
		karmadbi.getRequest().putParameter("default_date", "yyyy-MM-dd");
		karmadbi.getRequest().putParameter("default_dt", "yyyy-MM-dd-HH.mm.ss.SSSSSS");

		if (readFromSource) {
			if (d != null && d.length() != 0) {
				thisDI = KarmaDBiFactory.getDriverInfo(d);
			}
			if (thisDI != null) {
				karmadbi.getRequest().putParameter("drivers_name", thisDI.getName().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("drivers_driver", thisDI.getDriver().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("drivers_meta", thisDI.getMetaDataDriver().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("drivers_datein", thisDI.getDateIn().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("drivers_date", thisDI.getDate().replace("<","&lt;").replace(">", "&gt;"));
				karmadbi.getRequest().putParameter("drivers_dt", thisDI.getDateTime().replace("<","&lt;").replace(">", "&gt;"));
			}
		} else {
			karmadbi.getRequest().putParameter("drivers_name", getRequest().getParameter("drivers_name").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("drivers_driver", getRequest().getParameter("drivers_driver").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("drivers_meta", getRequest().getParameter("drivers_meta").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("drivers_datein", getRequest().getParameter("drivers_datein").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("drivers_date", getRequest().getParameter("drivers_date").replace("<","&lt;").replace(">", "&gt;"));
			karmadbi.getRequest().putParameter("drivers_dt", getRequest().getParameter("drivers_dt").replace("<","&lt;").replace(">", "&gt;"));
		}
	}

	/**
	 * Prints a table select for the current connection, read through the driver's metadata reader
	 * with the configured maximum query time. The current table comes from the selectFieldName
	 * parameter or else db_data; with none, "-- Select Table --" is selected. Names are sorted
	 * with String ordering. Failures are only logged, which can leave the select partly printed.
	 */
	public void tablesForFilterSelect(String selectFieldName) {
		String db_data = karmadbi.getRequest().getParameter("db_data");
		String connection = karmadbi.getRequest().getParameter("Connection");
		String currentTable = karmadbi.getRequest().getParameter(selectFieldName);
		String selected = "";
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
		if (currentTable == null || currentTable.length() == 0) {
			currentTable = db_data;
		}
		NDB ndb = new NDB(karmadbi);
        ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		DBMetaData meta = null;
		try {
			meta = ndb.getDBMetaData(ci, di);
			if (meta == null) {
				prln("Can not find suitable DBMetaData Driver");
				return;
			}
			List<Table> tables = null;
			tables = meta.getTables(new TableTag(), null, karmadbi);
				if (currentTable == null || currentTable.length() == 0) {
					selected = " selected ";
				}
				prln("<option value=sel "+selected+">-- Select Table --</option>");
				java.util.List<String> ll = new java.util.LinkedList<String>();
				ListIterator<Table> i = tables.listIterator();
				while (i.hasNext()) {
					Table t = i.next();
					ll.add(t.getTableName());
				}
				Collections.sort(ll);
				ListIterator<String> i1 = ll.listIterator();
				while (i1.hasNext()) {
					String c = i1.next();
					if (currentTable != null && c.equals(currentTable)) {
						selected = " selected ";
					} else {
						selected = "";
					}
					prln("<option "+selected+">"+c+"</option>");
				}
		} catch  (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Builds a filter form for the selected table: one row per column with fields f_<column>_inc
	 * (include checkbox), _typ, _opr (operator) and _txt (value), wired to the page's sqlChange,
	 * createSql, saveAndClose and noSaveAndClose scripts. Prints nothing when no table is
	 * selected.
	 */
	public void tablesFilterForm(String selectFieldName) {
		String connection = karmadbi.getRequest().getParameter("Connection");
		String currentTable = karmadbi.getRequest().getParameter(selectFieldName);
		if (currentTable == null || currentTable.length() == 0) {
			return;
		}
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
		NDB ndb = new NDB(karmadbi);
        ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());  // run sql timeout
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		DBMetaData meta = null;
		try {
			meta = ndb.getDBMetaData(ci, di);
			if (meta == null) {
				prln("Can not find suitable DBMetaData Driver");
				return;
			}
			List<Column> columns = null;
			columns = meta.getColumns(new TableTag(currentTable), null, karmadbi);
			prln("<form>");
			prln("<table border=1 cellspadding=3 cellspacing=3>");
			pr("<tr><td><b>Include</b>");
			prln("<td><b>Field</b></td>");
			prln("<td><b>Operator</b></td>");
			prln("<td><b>Filter Value</b></td></tr>");
			pr("<tr><td>Select All<br><input type=checkbox name=selAll onClick='selectAll(); return true;'></td>");
			pr("<td colspan=3>&nbsp;</td></tr>");
			ListIterator<Column> j = columns.listIterator();
			while (j.hasNext()) {
				Column c = j.next();
				prln("<tr><td><input name='f_"+c.getName()+"_inc' type=checkbox onClick='sqlChange(); return true;'></td>");
				pr("<input type=hidden name='f_"+c.getName()+"_typ' value='");
				// _typ is S for character, CLOB, date and time columns and N for every other JDBC
				// type, e.g. INTEGER or DECIMAL gives N.
				switch (c.getDataType()) {
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
				case java.sql.Types.CLOB:
					pr("S");
					break;
				default:
					pr("N");
					break;
				}
				prln("'>");
				prln("<td>"+c.getName()+"</td>");
				prln("<td align=center>");
				prln("<select name='f_"+c.getName()+"_opr' onChange='sqlChange(); return true;'>");
				prln("<option value=' '> ");
				prln("<option value='='>=");
				prln("<option value='!='>!=");
				prln("<option value='<>'>&lt;&gt;");
				prln("<option value='<'>&lt;");
				prln("<option value='<='>&le;");
				prln("<option value='>'>&gt;");
				prln("<option value='>='>&ge;");
				prln("<option value='!='>&ne;");
				prln("<option value='is null'>is null");
				prln("<option value='is not null'>is not null");
				prln("<option value='like'>like");
				prln("<option value='in'>in");
				prln("</td>");
				prln("<td><input size=25 name='f_"+c.getName()+"_txt' onBlur='sqlChange(); return true;'></td></tr>");
			}
			prln("</table>");
			prln("<a href=# onClick='createSql();return false;'  onmouseover=\"window.status=''; return true;\" >Create SQL</a><br>");
			prln("<a href=# onClick='saveAndClose();return false;' onmouseover=\"window.status=''; return true;\">Save and Close</a><br>");
			prln("<a href=# onClick='noSaveAndClose();return false;' onmouseover=\"window.status=''; return true;\">Cancel</a><br>");
			// The key handler replaces every character outside 0x00-0x7F with a space, keeping the
			// SQL text ASCII.
			prln("<textarea name=sql rows=20 cols=50 onkeyup=\"this.value = this.value.replace(/[^\\x00-\\x7F]/g, ' ');\"> </textarea>");
			prln("</form>");
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Prints the user's saved statements in format fmtStr, a decimal number: 1 gives
	 * comma-separated quoted strings of lock flag and SQL URL-encoded together, 2 the same without
	 * the flag, 3 HTML through display_sql. db_action filters and caps the list: LISTSQLLHO keeps
	 * only locked statements, LISTSQLNSQ only named ones, and LISTSQL10, LISTSQL100 and LISTSQL500
	 * stop after that many printed entries.
	 */
	public void listUserSql(String fmtStr) {

		int fmt = Integer.parseInt(fmtStr);

		SqlStatementList ssl = KarmaDBiFactory.getUserSqlStatementList(karmadbi.getUser());
		if (ssl == null) {
			prln("No Sql Statements");
			return;
		}

		String dbaction = karmadbi.getRequest().getParameter("db_action");
		if (dbaction == null) {
			dbaction = "";
		}
		prln("");

		List<SqlStatement> ssle = ssl.getSqlStatement();
		String sql = null;
		int cnt = 0;
		try {
			ListIterator<SqlStatement> i = ssle.listIterator();
			while (i.hasNext()) {
				SqlStatement ss = i.next();
				if (dbaction.equals("LISTSQLLHO") && ! ss.getLocked()) {  // List Sql Saved and Locked
					continue;
				}
				if (dbaction.equals("LISTSQLNSQ") && (ss.getName() == null || ss.getName().trim().length() == 0)) {  // List Sql names, No Sql
					continue;
				}

				// cnt counts printed entries only, so the comma goes before every entry but the
				// first and the index handed to display_sql is the position among printed entries.
				if ((fmt == 1 || fmt == 2) && cnt > 0) {  // 1=locked,sql 2=sql
					prln(",");
				}
				switch (fmt) {
				case 1: // 1=locked,sql
					pr("\"");
					// Example: a locked statement "select 1" becomes 1:select 1, which URLEncoder
					// prints as 1%3Aselect+1 inside the quotes.
					sql = ((ss.getLocked()) ? "1" : "0")+":"+ss.getSql();
					pr(URLEncoder.encode(sql,KarmaDBiProperties.getEncodingType()));
					pr("\"");
					break;
				case 2: // 2=sql
					pr("\"");
					pr(URLEncoder.encode(ss.getSql(),KarmaDBiProperties.getEncodingType()));
					pr("\"");
					break;
				case 3: // 3=ListUserSql
					display_sql(3, ss, cnt);
					break;
				default:
					break;
				}
				cnt++;
				if ((dbaction.equals("LISTSQL10") && cnt >= 10)
					|| (dbaction.equals("LISTSQL100") && cnt >= 100)
					|| (dbaction.equals("LISTSQL500") && cnt >= 500)) {
					return;
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Prints the icon links for one saved statement, its name, and a div whose script writes the
	 * text from the page's ComList array at index ind, so ind must match the order ComList was
	 * built in. listUserSql passes fmt 3, which takes the second script branch, where '+' is
	 * turned back into spaces before unescape because URLEncoder encodes spaces as '+'.
	 */
	public void display_sql(int fmt, SqlStatement ss, int ind) {
		pr("<a href=# onClick=\"return setrun_dbdata("+ind+",0);\" ");
		pr("	onMouseover=\"status='"+use_txt+"';return true;\" ");
		pr("	onMouseout=\"status='';\"><img src=${IMAGE_DIR}/up_arrow.jpg hspace=3 width=11 height=11 title=\""+use_txt+"\" border=0></a>");
		pr("<a href=# onClick=\"return setrun_dbdata("+ind+",1);\"");
		pr("	onMouseover=\"status='"+run_txt+"';return true;\" ");
		pr("	onMouseout=\"status='';\"><img src=${IMAGE_DIR}/run.jpg title=\""+run_txt+"\" hspace=3 width=15 height=15 border=0></a>");
		if (ss.getLocked()) {
			pr("<a href=# onClick=\"return locking("+ind+",'UNLOCK');\" ");
			pr("	onMouseover=\"status='"+unlock_txt+"';return true;\" ");
			pr("	onMouseout=\"status='';\"><img src=${IMAGE_DIR}/locked.jpg hspace=3 width=16 height=14 title=\""+unlock_txt+"\" border=0></a>");
		} else {
			pr("<a href=# onClick=\"return locking("+ind+",'LOCK');\" ");
			pr("	onMouseover=\"status='"+lock_txt+"';return true;\" ");
			pr("	onMouseout=\"status='';\"><img src=${IMAGE_DIR}/unlocked.jpg hspace=3 width=16 height=14 title=\""+lock_txt+"\" border=0></a>");
		}
		pr("<a href=# onClick=\"return deleting("+ind+");\" ");
		pr("	onMouseover=\"status='"+delete_txt+"';return true;\" ");
		pr("	onMouseout=\"status='';\"><img src=${IMAGE_DIR}/delete14.jpg hspace=3 width=14 height=14 title=\""+delete_txt+"\" border=0></a>");
		int lines = 0;
		int index = 0;
		while (index != -1) {
			index = ss.getSql().indexOf("\n", index);
			if (index == -1) {
				break;
			}
			index++;
			lines++;
		}
		if ("LISTSQLNSQ".equals(karmadbi.getRequest().getParameter("db_action"))) {  // List Sql names, No Sql
			lines = 0;
		}
		if (lines > 4) {
			pr("<a href=# onClick=\"toggleExpand('sqldiv"+ind+"','sqlimg"+ind+"'); return false;\" ");
			pr("	onMouseover=\"status='"+"Expand query text"+"';return true;\" ");
			pr("	onMouseout=\"status='';\"><img id=sqlimg"+ind+" src="+"${IMAGE_DIR}/icon_small_plus.jpg hspace=3 width=11 height=11 title=\""+"Expand query text"+"\" border=0></a>");
		}
		if (ss.getName() != null && ss.getName().trim().length() > 0) {
			pr("  <i><b>"+ss.getName()+"</b></i>");
		}
		pr("<div style=\"margin-left:40px\" id=sqldiv"+ind+">");
		pr("<script type='text/javascript'>");
		if (fmt == 2) {
			prln("document.write(unescape(ComList["+ind+"]));");
		} else {
			pr("var tmp_str = new String;");
			pr("tmp_str = ComList["+ind+"].replace(/%%0D%%0A/g, '%%0D%%0A');");
			pr("document.write(unescape(tmp_str.replace(/\\+/g, ' ')));");
		}
		pr("</script>");
		prln("</div>");
		if (lines > 4) {
			pr("<script type='text/javascript'>");
			pr("toggleExpand('sqldiv"+ind+"','sqlimg"+ind+"');");
			pr("toggleExpand('sqldiv"+ind+"','sqlimg"+ind+"');");
			prln("</script>");
		}
	}

	/**
	 * Prints the alert message held on karmadbi, if one is set.
	 */
	public void alertMsg() {
		if (karmadbi.getAlertMsg() != null) {
			pr(karmadbi.getAlertMsg());
		}
	}

	/**
	 * Prints an editable row per output format, fields ofname<n> and ofclass<n> numbered from 0 in
	 * list order, then one empty row numbered one past the last for adding a format. Example: two
	 * formats give rows 0 and 1 and a blank row 2.
	 */
	public void AdminOutputFormatsTable() {

		OutputFormatList ofl = KarmaDBiFactory.getOutputFormatList();
		if (ofl == null) {
			logger.error("Output format list is null!");
			return;
		}

		int cnt = 0;
		List<OutputFormat> ofle = ofl.getOutputFormat();
		ListIterator<OutputFormat> i = ofle.listIterator();
		while (i.hasNext()) {
			OutputFormat of = i.next();
			prln("<tr><td class=admin><input name=ofname"+cnt+" size=20 value='"+of.getName()+"'> </td>");
			prln("    <td class=admin><input name=ofclass"+cnt+" size=60 value='"+of.getClassName()+"'> </td></tr>");
			cnt++;
		}
		prln("<tr><td class=admin><input name=ofname"+cnt+" size=20 value='"+"'> </td>");
		prln("    <td class=admin><input name=ofclass"+cnt+" size=60 value='"+"'> </td></tr>");
	}

	/**
	 * Like AdminOutputFormatsTable for drivers, sorted by name; the date column is always filled
	 * with the text tbd.
	 */
	public void AdminDriversTable() {
		DriverList dl = KarmaDBiFactory.getDriverList();
		if (dl == null) {
			prln("<option>- No Drivers -</option>");
			return;
		}
		int cnt = 0;
		List<DriverInfo> dle = dl.getDriverInfo();
		List<DriverInfo> ll = new LinkedList<DriverInfo>();
		ListIterator<DriverInfo> i = dle.listIterator();
		while (i.hasNext()) {
			DriverInfo di = i.next();
			ll.add(di);
		}
		Collections.sort(ll, new diSorter());
		ListIterator<DriverInfo> i1 = ll.listIterator();
		while (i1.hasNext()) {
			DriverInfo di = i1.next();
			prln("<tr><td class=admin><input name=drname"+cnt+" size=10 value='"+di.getName()+"'> </td>");
			prln("    <td class=admin><input name=drdate"+cnt+" size=20 value='"+"tbd"+"'> </td>");
			prln("    <td class=admin><input name=drdriver"+cnt+" size=40 value='"+di.getDriver()+"'> </td>");
			prln("    <td class=admin><input name=drmeta"+cnt+" size=40 value='"+di.getMetaDataDriver()+"'> </td></tr>");
			cnt++;
		}

		prln("<tr><td class=admin><input name=drname"+cnt+" size=10 value='"+"'> </td>");
		prln("    <td class=admin><input name=drdate"+cnt+" size=20 value='"+"'> </td>");
		prln("    <td class=admin><input name=drdriver"+cnt+" size=40 value='"+"'> </td>");
		prln("    <td class=admin><input name=drmeta"+cnt+" size=40 value='"+"'> </td></tr>");
	}

	/**
	 * Emits JavaScript variables activeUsers, the count of users with status Active, and keyUsers,
	 * the user count read from the karmadbiKey key, for the page's scripts to compare.
	 */
	public void useActiveCount() {
		KeyReader kr = new KeyReader(KarmaDBi.getServletConfig().getInitParameter("karmadbiKey"));
		int activeUsers = KarmaDBiFactory.getUserListCount("Active");
		prln("<script type='text/javascript'>var activeUsers = "+activeUsers+"; var keyUsers = "+kr.getUsers()+";</script>");
	}

	/**
	 * Prints the gurud_title parameter HTML-escaped, or a fixed default title when the parameter
	 * is absent; an empty value prints nothing.
	 */
	public void gurud_title() {
		String gurudTitle = getRequest().getParameter("gurud_title");
		if (gurudTitle == null) {
			gurudTitle = "KarmaDBi Guru Designer - Configuration";
		}
		pr(htmlEncode(gurudTitle));
	}

	/**
	 * Escapes the five characters significant in HTML text and quoted attributes and copies
	 * everything else. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. s must not be null;
	 * both callers substitute a default first.
	 */
	private static String htmlEncode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Prints the selected guru and, when an item is selected, " : " and the item, both escaped, in
	 * bold.
	 */
	public void gurud_header() {
		String gurudSelected = getRequest().getParameter("sel_guru");
		if (gurudSelected == null) {
			gurudSelected = "";
		}
		String gurudItem = getRequest().getParameter("sel_item");
		if (gurudItem == null) {
			gurudItem = "";
		}
		String colon = "";
		if (gurudItem.length() > 0) {
			colon = " : ";
		}
		pr("<b>"+htmlEncode(gurudSelected)+colon+htmlEncode(gurudItem)+"</b>");
	}
	public void testMethod() {
		logger.debug("testMethod called ...");
		prln("<p><b><i>TEST METHOD CALLBACK</i></b></p>");
	}

	/**
	 * Prints the style text from the definition of the guru in Connection0 inside a style element,
	 * reparsing the file like the other guru methods.
	 */
	public void guruStyle() {
    	String curGuru = karmadbi.getRequest().getParameter("Connection0");
		logger.debug("guruStyle++Connection0="+curGuru);
		GuruListItem gurui = KarmaDBiFactory.getGuruLitem(curGuru);
		String gurufile = KarmaDBiProperties.getGuruDir(gurui.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);
		prln("<style type='text/css'>");
		prln(guru.getStyle());
		prln("</style>");
	}
}
