/*
 * Edits and checks which stored user profile supplies credentials for each environment and
 * connection of one guru. Both request actions first parse the form into parallel env, profile and
 * conn arrays, then merge those rows into the user's guru-profile list: matching entries get the
 * new profile and the remaining rows become new entries. update saves the merged list, while test
 * resolves every connection of the guru's environments to a URL plus profile credentials and opens
 * a test connection for each. Both end by setting an alert message and the admin action.
 */
package com.obnotra.guru;

import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.guru.entities.guru.Environment;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiConstants;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.UserProfileEditor;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.miniserver.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class GuruProfileEditor extends KarmaDBiTool {

	private static com.obnotra.miniserver.util.Logger logger = Logger.getLogger(GuruProfileEditor.class);

	/**
	 * Guru name being edited plus the form rows, where index N across envs, profiles and conns
	 * describes one row; filled by initFromParameters.
	 */
	String aguru_conn_edit = null;
	String[] envs = null;
	String[] profiles = null;
	String[] conns = null;

	public GuruProfileEditor(KarmaDBi md) {
		super(md);

	}

	private void initFromParameters() {

		aguru_conn_edit = this.getRequest().getParameter("aguru_conn_edit");

		Hashtable<String, Object> params = getRequest().getParameters();

		// check all parameters
		Enumeration<String> enumeration = params.keys();

		// Arrays get one slot per three parameters, as each row sends env, profile and conn; e.g.
		// aguru_conn_edit plus rows 0 and 1 is 7 parameters, giving 7/3 = 2 slots. A row suffix
		// must be a number below that size, or parsing or indexing throws.
		envs = new String[params.size() / 3];
		profiles = new String[params.size() / 3];
		conns = new String[params.size() / 3];

		// loop through all parameters
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();

			logger.debug(
					"initFromParameters:  key=" + key + " getRequest().getParameter(key)=" + getRequest().getParameter(key));

			// The _ALL keys are skipped; the number after the prefix (10 characters for
			// gurup_env_) is the row index.
			if (key.startsWith("gurup_env_") && !key.equals("gurup_env_ALL")) {
				String eNum = key.substring(10, key.length());
				int e = Integer.parseInt(eNum);
				envs[e] = getRequest().getParameter(key);
			}

			if (key.startsWith("gurup_profile_") && !key.equals("gurup_profile_ALL")) {
				String pNum = key.substring(14, key.length());
				int p = Integer.parseInt(pNum);
				profiles[p] = getRequest().getParameter(key);
			}

			if (key.startsWith("gurup_conn_") && !key.equals("gurup_conn_ALL")) {
				String cNum = key.substring(11, key.length());
				int c = Integer.parseInt(cNum);
				conns[c] = getRequest().getParameter(key);
			}
		}
	}

	/**
	 * Merges the submitted rows like update but does not save them, then checks that this user may
	 * use the guru with profiles and tests a connection for every environment key using the
	 * assigned profile's account and password.
	 */
	public void test() {

		initFromParameters();

		logger.debug("test:  aguru_conn_edit=" + aguru_conn_edit);

		GuruProfileList gurucl = KarmaDBiFactory.getUserGuruProfileList(karmadbi.getUser());

		logger.debug("test:  gurucl=" + gurucl);

		List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();
		if (gurucle != null && gurucle.size() > 0) {

			logger.debug("test:  gurucle=" + gurucle);

			for (ListIterator<GuruProfileInfo> i = gurucle.listIterator(); i.hasNext();) {

				GuruProfileInfo guruci = i.next();
				logger.debug(("test:  guruci=" + guruci));
				logger.debug(("test:  guruci.getGuru=" + guruci.getGuru() + " aguru_conn_edit=" + aguru_conn_edit));
				// For each stored entry of this guru, the first row with equal environment and
				// connection gives it the new profile; the row is then blanked to empty strings so
				// the add pass below skips it and each row updates at most one entry.
				if (guruci.getGuru().equals(aguru_conn_edit)) {

					// now loop through envs
					for (int e = 0; e < envs.length; e++) {
						logger.debug(("test-loop:  envs[" + e + "]=" + envs[e]));
						if (envs[e] != null && envs[e].length() > 0) {
							logger.debug(("test:  guruci.getEnvironment=" + guruci.getEnvironment() + " envs[e]=" + envs[e]
									+ " guruci.getConnection=" + guruci.getConnection() + " conns[e]=" + conns[e]));
							if (guruci.getEnvironment().equals(envs[e]) && guruci.getConnection().equals(conns[e])) {
								guruci.setProfile(profiles[e]);
								envs[e] = "";
								conns[e] = "";
								profiles[e] = "";

								break;
							}
						}
					}
				}
			}
		}

		// for any new envs we must add, so check envs[e] not = "" again and do
		// add
		for (int e = 0; e < envs.length; e++) {
			logger.debug(("test-add:  e=" + e));
			// Rows still non-empty matched no stored entry and are appended as new entries for
			// this guru; null rows, from indices absent in the form, are skipped.
			if (envs[e] != null && envs[e].length() > 0) {
				logger.debug(("update-add:  envs[e]=" + envs[e]));
				GuruProfileInfo gpi = new GuruProfileInfo();
				gpi.setGuru(aguru_conn_edit);
				gpi.setEnvironment(envs[e]);
				gpi.setConnection(conns[e]);
				gpi.setProfile(profiles[e]);

				gurucl.add(gpi);
			}
		}

		String testConn = "";
		try {
			List<Environment> lle = new LinkedList<Environment>();
			List<ConnectionInfo> lli = new LinkedList<ConnectionInfo>();
			
			GuruListItem gli = null;
			
			// Search stops at the first guru with the edited name; gli is set only when its
			// credopt is Profile in any case, its status is released, the user has a non-empty
			// group list and userHasAccess passes, otherwise the error below is shown.
			for (int guruIdx = 0; guruIdx < KarmaDBiFactory.getGuruList().size(); guruIdx++) {
				GuruListItem tmp = KarmaDBiFactory.getGuruList().get(guruIdx);
				
				if(tmp.getName().equals(aguru_conn_edit)) {
					if(tmp.getCredopt() != null && tmp.getCredopt().equalsIgnoreCase("Profile")) {
						if(tmp.getStatus().equals("released")) {

							
							UserInfo u = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
							if(u.getGroups() == null || u.getGroups().length() == 0)
								break;
							if(tmp.userHasAccess(u))
								gli = tmp;
						}
					}
					break;
				}
			}
			if(gli == null) {
				setAlertMsg("Error; Invalid Guru (" + aguru_conn_edit + ") - Must select guru from List");
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return;
			}
			
			// The guru's menu file, resolved in the guru directory, is parsed to get its
			// environments and connection definitions.
			Guru guru = GuruReader.crGuru(KarmaDBiProperties.getGuruDir(gli.getMenuFile()));
			
			if(guru == null) {
				setAlertMsg("Error; Invalid Guru File (" + aguru_conn_edit + ") - Must select guru from List");
				setIAction(KarmaDBiConstants.ACTION_ADMIN);
				return;
			}				
			ConnectionList cel = guru.getConnectionList();
			// Select Env, then Connection, then Assign Profile
			lle.clear();
			for (int i = 0; i < guru.getEnvironmentList().size(); i++) {
				lle.add(guru.getEnvironmentList().get(i));
			}

			int idx = 0;

			ConnectionInfo testci = new ConnectionInfo();

			// Load the user's profile list
			KarmaDBiFactory.getUserProfileList(getUser());
			
			// Each key of an environment is tested separately; testConn records env label, key,
			// mapped connection title and profile so a failure message names the combination that
			// failed.
			for (ListIterator<Environment> i = lle.listIterator(); i.hasNext();) {
				Environment tmpe = i.next();
				
				Enumeration<String> ee = tmpe.getKeys();
				while(ee.hasMoreElements()) {
					String s = ee.nextElement();
					testci = new ConnectionInfo();
					
					// Profile lookup goes through the factory's stored list for the user; an empty
					// string is used when no entry exists.
					GuruProfileInfo gpi = GuruProfileEditor.findGuruProfileByGuruEnvConn(aguru_conn_edit,tmpe.getLabel(),s,karmadbi.getUser());
					String profile = "";
					if(gpi != null)
						profile = gpi.getProfile();
					
	
					logger.debug("testtest: - tmpe.getLabel()/s/tmpe.getConnectionMap(s)/profile == " + tmpe.getLabel() + "/" + s + "/" + tmpe.getConnectionMap(s) + "/"  + profile);
					testConn = tmpe.getLabel() + " : " + s + " : " + tmpe.getConnectionMap(s) + " : " + profile;
					
					List<ConnectionInfo> cList = cel.getConnectionInfo();
					for (ListIterator<ConnectionInfo> j = cList.listIterator(); j.hasNext();) {
						ConnectionInfo tmpci = j.next();
						// A guru connection is used when its title equals the name the environment
						// maps the key to; its type and URL are copied.
						if (tmpci.getTitle().equals(tmpe.getConnectionMap(s))) {
							logger.debug("testtest: - tmpci == " + tmpci);
							testci.setType(tmpci.getType());
							testci.setUrl(tmpci.getUrl());

							// credentials come from the assigned user profile
							UserProfileInfo upi = UserProfileEditor.findUserProfileByName(profile,getUser());
							testci.setAccount(upi.getAccount());
							testci.setPassword(upi.getPassword());
						} 
					}
					logger.debug("testtest: - testci == " + testci);
					// testci starts fresh for each key, so a key whose mapped title matches no
					// connection is tested with an empty ConnectionInfo; any exception from a test
					// ends the whole run.
					NDB.test(testci, karmadbi);
					
				}
			}

		} catch (Exception e) {
			// The first failure stops testing and its message follows the combination held in
			// testConn.
			setAlertMsg("Error testing connection - " + testConn + "\n\n" + e.getMessage());
			logger.error(e);
			setIAction(KarmaDBiConstants.ACTION_ADMIN);
			return;
		}

		// Reached only when every key of every environment tested without an exception.
		setAlertMsg("Guru Profile Assignment Test Successful");
		
		setIAction(KarmaDBiConstants.ACTION_ADMIN);
	}

	/**
	 * Applies the same merge as test to the user's guru-profile list and then saves it; on a save
	 * error the alert carries the exception message and the success message is not set.
	 */
	public void update() {

		initFromParameters();

		logger.debug("update:  aguru_conn_edit=" + aguru_conn_edit);

		GuruProfileList gurucl = KarmaDBiFactory.getUserGuruProfileList(karmadbi.getUser());

		logger.debug("update:  gurucl=" + gurucl);

		List<GuruProfileInfo> gurucle = gurucl.getGuruProfileInfo();
		if (gurucle != null && gurucle.size() > 0) {

			logger.debug("update:  gurucle=" + gurucle);

			for (ListIterator<GuruProfileInfo> i = gurucle.listIterator(); i.hasNext();) {

				GuruProfileInfo guruci = i.next();
				logger.debug(("update:  guruci=" + guruci));
				logger.debug(("update:  guruci.getGuru=" + guruci.getGuru() + " aguru_conn_edit=" + aguru_conn_edit));
				if (guruci.getGuru().equals(aguru_conn_edit)) {

					// now loop through envs
					for (int e = 0; e < envs.length; e++) {
						logger.debug(("update-loop:  envs[" + e + "]=" + envs[e]));
						if (envs[e] != null && envs[e].length() > 0) {
							logger.debug(("update:  guruci.getEnvironment=" + guruci.getEnvironment() + " envs[e]=" + envs[e]
									+ " guruci.getConnection=" + guruci.getConnection() + " conns[e]=" + conns[e]));
							if (guruci.getEnvironment().equals(envs[e]) && guruci.getConnection().equals(conns[e])) {
								guruci.setProfile(profiles[e]);
								envs[e] = "";
								conns[e] = "";
								profiles[e] = "";

								break;
							}
						}
					}
				}
			}
		}

		// for any new envs we must add, so check envs[e] not = "" again and do
		// add
		for (int e = 0; e < envs.length; e++) {
			logger.debug(("update-add:  e=" + e));
			if (envs[e] != null && envs[e].length() > 0) {
				logger.debug(("update-add:  envs[e]=" + envs[e]));
				GuruProfileInfo gpi = new GuruProfileInfo();
				gpi.setGuru(aguru_conn_edit);
				gpi.setEnvironment(envs[e]);
				gpi.setConnection(conns[e]);
				gpi.setProfile(profiles[e]);

				gurucl.add(gpi);
			}
		}

		try {
			KarmaDBiFactory.saveUserGuruProfileList(getUser(), gurucl);
		} catch (Exception e) {
			setAlertMsg("An error occurred while saving the Guru Profile list: " + e.getMessage());
			logger.error(e);
			setIAction(KarmaDBiConstants.ACTION_ADMIN);
			return;
		}

		setAlertMsg("Guru Profile Assignment Updated Successfully");
		
		setIAction(KarmaDBiConstants.ACTION_ADMIN);
		
	}	
	/**
	 * Returns the first entry of the user's guru-profile list whose guru, environment and
	 * connection all equal the arguments, or null when the list, its entries or a match is absent.
	 */
	public static GuruProfileInfo findGuruProfileByGuruEnvConn(String guru, String env, String conn,String user) {

		GuruProfileList gpl = KarmaDBiFactory.getUserGuruProfileList(user);
		logger.debug("findGuruProfileByGuruEnv::  gpl=" + gpl);
		if (gpl == null)
			return null;
		List gple = gpl.getGuruProfileInfo();
		logger.debug("findGuruProfileByGuruEnv::  gple=" + gple);
		if (gple == null)
			return null;

		logger.debug("findGuruProfileByGuruEnv::  before loop");

		for (ListIterator i = gple.listIterator(); i.hasNext();) {
			GuruProfileInfo gpi = (GuruProfileInfo) i.next();
			logger.debug("findGuruProfileByGuruEnv::  gpi.getGuru()=" + gpi.getGuru() + " guru=" + guru
					+ " gpi.getEnvironment()=" + gpi.getEnvironment() + " env=" + env + " gpi.getConnection()="
					+ gpi.getConnection() + " conn=" + conn);
			if (gpi.getGuru().equals(guru) && gpi.getEnvironment().equals(env) && gpi.getConnection().equals(conn))
				return gpi;
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose profile equals name, or null; entries with no profile never
	 * match, and guru, environment and connection are not compared.
	 */
	public static GuruProfileInfo findGuruProfileByName(String name,String user) {

		GuruProfileList gpl = KarmaDBiFactory.getUserGuruProfileList(user);
		logger.debug("findGuruProfileByName::  gpl=" + gpl);
		if (gpl == null)
			return null;
		List gple = gpl.getGuruProfileInfo();
		logger.debug("findGuruProfileByName::  gple=" + gple);
		if (gple == null)
			return null;

		logger.debug("findGuruProfileByName::  before loop");

		for (ListIterator i = gple.listIterator(); i.hasNext();) {
			GuruProfileInfo gpi = (GuruProfileInfo) i.next();
			logger.debug("findGuruProfileByName::  gpi.getGuru()=" + gpi.getGuru() + 
					" gpi.getEnvironment()=" + gpi.getEnvironment() + " gpi.getConnection()="
					+ gpi.getConnection() + " name=" + name);
			if (gpi.getProfile() != null && gpi.getProfile().equals(name))
				return gpi;
		}
		return null;
	}	
}
