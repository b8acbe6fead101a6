/*
 * Handles the add, update, delete and list requests for a user's saved account/password profiles,
 * each stored under a title with an encrypted account and password. Each action reads its inputs
 * from the request through initFromParameters into the instance fields, changes the user's profile
 * list loaded from KarmaDBiFactory, and writes the whole list back with saveUserProfileList.
 * Results reach the user through setAlertMsg, and most paths then route to the admin action.
 * Deletion is refused while a Guru profile or a connection still refers to the profile title.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.GuruProfileEditor;
import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.UserProfileList;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class UserProfileEditor extends KarmaDBiTool {

	private static Logger logger = Logger.getLogger(UserProfileEditor.class);
	
	/**
	 * Per-request inputs: otitle names the existing profile to act on, title is the new or edited
	 * title; all four stay null until initFromParameters runs.
	 */
	String otitle=null;
	String title=null;
	String dbc_user=null;
	String dbc_pwd=null;

	public UserProfileEditor(KarmaDBi md) {
		super(md);
	}
	
	/**
	 * Must run before any field below is read; the request parameters dbuser and passwd feed the
	 * account and password.
	 */
	private void initFromParameters() {
		this.otitle = getRequest().getParameter("otitle");
		this.title = getRequest().getParameter("title");
		this.dbc_user = getRequest().getParameter("dbuser");
		this.dbc_pwd = getRequest().getParameter("passwd");
		logger.debug("User profile Editor: Title: " + this.title );
	}

	/**
	 * Only non-null inputs are encrypted and set, so an absent parameter leaves that field as
	 * UserProfileInfo sets it.
	 */
	private UserProfileInfo getUserProfileFromParameters() {

		UserProfileInfo upi = new UserProfileInfo();
		upi.setTitle(title);
		if(dbc_user!=null)
			upi.setAccount(encrypt(dbc_user));
		if(dbc_pwd!=null)
			upi.setPassword(encrypt(dbc_pwd));
		
		return upi;		
	}

	/**
	 * Returns the first profile whose title equals findTitle exactly, case included, or null when
	 * the list or its entries are missing or nothing matches.
	 */
	public static UserProfileInfo findUserProfileByName(String findTitle, String user) {
		UserProfileList upl = KarmaDBiFactory.getUserProfileList(user);
		if (upl == null)
			return null;
		List uple = upl.getUserProfileInfo();
		if (uple == null)
			return null;
		ListIterator i = uple.listIterator();
		while (i.hasNext()) {
			UserProfileInfo upi = (UserProfileInfo) i.next();
			if (upi.getTitle().equals(findTitle))
				return upi;
		}
		return null;
	}

	
	public void delete() {

		initFromParameters();
		logger.debug("delete() - otitle=" + otitle);
		UserProfileList upl = KarmaDBiFactory.getUserProfileList(getUser());
		if (upl == null) {
			setAlertMsg("The User profile list for this user could not be located.");
			setIAction(KarmaDBiConstants.ACTION_ADMIN);
			return;
		}
		UserProfileInfo upi = KarmaDBiFactory.getUserProfileInfo(getUser(),otitle);
		List uple = upl.getUserProfileInfo();
		logger.debug("delete() - upi=" + upi);

		// Both usage checks run before removal, so a profile still referenced by a Guru profile or
		// a connection stays in the list and nothing is saved.
		GuruProfileEditor gpe = new GuruProfileEditor(this.karmadbi);
		GuruProfileInfo gpi = gpe.findGuruProfileByName(otitle,this.karmadbi.getUser());
		if (gpi != null)
		{
			setAlertMsg("Cannot delete Account/Password Profile used by Guru Environment/Connection");
			return;
		}
		logger.debug("delete() - here1=");
		ConnectionEditor ce = new ConnectionEditor(this.karmadbi);
		ConnectionInfo ci = ce.findConnectionByProfile(otitle,getUser());
		if (ci != null)
		{
			setAlertMsg("Cannot delete Account/Password Profile used by KarmaDBi Connection");
			return;
		}
		logger.debug("delete() - here2=");
		// A false result, meaning upi was not found in this list, leaves the list unchanged and
		// skips the save.
		if (!uple.remove(upi)) {
			setAlertMsg("Account/Password Profile information for: " + otitle + " could not be found.");
			setIAction(KarmaDBiConstants.ACTION_ADMIN);
			return;
		}
		if (upl != null) {
			try {
				KarmaDBiFactory.saveUserProfileList(getUser(), upl);
			} catch (Exception e) {
				setAlertMsg("An error occurred while deleting from the user profile list: " + e.getMessage());
				logger.error(e);
				setIAction(KarmaDBiConstants.ACTION_ADMIN); 
				return;
			}
			setAlertMsg("Account/Password Profile Deleted Successfully");
		}
		logger.debug("delete() - here3=");
		setIAction(KarmaDBiConstants.ACTION_ADMIN);
	}


	public void update() {

		initFromParameters();
		UserProfileList upl = KarmaDBiFactory.getUserProfileList(getUser());
		UserProfileInfo upi = findUserProfileByName(otitle, getUser());
		if (upl == null) {
			setAlertMsg("The User profile list for this user could not be located.");
		} else {
			if (upi == null)
				setAlertMsg("Account/Password Profile information for: " + title + " could not be found.");
			else {
				upi.setTitle(title);
				// Both credentials are re-encrypted from the request on every update, unlike add,
				// which skips absent ones.
				upi.setAccount(encrypt(dbc_user));
				upi.setPassword(encrypt(dbc_pwd));
				try {
					KarmaDBiFactory.saveUserProfileList(getUser(), upl);
				} catch (Exception e) {
					setAlertMsg("An error occurred while saving the Account/Password Profile list: " + e.getMessage());
					logger.error(e);
					setIAction(KarmaDBiConstants.ACTION_ADMIN);
					return;
				}
				setAlertMsg("Account/Password Profile Updated Successfully");
			}
		}
		setIAction(KarmaDBiConstants.ACTION_ADMIN);
		// Passes the new title on as upro_e, the same parameter the list links use to pick a
		// profile.
		this.karmadbi.getRequest().putParameter("upro_e", title);
	}

	public boolean add() {
		initFromParameters();
		UserProfileInfo upi = getUserProfileFromParameters();

		UserProfileList upl = KarmaDBiFactory.getUserProfileList(getUser());
		if (upl != null) {
			// No title check is made, so a second profile with an existing title is appended;
			// lookups by title then return the earlier one.
			upl.getUserProfileInfo().add(upi);
			try {
				KarmaDBiFactory.saveUserProfileList(getUser(), upl);
			} catch (Exception e) {
				setAlertMsg("An error occurred while adding to the Account/Password Profile list: " + e.getMessage());
				logger.error(e);
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return false;
			}
			setAlertMsg("Account/Password Profile Added Successfully");
			return true;
		} else {
			setAlertMsg("ERROR: Could not get account/password profile list.");
		}
		return false;
	}

	public void list() {
		list(getUser(),true);
	}

	public void list(String user, boolean showlink) {
		UserProfileList upl = KarmaDBiFactory.getUserProfileList(user);
		if (upl == null) {
			prerror("No User Profiles");
			outputTrailers(false);
			return;
		}
		pr("<blockquote><table border=0><tr class=listheader><td><b>Title</b></td><td><b>Account</b></td>");
		prln("</tr>");
		
		String astart, aend, oe;
		int cnt = 0;
		oe = "";
		List uple = upl.getUserProfileInfo();
		// Sorting a copy keeps the stored list in its saved order.
		List ll = new LinkedList();
		ListIterator i = uple.listIterator();
		while (i.hasNext()) {
			UserProfileInfo upi = (UserProfileInfo) i.next();
			ll.add(upi);
		}
		Collections.sort(ll, new upeSorter());
		ListIterator i1 = ll.listIterator();
		while (i1.hasNext()) {
			UserProfileInfo upi = (UserProfileInfo) i1.next();
			// cnt is 1 for the first row, so rows go listeven, listodd, listeven and so on.
			cnt++;
			if ((cnt % 2) == 0)
				oe = "listodd";
			else
				oe = "listeven";

			astart = "";
			aend = "";
			if (showlink) {
				astart = "";
				aend = "</a>";
				try {
					// The title is URL-encoded for the link and HTML-escaped for the text, so a
					// title like a<b shows literally and links as a%3Cb.
					astart = "<a href='${CGI}?action=admin&adm_action=aupros&upro_e=" + URLEncoder.encode(upi.getTitle(), KarmaDBiProperties.getEncodingType()) + "'>";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			pr("<tr class=" +oe+">");
			pr("<td style='white-space: nowrap'>" + astart + upi.getTitle().replace("<", "&lt;").replace(">", "&gt;")
					+ aend + "</td>");
			// Accounts are stored encrypted and decrypted only for display, then escaped the same
			// way as the title.
			pr("<td style='white-space: nowrap'>" + decrypt(upi.getAccount()).replace("<", "&lt;").replace(">", "&gt;") + "</td>");
			prln("</tr>");
		}
		prln("</table></blockquote>");
		outputTrailers(false);
	}
	
	/** Orders profiles by title, ascending. */
	public class upeSorter implements Comparator {
		public int compare(Object obj1, Object obj2) {
			// Because the names are swapped on both sides, the result is obj1's title compared to
			// obj2's, so a title starting with A sorts before one starting with B.
			String title1 = ((UserProfileInfo) obj2).getTitle();
			String title2 = ((UserProfileInfo) obj1).getTitle();
			return title2.compareTo(title1); 									
		}
	}

}
