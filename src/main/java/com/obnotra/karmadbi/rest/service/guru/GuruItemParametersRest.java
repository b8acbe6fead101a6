/*
 * Answers a REST request with a guru item's parameter list, with each parameter's current value
 * and selected options. run checks the item name and the user's access against the connection's
 * menu tree, which getGuruMenuItem searches recursively. It then settles the autorun mode and, for
 * some modes, copies tab-separated name=value pairs into the request, splitting them with
 * parseList. Select and checkbox parameters then either get their fixed options marked from the
 * request value or get their options rebuilt from an SQL query through DBAction. A failed option
 * load ends the request with an error status instead of the list.
 */
package com.obnotra.karmadbi.rest.service.guru;

import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Option;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.SelectParameter;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.guru.entities.menu.MenuItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.DBAction;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.entities.guru.GuruParameterListRest;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.server.MiniServerConfig;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class GuruItemParametersRest extends AbstractServiceRoute {
	private static Logger logger = Logger.getLogger(GuruItemParametersRest.class);

	@Override
	public boolean requiresAdmin() {
		// No admin role is needed because run checks access for each item against the user's menu
		// rights.
		return false;
	}

	public GuruItemParametersRest() {
		super();
	}

	@Override
	public void run() {
		getKarmaRest().getRequest().getParameter("method");
		KarmaDBi karmadbi = getKarmaDBi();
		// Becomes true only when the resolved autorun is autorun, true or hotlink, and it is sent
		// back with the parameter list.
		boolean isAutoSubmit = false;
		logger.debug("GuruItemParametersRest calling");

		String guruitem = karmadbi.getRequest().getParameter("guruitem");
		String guruparams = karmadbi.getRequest().getParameter("guruparams");
		logger.debug("GuruItemParametersRest:guruitem=guruparams=" + guruitem + "=" + guruparams + "=");

		if (guruitem == null || guruitem.equals("")) {
			logger.debug("GuruItemParametersRest::NULL");
			RestStatus restStatus = new RestStatus("Guru Item Error", "Guru Item Not Found", false);
			getKarmaRest().jsonReturn(restStatus);
			return;
		}

		String guruName = karmadbi.getRequest().getParameter("Connection");
		logger.debug("GuruItemParametersRest--karmadbi. FIND GURU ()=" + guruName);

		// The item definition is read from the guru entry's menu directory, while the menu tree
		// used for the access check comes from the same entry's menu file.
		String gurudir = KarmaDBiFactory.getGuruLitem(guruName).getMenuDir();
		GuruItem gurui = KarmaDBiFactory.getGuruEntry(guruitem, gurudir);
		GuruListItem guruListItem = KarmaDBiFactory.getGuruLitem(guruName);
		logger.debug("getGuruMenuValue gurui=" + guruListItem.toString());
		String gurufile = KarmaDBiProperties.getGuruDir(guruListItem.getMenuFile());
		Guru guru = GuruReader.crGuru(gurufile);
		logger.debug("getGuruMenuValue called - using : " + guru.getMenu());
		Menu guruMenu = guru.getMenu();
		MenuItem mi = getGuruMenuItem(guruMenu, guruitem);
		logger.debug("GuruItemParametersRest--karmadbi.getUserInfo()=" + karmadbi.getUserInfo() + "=");

		// getGuruMenuItem only returns items the user can access, so mi is null both when no item
		// has this file name and when the user may not open any item that does.
		if (mi == null || !mi.userHasAccess(karmadbi.getUserInfo())) {
			logger.debug("GuruItemParametersRest: userHasAccess=false -- guruitem=" + guruitem + "=" + "  mi=" + mi + "=");
			RestStatus restStatus = new RestStatus("No Access", "User does not have access to this Guru Item", false);
			getKarmaRest().jsonReturn(restStatus);
			return;
		}

		String autorun = "";

		if (gurui.getAutorun() != null) {
			autorun = gurui.getAutorun();
		}
		logger.debug("GuruItemParametersRest:autorun1=" + autorun);

		// a request parameter overrides the guru item's own autorun setting
		String ar = karmadbi.getRequest().getParameter("autorun");
		// The request can choose only these four modes; "true" takes effect only when it comes
		// from the item's own setting.
		if (ar != null && (ar.equals("autorun") || ar.equals("hotlink") || ar.equals("refresh") || ar.equals("onchange"))) {
			autorun = ar;
		}

		String autoSubmit = "";
		// For example, hotlink sets the action value to "RUN GURUH", while autorun or true sets
		// "RUN GURU".
		if (autorun.equals("autorun") || autorun.equals("true") || autorun.equals("hotlink")) {
			String valueStr = "RUN GURU";
			if (autorun.equals("hotlink")) {
				valueStr = "RUN GURUH";
			}
			autoSubmit = "parent.dbform.document.db_info.action.value = 'run';parent.dbform.document.db_info.db_action.value = '" + valueStr + "';"
					+ "parent.dbform.document.db_info.target = 'results';" + "parent.dbform.document.db_info.submit();";
			isAutoSubmit = true;
		}

		// Passed values are merged only in these three modes: onchange values are used as sent,
		// hotlink values are decoded once and refresh values twice.
		if (autorun.equals("hotlink") || autorun.equals("refresh") || autorun.equals("onchange")) {

			String pTmp = guruparams;

			// refresh parameters arrive encoded twice
			if (!autorun.equals("onchange") && guruparams != null) {
				try {
					pTmp = URLDecoder.decode(guruparams, MiniServerConfig.getEncoding());
					if (autorun.equals("refresh")) {
						guruparams = URLDecoder.decode(pTmp, MiniServerConfig.getEncoding());
					} else {
						guruparams = pTmp;
					}
				} catch (UnsupportedEncodingException e1) {
					// If decoding fails here, guruparams keeps its undecoded text.
					e1.printStackTrace();
				}
			}

			// guruparams holds tab separated name=value pairs
			if (guruparams != null && guruparams.length() > 0) {
				// For example, "a=1\tb=x%20y" becomes a=1 and b=x y. A pair with no '=' gets an
				// empty value, and a value containing '=' keeps only the text before its next '='.
				ArrayList<String> tl = parseList('\t', guruparams);
				for (int i = 0; i < tl.size(); i++) {
					ArrayList<String> nv = parseList('=', tl.get(i));
					String val = "";
					if (nv.size() > 1 && nv.get(1) != null) {
						val = nv.get(1);
					}
					logger.debug("runSqlOptions:nv=" + nv.get(0) + "/" + val + "=");
					String decodedStr = val;
					// A lone "%" is an incomplete escape that URLDecoder rejects, so it is passed
					// through as is; other malformed values fall into the catch below and are also
					// kept raw.
					if (!val.equals("%")) {
						try {
							decodedStr = URLDecoder.decode(val, MiniServerConfig.getEncoding());
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} catch (IllegalArgumentException e1) {
							logger.debug("runSqlOptions:value kept undecoded=" + val + "=");
							decodedStr = val;
						}
					}

					// These values are written into the request so that the parameter loop below
					// reads them like submitted form values.
					karmadbi.getRequest().putParameter(nv.get(0), decodedStr);
				}
			}

		}

		logger.debug("printGuruEntry:HERE==");

		DBAction dba = new DBAction(karmadbi);
		ArrayList<Parameter> pl = gurui.getParameterList();
		for (int i = 0; i < pl.size(); i++) {
			SelectParameter parm = null;
			Parameter p = pl.get(i);
			// Every parameter's value is replaced by the request value, which is null when none
			// was sent.
			String value = getKarmaRest().getRequest().getParameter(p.getName());
			p.setValue(value);
			logger.debug("printGuruEntry:set[" + i + "]=" + p);

			// Parameters of these two types are cast to SelectParameter.
			if (p.getType().equals("select") || p.getType().equals("checkbox")) {
				parm = (SelectParameter) p;
				// Fixed options are all cleared first, then only those equal to the request value
				// are marked, so a missing or empty value leaves none selected.
				if (!parm.getSelSource().equals("sql")) {
					for (int o = 0; o < parm.size(); o++) {
						Option opt = parm.getOption(o);
						opt.setSelected(false);
						String parmValue = karmadbi.getRequest().getParameter(parm.getName());

						if (parmValue != null && parmValue.length() > 0 && parmValue.equals(opt.getValue())) {
							opt.setSelected(true);
						}

					}
				} else {
					logger.error("printGEntry:TYPE_SEL_SQL");

					logger.error("printGEntry:setOptionList=1=" + parm);

					logger.error("printGEntry:setOptionList=2=" + parm.getQuery());

					// SQL-sourced options are rebuilt by running the parameter's own query on each
					// request.
					ArrayList<Option> opts = dba.runSqlOptions(parm, parm.getQuery());
					if (opts == null) {
						logger.debug("printGentry: runSqlOptions returns null");
						// run answers with an error status and stops here.
						RestStatus restStatus = new RestStatus("Guru Item Error", "Parameter options could not be loaded", false);
						getKarmaRest().jsonReturn(restStatus);
						return;
					}

					parm.setOptionList(opts);

				}
			}

		}

		// The result carries the filled parameter list, the resolved autorun mode and the
		// auto-submit flag.
		GuruParameterListRest guruParameterListRest = new GuruParameterListRest(pl, autorun, isAutoSubmit);
		jsonReturn(guruParameterListRest);
	}

	/**
	 * Searches the menu tree depth first for an accessible MenuItem whose file name equals
	 * guruitem. A node matches only if it has a parent, which excludes the root. A match found
	 * among children replaces the node's own match, and later children in sorted order replace
	 * earlier ones, so the last match wins.
	 */
	private MenuItem getGuruMenuItem(Menu m, String guruitem) {
		MenuItem thisMI = null;

		if (m.getParent() != null && m instanceof MenuItem) {
			MenuItem mi = (MenuItem) m;
			if (mi.userHasAccess(getKarmaDBi().getUserInfo())) {
				if (guruitem != null && guruitem.length() > 0) {
					if (mi.getFileName().equals(guruitem)) {
						thisMI = mi;
					}
				}
			}
		}

		List<String> ll = new LinkedList<String>();
		Hashtable<String,Menu> ht = new Hashtable<String,Menu>();

		for (int i = 0; i < m.size(); i++) {
			// Keys start with sequence numbers as strings, so they sort as text: 2 and 10 are visited as
			// "10", then "2". Each key also carries the child's index, so children with duplicate
			// sequences are all kept in ht and each is searched once.
			String key = Integer.toString(m.get(i).getSequence()) + " " + i;
			ll.add(key);
			ht.put(key, m.get(i));
		}

		Collections.sort(ll);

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
	 * Splits line at every delim. A leading delimiter or two in a row give empty strings, but a
	 * trailing empty piece is dropped. For example, "a=" gives ["a"], "=b" gives ["", "b"], and ""
	 * gives an empty list.
	 */
	public ArrayList<String> parseList(char delim, String line) {

		StringBuffer sb = new StringBuffer();

		ArrayList<String> al = new ArrayList<String>();
		int i;
		char c;

		for (i = 0; i < line.length(); i++) {
			c = line.charAt(i);
			if (c == delim) {
				al.add(sb.toString());
				sb = new StringBuffer();
			} else {
				sb.append(Character.toString(c));
			}
		}
		if (sb.length() > 0) {
			al.add(sb.toString());
		}

		return al;
	}
}
