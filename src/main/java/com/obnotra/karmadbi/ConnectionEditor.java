/*
 * Handles a user's database connections for the admin pages. The request actions test, add, update
 * and delete first copy the request parameters into the instance fields, then work on the user's
 * stored connection list through KarmaDBiFactory. Add and update run NDB.test on the submitted
 * values first and save nothing when it fails; test only reports the result. Entries carry the
 * account and password encrypted, and the whole list is written back with saveUserConnectionList.
 * The static finders and list read the same stored list, and list renders it as an HTML table
 * sorted by title.
 */
package com.obnotra.karmadbi;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
*
* KarmaDBiTool for testing, adding, updating, deleting and listing
* the user's database connections
* <p>
*
*/

public class ConnectionEditor extends KarmaDBiTool
{
	private static Logger logger = Logger.getLogger(ConnectionEditor.class);
	/**
	 * Title of the entry as it was before editing; update and delete use it to find the stored
	 * entry, while title holds the new value.
	 */
	String otitle = null;
	String title = null;
	String dbc_url = null;
	String dbc_user = null;
	String dbc_pwd = null;
	String dbc_profile = null;
	/**
	 * Credential option: "Profile" in any letter case takes account and password from a named user
	 * profile; any other value, or null, uses the connection's own account and password.
	 */
	String dbc_credopt = null;
	String dbc_shared = null;
	String srv_type = null;

	/**
	 * Up to five optional name/value pairs stored as connection attributes; a pair is used only
	 * when its name is non-empty.
	 */
	String dbc_var1_name = null;
	String dbc_var1_value = null;
	String dbc_var2_name = null;
	String dbc_var2_value = null;
	String dbc_var3_name = null;
	String dbc_var3_value = null;
	String dbc_var4_name = null;
	String dbc_var4_value = null;
	String dbc_var5_name = null;
	String dbc_var5_value = null;
	/**
	 * Credential option seen by the last connectionTest, with null replaced by "Account"; test
	 * passes it back to the page as dbc_credopt.
	 */
	private String test_dbc_credopt = "";

	public ConnectionEditor(KarmaDBi md)
	{
		super(md);
	}

	/**
	 * Loads every field from the current request and must run before getConnectionFromParameters
	 * or connectionTest, which read only the fields. Absent parameters leave their field null.
	 */
	private void initFromParameters()
	{
		otitle = getRequest().getParameter("otitle");
		title = getRequest().getParameter("title");
		dbc_url = getRequest().getParameter("url");
		dbc_user = getRequest().getParameter("dbuser");
		dbc_pwd = getRequest().getParameter("passwd");
		dbc_profile = getRequest().getParameter("profile");
		dbc_credopt = getRequest().getParameter("credopt");
		// Read only for the debug log; it has no effect on dbc_credopt.
		String tmp = getRequest().getParameter("#credopt");
		logger.debug("Connection Editor - tmp: "+tmp);
		logger.debug("Connection Editor: otitle: "+otitle);
		logger.debug("Connection Editor: Title: "+title);
		logger.debug("Connection Editor: DBC URL: "+dbc_url);

		// The password is written as asterisks so its value stays out of the log.
		logger.debug("Connection Editor - initFromParameters: dbc_user/dbc_pwd: "+dbc_user+"/"+"********");
		logger.debug("Connection Editor - initFromParameters: dbc_credopt/dbc_profile: "+dbc_credopt+"/"+dbc_profile);
		logger.debug("Connection Editor - initFromParameters: getRequest().getParameter(credoptP): "+getRequest().getParameter("credoptP"));
		logger.debug("Connection Editor - initFromParameters: getRequest().getParameter(credoptA): "+getRequest().getParameter("credoptA"));

		srv_type = getRequest().getParameter("srv_type");
		dbc_shared = getRequest().getParameter("shared_status");

		// each variable falls back to its '#'-prefixed form field
		dbc_var1_name = getRequest().getParameter("var1_name");
		if (dbc_var1_name == null)
			dbc_var1_name = getRequest().getParameter("#var1_name");
		dbc_var1_value = getRequest().getParameter("var1_value");
		if (dbc_var1_value == null)
			dbc_var1_value = getRequest().getParameter("#var1_value");

		dbc_var2_name = getRequest().getParameter("var2_name");
		if (dbc_var2_name == null)
			dbc_var2_name = getRequest().getParameter("#var2_name");
		dbc_var2_value = getRequest().getParameter("var2_value");
		if (dbc_var2_value == null)
			dbc_var2_value = getRequest().getParameter("#var2_value");

		dbc_var3_name = getRequest().getParameter("var3_name");
		if (dbc_var3_name == null)
			dbc_var3_name = getRequest().getParameter("#var3_name");
		dbc_var3_value = getRequest().getParameter("var3_value");
		if (dbc_var3_value == null)
			dbc_var3_value = getRequest().getParameter("#var3_value");

		dbc_var4_name = getRequest().getParameter("var4_name");
		if (dbc_var4_name == null)
			dbc_var4_name = getRequest().getParameter("#var4_name");
		dbc_var4_value = getRequest().getParameter("var4_value");
		if (dbc_var4_value == null)
			dbc_var4_value = getRequest().getParameter("#var4_value");

		dbc_var5_name = getRequest().getParameter("var5_name");
		if (dbc_var5_name == null)
			dbc_var5_name = getRequest().getParameter("#var5_name");
		dbc_var5_value = getRequest().getParameter("var5_value");
		if (dbc_var5_value == null)
			dbc_var5_value = getRequest().getParameter("#var5_value");

		logger.debug("Connection Editor: dbc_var1_name: "+dbc_var1_name);
		
	}

	/**
	 * Builds a new, unsaved ConnectionInfo from the fields. User and password are encrypted here,
	 * so the entry holds them in stored form; credential option and profile are copied as they
	 * are, null included.
	 */
	private ConnectionInfo getConnectionFromParameters()
	{
		ConnectionInfo ci = new ConnectionInfo();
		ci.setTitle(title);
		ci.setType(srv_type);
		ci.setUrl(dbc_url);
		ci.setShareStatus(dbc_shared);
		logger.debug("Connection Editor - getConnectionFromParameters: dbc_credopt/dbc_profile: "+dbc_credopt+"/"+dbc_profile);
		ci.setCredOpt(dbc_credopt);
		ci.setProfile(dbc_profile);
		ci.setAccount(KarmaDBiTool.encrypt(dbc_user));
		ci.setPassword(KarmaDBiTool.encrypt(dbc_pwd));

		// A pair with a null or empty name is skipped, even when its value is set.
		if (dbc_var1_name != null && dbc_var1_name.length() > 0)
			ci.setAttribute(dbc_var1_name, dbc_var1_value);
		if (dbc_var2_name != null && dbc_var2_name.length() > 0)
			ci.setAttribute(dbc_var2_name, dbc_var2_value);
		if (dbc_var3_name != null && dbc_var3_name.length() > 0)
			ci.setAttribute(dbc_var3_name, dbc_var3_value);
		if (dbc_var4_name != null && dbc_var4_name.length() > 0)
			ci.setAttribute(dbc_var4_name, dbc_var4_value);
		if (dbc_var5_name != null && dbc_var5_name.length() > 0)
			ci.setAttribute(dbc_var5_name, dbc_var5_value);
		return ci;
	}

	/**
	 * Looks up an entry in the user's stored list by exact, case-sensitive title; null when the
	 * list, its entries or a match are missing. With duplicate titles the first in list order is
	 * returned.
	 */
	public static ConnectionInfo findConnectionByName(String findTitle, String user)
	{
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(user);

		if (cl == null)
			return null;

		List cle = cl.getConnectionInfo();

		if (cle == null)
			return null;

		ListIterator i = cle.listIterator();

		while (i.hasNext())
		{
			ConnectionInfo ci = (ConnectionInfo) i.next();
			if (ci.getTitle().equals(findTitle))
				return ci;
		}
		return null;
	}

	/**
	 * Returns the first entry whose credential option is "Profile" in any letter case and whose
	 * profile name equals findProfile exactly; entries using their own account are never matched.
	 */
	public static ConnectionInfo findConnectionByProfile(String findProfile, String user)
	{
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(user);

		if (cl == null)
			return null;

		List cle = cl.getConnectionInfo();

		if (cle == null)
			return null;

		ListIterator i = cle.listIterator();

		while (i.hasNext())
		{
			ConnectionInfo ci = (ConnectionInfo) i.next();
			if (ci.getCredOpt() != null && ci.getCredOpt().equalsIgnoreCase("Profile") && ci.getProfile() != null && ci.getProfile().equals(findProfile))
				return ci;
		}
		return null;
	}

	/**
	 * Tests the connection described by the fields without saving it. Returns true on success; on
	 * any exception it sets an alert with the exception message and returns false, so add and
	 * update stop before touching the stored list.
	 */
	private boolean connectionTest()
	{
		ConnectionInfo tci = getConnectionFromParameters();
		logger.debug("connectionTest: getCredOpt="+tci.getCredOpt());

		test_dbc_credopt = tci.getCredOpt();

		if (test_dbc_credopt == null)
			test_dbc_credopt = "Account";

		try
		{

			// with the Profile option, account and password come from the user's profile
			if (tci.getCredOpt() != null && tci.getCredOpt().equalsIgnoreCase("Profile"))
			{
				// The profile's account and password replace the encrypted values from the fields
				// without further encryption; list decrypts profile accounts, so they are held in
				// the same encrypted form. If no profile has that name, the exception that follows
				// ends in the alert below.
				KarmaDBiFactory.getUserProfileList(getUser());
				UserProfileInfo upi = UserProfileEditor.findUserProfileByName(tci.getProfile(), getUser());
				tci.setPassword(upi.getPassword());
				tci.setAccount(upi.getAccount());
			}
			logger.debug("connectionTest: tci="+tci);
			NDB.test(tci, karmadbi);

		}
		catch (Exception e)
		{
			logger.error(e);

			String msg = e.getMessage();
			// Some exceptions carry no message; the empty string keeps the word "null" out of the
			// alert.
			if (msg == null)
				msg = "";
			setAlertMsg("Error: Connecting to Database Failed  \n "+msg);
			return false;
		}

		return true;
	}

	/**
	 * Request action that only tests the submitted connection. On failure the alert from
	 * connectionTest stays. Title and credential option are put back into the request so the page
	 * can show them again.
	 */
	public void test()
	{
		initFromParameters();
		logger.error("test:"+title);
		if (connectionTest())
			setAlertMsg("Test Successful");

		logger.error("test-ce:"+karmadbi.getAlertMsg()+"  credopt="+test_dbc_credopt);
		karmadbi.getRequest().putParameter("ConnectionE", title);
		karmadbi.getRequest().putParameter("dbc_credopt", test_dbc_credopt);
	}

	/**
	 * Removes the entry named by otitle, saves the list and returns the view to the admin action.
	 */
	public void delete()
	{
		logger.debug("delete() - otitle="+otitle);
		initFromParameters();

		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(getUser());
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(getUser(), otitle);
		logger.debug("delete() - ci="+ci);

		// With no stored list nothing is removed and no alert is set.
		if (cl != null)
		{
			List cle = cl.getConnectionInfo();
			// remove matches by equals; when nothing is removed the list is left unsaved and the
			// user is told the entry was not found.
			if (!cle.remove(ci))
			{
				setAlertMsg("Connection information for: "+otitle+" could not be found.");
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return;
			}
			try
			{
				KarmaDBiFactory.saveUserConnectionList(getUser(), cl);
			}
			catch (Exception e)
			{
				setAlertMsg("An error occurred while deleting from the Connection list: "+e.getMessage());
				logger.error(e);
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return;
			}
			setAlertMsg("Connection Deleted Successfully");
		}

		setIAction(KarmaDBiConstants.ACTION_ADMIN);
	}

	/**
	 * Overwrites the stored entry found by otitle with the submitted values, so a changed title
	 * renames it. The connection test comes first; if it fails the method returns before
	 * setIAction, keeping the test's alert.
	 */
	public void update()
	{

		initFromParameters();
		if (!connectionTest())
			return;

		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(getUser());
		ConnectionInfo ci = findConnectionByName(otitle, getUser());

		if (cl == null)
		{
			setAlertMsg("The Connection list for this user could not be located.");
		}
		else if (ci == null)
		{
			setAlertMsg("Connection information for: "+title+" could not be found.");
		}
		else
		{
			ci.setTitle(title);
			ci.setType(srv_type);
			ci.setUrl(dbc_url);
			// Account and password are replaced on every update, encrypted as in
			// getConnectionFromParameters.
			ci.setAccount(KarmaDBiTool.encrypt(dbc_user));
			ci.setPassword(KarmaDBiTool.encrypt(dbc_pwd));
			ci.setShareStatus(dbc_shared);

			// A missing option becomes "Account" and a missing profile an empty name. The fields
			// themselves change, so ProfileE below gets the defaulted value.
			if (dbc_credopt == null)
				dbc_credopt = "Account";
			ci.setCredOpt(dbc_credopt);

			if (dbc_profile == null)
				dbc_profile = "";
			ci.setProfile(dbc_profile);

			// Only non-empty names are written; attributes already on the entry under other names
			// are not touched here.
			if (dbc_var1_name != null && dbc_var1_name.length() > 0)
				ci.setAttribute(dbc_var1_name, dbc_var1_value);
			if (dbc_var2_name != null && dbc_var2_name.length() > 0)
				ci.setAttribute(dbc_var2_name, dbc_var2_value);
			if (dbc_var3_name != null && dbc_var3_name.length() > 0)
				ci.setAttribute(dbc_var3_name, dbc_var3_value);
			if (dbc_var4_name != null && dbc_var4_name.length() > 0)
				ci.setAttribute(dbc_var4_name, dbc_var4_value);
			if (dbc_var5_name != null && dbc_var5_name.length() > 0)
				ci.setAttribute(dbc_var5_name, dbc_var5_value);

			try
			{
				KarmaDBiFactory.saveUserConnectionList(getUser(), cl);

			}
			catch (Exception e)
			{
				setAlertMsg("An error occurred while saving the Connection list: "+e.getMessage());
				logger.error(e);
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return;
			}

			setAlertMsg("Connection Updated Successfully");
			// Echoed into the request so the admin page can preselect the edited connection and
			// profile.
			karmadbi.getRequest().putParameter("ConnectionE", title);
			karmadbi.getRequest().putParameter("ProfileE", dbc_profile);

		}
		setIAction(KarmaDBiConstants.ACTION_ADMIN);
	}

	/**
	 * Appends a new entry built from the fields after a successful test and saves the list.
	 * Returns true only when the save succeeds; false after a failed test, a failed save or a
	 * missing list, each with its own alert.
	 */
	public boolean add()
	{
		initFromParameters();
		if (!connectionTest())
			return false;
		ConnectionInfo ci = getConnectionFromParameters();
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(getUser());
		if (cl != null)
		{
			List cle = cl.getConnectionInfo();
			cle.add(ci);
			try
			{
				KarmaDBiFactory.saveUserConnectionList(getUser(), cl);
			}
			catch (Exception e)
			{
				setAlertMsg("An error occurred while adding to the Connection list: "+e.getMessage());
				logger.error(e);
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return false;
			}
			setAlertMsg("Connection Added Successfully");
			karmadbi.getRequest().putParameter("ConnectionE", ci.getTitle());
		}
		else
		{
			setAlertMsg("ERROR: Could not get user connection list.");
			return false;
		}
		return true;
	}

	public void list()
	{
		list(getUser(), true);
	}

	/**
	 * Prints the user's connections as an HTML table; with showlink each title links to the admin
	 * connection page. Both the empty and the filled path end with outputTrailers(false).
	 */
	public void list(String user, boolean showlink)
	{
		ConnectionList cl = KarmaDBiFactory.getUserConnectionList(user);

		if (cl == null)
		{
			prerror("No Connections");

			outputTrailers(false);
			return;
		}

		pr("<blockquote><table border=0><tr class=listheader><td><b>Title</b></td><td><b>Type</b></td>");
		pr("<td><b>JDBC-Url</b></td><td><b>Profile/Account Option</b></td><td><b>Profile/Account Data</b></td>");
		prln("</tr>");
		int cnt = 0;
		String oe = "";
		List cle = cl.getConnectionInfo();
		// Sorting works on a copy so the stored list keeps its order.
		List ll = new LinkedList();
		ListIterator i = cle.listIterator();
		while (i.hasNext())
		{
			ConnectionInfo ci = (ConnectionInfo) i.next();
			ll.add(ci);
		}

		Collections.sort(ll, new ceSorter());

		i = ll.listIterator();
		while (i.hasNext())
		{
			ConnectionInfo ci = (ConnectionInfo) i.next();

			// Row styles alternate from the first row: cnt 1 gives listeven, cnt 2 listodd, cnt 3
			// listeven again.
			cnt++;
			if (cnt%2 == 0)
				oe = "listodd";
			else
				oe = "listeven";

			String astart = "";
			String aend = "";
			if (showlink)
			{
				astart = "";
				aend = "</a>";
				try
				{
					// The title is URL-encoded with the configured encoding, so "A&B" goes into
					// the query as A%26B; ${CGI} is written literally.
					astart = "<a href='${CGI}?action=admin&adm_action=aconns&ConnectionE="+URLEncoder.encode(ci.getTitle(), KarmaDBiProperties.getEncodingType())+"'>";
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}

			pr("<tr class="+oe+">");
			pr("<td style='white-space: nowrap'>"+astart+htmlText(ci.getTitle())+aend+"</td>");
			pr("<td style='white-space: nowrap'>"+htmlText(ci.getType())+"</td>");
			pr("<td style='white-space: nowrap'>"+htmlText(ci.getUrl())+"</td>");
			pr("<td style='white-space: nowrap'>"+htmlText(ci.getCredOpt())+"</td>");
			// Profile entries show the profile name and that profile's decrypted account, for
			// example "prod/dbuser1"; "UNKNOWN" is shown when the profile, its account or the
			// decryption result is missing.
			if (ci.getCredOpt() != null && ci.getCredOpt().equalsIgnoreCase("Profile"))
			{
				KarmaDBiFactory.getUserProfileList(user);
				UserProfileInfo upi = UserProfileEditor.findUserProfileByName(ci.getProfile(), user);
				String decryptedAccount = "UNKNOWN";
				if (upi != null && upi.getAccount() != null)
				{
					String tmp = KarmaDBiTool.decrypt(upi.getAccount());
					if (tmp != null)
						decryptedAccount = tmp;
				}
				pr("<td style='white-space: nowrap'>"+htmlText(ci.getProfile())+"/"+htmlText(decryptedAccount)+"</td>");
			}
			else
			{
				// Other entries show their own decrypted account.
				pr("<td style='white-space: nowrap'>"+htmlText(KarmaDBiTool.decrypt(ci.getAccount()))+"</td>");
			}

			prln("</tr>");
		}

		prln("</table></blockquote>");

		outputTrailers(false);

	}

	/**
	 * Escapes the five HTML-special characters for cell text, for example a<b becomes a&lt;b. A
	 * null value is printed as the text "null".
	 */
	private static String htmlText(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Orders entries by title ascending: compare swaps its arguments twice, so the result is
	 * obj1's title compared with obj2's, and "Alpha" sorts before "Beta".
	 */
	public class ceSorter implements Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			String title1 = ((ConnectionInfo) obj2).getTitle();
			String title2 = ((ConnectionInfo) obj1).getTitle();
			return title2.compareTo(title1);
		}
	}
}
