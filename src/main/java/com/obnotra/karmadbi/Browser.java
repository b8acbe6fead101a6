/*
 * Renders the HTML pages of a database browser for one saved connection, picking the page from the
 * numeric br_action request parameter. action first calls initFromParameters, which resolves the
 * connection, parses br_action, br_subaction and tag, loads DBMetaData and records whether
 * catalogs and schemas are supported; every rendering method then reads those fields. Links are
 * built through href and qs, which put the action id and the encoded connection name back into the
 * next request, so each click produces a fresh call to action. Catalog, schema and table listings
 * are laid out column-first in four-column tables through boundChk, while action2 and the methods
 * ending in 2 produce an older nested-list layout.
 */
package com.obnotra.karmadbi;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.Column;
import com.obnotra.karmadbi.db.entities.DbEntityFormater;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.Schema;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * The engine for the browser frames. Displays connection, driver, catalog,
 * schema, table, column and index information of a database connection.
 */
public class Browser extends KarmaDBiTool {
	/**
	 * Shared by all instances; used for debug traces of the parsed parameters and for logging
	 * errors.
	 */
	private static Logger logger = Logger.getLogger(Browser.class);

	/**
	 * Raw value of the "Connection" request parameter; it is also the key used to look up
	 * connectionInfo for the current user.
	 */
	private String connection;

	/**
	 * URL-encoded form of connection; qs appends it to every generated link, so it must be set
	 * before any link is built.
	 */
	private String encConnection;

	/**
	 * Raw value of the "tag" request parameter; it may be null when the request carries no tag.
	 */
	private String tag;

	private ConnectionInfo connectionInfo;

	private DriverInfo driverInfo;

	/**
	 * Stays null until initFromParameters loads it; action and menu test it for null to skip pages
	 * and sections that query the database.
	 */
	private DBMetaData metaData = null;

	/**
	 * Parsed br_action; it falls back to AC_NONE when the parameter is missing or not numeric,
	 * which makes action render the frameset.
	 */
	private int brAction = 0;

	/**
	 * Parsed br_subaction; only menu reads it, to expand the list of table types under the Tables
	 * link.
	 */
	private int subAction = 0;

	/**
	 * Catalog/schema/table filter parsed from tag; tables() and tables2 overwrite its table name
	 * with "%".
	 */
	private TableTag currentTag = null;

	/**
	 * Set from supportsCatalogsInTableDefinitions; it decides whether catalog links, labels and
	 * inputs are written, and whether catalog() and schemas() list anything.
	 */
	private boolean isCatalog = false;

	private boolean isSchema = false;

	/**
	 * Opens a list; LISTTAB also opens a table, and ENDLISTTAB closes both in reverse order, so
	 * info rows must sit between the two.
	 */
	private static String LIST = "<UL class=browserl1>";

	private static String LISTTAB = LIST + "<TABLE border=0>";

	private static String ENDLIST = "</UL>";

	private static String ENDLISTTAB = "</TABLE>" + ENDLIST;

	private static String LI = "<LI class=browserl1>";

	private static String LIEND = "</LI>";

	/**
	 * Action ids are sent in br_action and matched by action and action2; they must stay distinct,
	 * and links built with href(id) depend on these exact numbers.
	 */
	private static final short AC_NONE = 0;

	private static final short AC_PROPERTIES = 1;

	private static final short AC_DRIVER = 2;

	private static final short AC_CATALOG = 3;

	private static final short AC_SCHEMA = 4;

	private static final short AC_TABLE = 5;

	/**
	 * AC_PROCEDURE, AC_INDEX and AC_TABLETYPE have no case in action; they are reached through
	 * action2, databaseLevelSelects and tables2.
	 */
	private static final short AC_PROCEDURE = 7;

	private static final short AC_CONNECTION = 8;

	private static final short AC_COLUMN = 9;

	private static final short AC_INDEX = 10;

	private static final short AC_TABLETYPE = 11;

	private static final short AC_MENU = 12;

	private static final short AC_MAIN = 13;

	/**
	 * Ids from 100 up are used only by the frame pages: catalog links lead to AC_CATALOG_SCHEMA or
	 * AC_SCHEMA_TABLE, and table links lead to AC_TABLE_DEF.
	 */
	private static final short AC_CATALOG_SCHEMA = 100;

	private static final short AC_SCHEMA_TABLE = 101;

	private static final short AC_TABLE_DEF = 102;

	/**
	 * Shown in place of a value when there is no driver metadata, or when the driver throws while
	 * producing it.
	 */
	private static final String NOSUPPORT = "Not Supported by Driver";

	/**
	 * The constructor
	 * 
	 * @param md
	 *            the KarmaDBi servlet environment
	 */
	public Browser(KarmaDBi md) {
		super(md);
	}

	/**
	 * Invoked to run functionality
	 * 
	 */
	public void action() {
		// Must run first, because every case below reads the fields it fills. If it returns early
		// because the connection is unknown, brAction keeps its initial AC_NONE, so the frameset
		// is drawn.
		initFromParameters();
		// These pages query tables or columns through metaData, so when it is null only the
		// closing tags are written, after the error already printed by initFromParameters.
		if (metaData == null
				&& (brAction == AC_TABLE || brAction == AC_SCHEMA_TABLE
						|| brAction == AC_COLUMN || brAction == AC_TABLE_DEF)) {
			prln("</body></html>");
			return;
		}

		logger.debug("brAction===" + brAction);
		switch (brAction) {
		case AC_NONE:
			frameset();
			break;

		case AC_MAIN:
			include("xtm/browser_top.xtm");
			include("xtm/browser_main.xtm");
			break;

		case AC_MENU:
			include("xtm/browser_menu.xtm");
			break;

		case AC_PROPERTIES:
			// Each case stores a subtitle on the request before browser_top.xtm is included, so
			// the subtitle exists when that header is rendered.
			karmadbi.getRequest().putParameter("BrowseSubMenu",
					": Properties");
			include("xtm/browser_top.xtm");
			properties();
			break;

		case AC_CONNECTION:
			karmadbi
					.getRequest()
					.putParameter("BrowseSubMenu",
							": Connection Information");
			include("xtm/browser_top.xtm");
			connection();
			break;

		case AC_DRIVER:
			karmadbi
					.getRequest()
					.putParameter("BrowseSubMenu",
							": Driver Information");
			include("xtm/browser_top.xtm");
			driver();
			break;

		case AC_CATALOG:
			karmadbi
					.getRequest()
					.putParameter("BrowseSubMenu",
							": Catalog Information");
			include("xtm/browser_top.xtm");
			try {
				catalog();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		case AC_TABLE_DEF:
			// The tag text comes from the request, so it is HTML-escaped before being placed in
			// the subtitle markup.
			karmadbi.getRequest().putParameter(
					"BrowseSubMenu",
					": Schema for <i>" + escapeHtml(currentTag.showTag())
							+ "</i>");
			include("xtm/browser_top.xtm");
			try {
				tableDefinition();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		case AC_SCHEMA:
			karmadbi
					.getRequest()
					.putParameter("BrowseSubMenu",
							": List of available Schemas/Authorization Ids");
			include("xtm/browser_top.xtm");
			try {
				schemas();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		// Draws the same schema page as AC_SCHEMA; the difference lies in the tag, which carries
		// the catalog picked in catalog(), so findMatchingSchemas narrows the list to that
		// catalog.
		case AC_CATALOG_SCHEMA:
			karmadbi
					.getRequest()
					.putParameter("BrowseSubMenu",
							": List of available Schemas/Authorization Ids");
			include("xtm/browser_top.xtm");
			try {
				schemas();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		case AC_TABLE:
			// A tag with a table name (a search pattern or a picked table) is shown in the
			// subtitle; otherwise the generic title is used.
			if (currentTag.isTableNameSet())
				karmadbi.getRequest().putParameter(
						"BrowseSubMenu",
						": List of available Tables for: " + escapeHtml(currentTag.tag()));
			else
				karmadbi.getRequest().putParameter("BrowseSubMenu",
						": List of available Tables");
			include("xtm/browser_top.xtm");
			try {
				tables();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		case AC_SCHEMA_TABLE:
			if (currentTag.isTableNameSet())
				karmadbi.getRequest().putParameter(
						"BrowseSubMenu",
						": List of available Tables for: " + escapeHtml(currentTag.tag()));
			else
				karmadbi.getRequest().putParameter("BrowseSubMenu",
						": List of available Tables");
			include("xtm/browser_top.xtm");
			try {
				tables();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		case AC_COLUMN:
			karmadbi.getRequest().putParameter("BrowseSubMenu",
					": Columns for table: " + escapeHtml(currentTag.tag()));
			include("xtm/browser_top.xtm");
			try {
				columns();
			} catch (SQLException e) {
				prerror(e);
			}
			break;

		default:
			frameset();
		}
		// No branch closes the body itself, so the closing tags are written once here for every
		// action, including the frameset ones.
		prln("</body></html>");
	}

	/**
	 * This method is called when showing the menu portion of the frames in the
	 * browser tool.
	 */
	public void menu() {
		// Both terms stay null when the feature is unsupported; the form at the end prints them
		// only under the same isCatalog and isSchema flags.
		String catalogTerm = null;
		String schemaTerm = null;
		prln("<ul>");
		prln("<li class=admin><a "
				+ href(AC_CONNECTION)+
				" target=brinfo onmouseover=\"window.status=''; return true;\">Connection</a><br></li>");
		prln("<li class=admin><a  "
				+ href(AC_DRIVER)+
				" target=brinfo onmouseover=\"window.status=''; return true;\">Driver</a><br></li>");
		prln("<li class=admin ><a "
				+ href(AC_PROPERTIES)+
				" target=brinfo onmouseover=\"window.status=''; return true;\">Properties</a><br></li>");

		// catalog
		if (isCatalog) {
			catalogTerm = "Catalog";
			try {
				// The driver's own wording is used as the label, for example "CATALOG" becomes
				// "Catalog"; on SQLException the default label is kept.
				if (getMD() != null)
					catalogTerm = properCase(getMD().getCatalogTerm());
			} catch (SQLException e) {
				catalogTerm = "Catalog";
			}
			prln("<li class=admin><a "
					+ href(AC_CATALOG)+
					" target=brinfo  onmouseover=\"window.status=''; return true;\">"
					+ catalogTerm+
					"</a><br>");
		}

		// schema
		if (isSchema) {
			schemaTerm = "Schema";
			try {
				if (getMD() != null)
					schemaTerm = properCase(getMD().getSchemaTerm());
			} catch (SQLException e) {
				schemaTerm = "Schema";
			}
			prln("<li class=admin><a "
					+ href(AC_SCHEMA)+
					" target=brinfo   onmouseover=\"window.status=''; return true;\">"
					+ schemaTerm+
					"</a><br>");
		}

		// table
		prln("<li class=admin><a "
				+ href(AC_MENU,
						"&br_subaction=" + AC_TABLE)+
						" onmouseover=\"window.status=''; return true;\">Tables</a><br>");
		// Table types are listed only when the menu was reloaded by the Tables link above and
		// metadata is available.
		if (subAction == AC_TABLE && metaData != null) {
			try {
				ArrayList tableTypes = metaData.getTableTypes(karmadbi);
				prln("<ul>");
				ListIterator types = tableTypes.listIterator();
				while (types.hasNext()) {
					String ttype = (String) types.next();
					// The type name is URL-encoded for the tabtype parameter, which tables() reads
					// to filter the list, while the link text shows the raw name.
					String encTtype = encode(ttype);
					prln("<li class=admin><a "
							+ href(AC_TABLE,
									"&tabtype=" + encTtype)+
									" target=brinfo onmouseover=\"window.status=''; return true;\">"
									+ ttype+
									"</a><br>");
				}
				prln("</ul>");

			} catch (SQLException e) {
				prerror(e);
				// On error the method returns before closing the outer list and before writing the
				// search inputs.
				return;
			}

		}

		prln ("</ul>");
		
		// Search inputs named mn_catalog, mn_schema and mn_table; when a level is unsupported a
		// hidden input keeps the field name present.
		prln("<center><table border=0 cellpadding=0 cellspacing=0><tr>");
		if (isCatalog)
			prln("<td class=browserfm>" + catalogTerm + "</td>");
		if (isSchema)
			prln("<td class=browserfm>" + schemaTerm + "</td>");
		prln("<td  class=browserfm>Table</td></tr><tr>");
		if (isCatalog)
			prln("<td class=browserfm><input class=browserfm name=mn_catalog size=10></td>");
		else
			prln("<input type=hidden name=mn_catalog>");
		if (isSchema)
			prln("<td><input class=browserfm name=mn_schema size=12></td>");
		else
			prln("<input type=hidden name=mn_schema>");
		prln("<td><input class=browserfm name=mn_table size=12></td></tr>");
		prln("</table></center>");
	}

	/**
	 * Collects parameters from the HttpServletRequest
	 * 
	 */
	public void initFromParameters() {
		connection = karmadbi.getRequest().getParameter("Connection");
		logger
				.debug("initFromParameters:connection:" + connection);
		// When the request has no Connection parameter, connectionInfo keeps whatever it already
		// held (null on a fresh instance), so the error below fires.
		if (connection != null) {
			connectionInfo = KarmaDBiFactory.getUserConnectionInfo(
					karmadbi.getUser(), connection);
			logger
					.debug("initFromParameters::" + connectionInfo);
		}
		if (connectionInfo == null) {
			prerror("Can not find DB Meta Data for Connection: " + connection);
			return;
		}
		logger
				.debug("initFromParameters::" + connectionInfo.toString());
		driverInfo = KarmaDBiFactory.getDriverInfo(connectionInfo.getType());
		tag = karmadbi.getRequest().getParameter("tag");
		// Built even when tag is null, so currentTag is never null after this point.
		currentTag = new TableTag(tag);

		String sBrAction = karmadbi.getRequest()
				.getParameter("br_action");
		try {
			// Integer.parseInt throws NumberFormatException on null as well as on bad text, so a
			// missing parameter also maps to AC_NONE.
			brAction = Integer.parseInt(sBrAction);
		} catch (NumberFormatException e) {
			brAction = AC_NONE;
		}

		// sub action for menu
		String sSubAction = karmadbi.getRequest().getParameter(
				"br_subaction");
		try {
			subAction = Integer.parseInt(sSubAction);
		} catch (NumberFormatException e) {
			subAction = AC_NONE;
		}
		// Encoded before any page output, because every href built later uses encConnection.
		encConnection = encode(connection);
		NDB ndb = new NDB(connectionInfo, karmadbi);

		try {
			// A SQLException here is both logged and printed, and metaData stays null, which
			// action uses to skip the database pages.
			metaData = ndb.getDBMetaData(connectionInfo, driverInfo);
		} catch (SQLException e) {
			logger.error(e);
			prerror(e);
			return;
		}
		if (metaData == null) {
			prerror("Can not find DB Meta Data for Connection: "
					+ connection);
			return;
		}

		// Both flags are reset for each request and stay false if the driver throws while
		// reporting support.
		isCatalog = false;
		isSchema = false;
		try {
			if (getMD() != null)
				isCatalog = getMD().supportsCatalogsInTableDefinitions();
			if (getMD() != null)
				isSchema = getMD().supportsSchemasInTableDefinitions();
		} catch (SQLException e) {
			isCatalog = false;
			isSchema = false;
			logger.error(e);
		}
		return;

	}

	/**
	 * Old code for doing the middle browser frame defaulting to tabbed display.
	 * This is largely obsoleted by <code>action</code>.
	 * 
	 */
	public void action2() throws SQLException {

		connection = karmadbi.getRequest().getParameter("Connection");
		connectionInfo = KarmaDBiFactory.getUserConnectionInfo(
				karmadbi.getUser(), connection);
		driverInfo = KarmaDBiFactory.getDriverInfo(connectionInfo.getType());
		tag = karmadbi.getRequest().getParameter("tag");
		currentTag = new TableTag(tag);
		try {
			encConnection = URLEncoder.encode(connection, KarmaDBiProperties
					.getEncodingType());
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			prerror(e);
			return;
		}

		String sBrAction = karmadbi.getRequest()
				.getParameter("br_action");
		try {
			brAction = Integer.parseInt(sBrAction);
		} catch (NumberFormatException e) {
			brAction = AC_NONE;
		}
		outputHeaders();
		NDB ndb = new NDB(connectionInfo, karmadbi);
		try {
			metaData = ndb.getDBMetaData(connectionInfo, driverInfo);
		} catch (SQLException e) {
			logger.error(e);
			prerror(e);
			return;
		}

		if (getMD() != null) {
			isCatalog = getMD().supportsCatalogsInTableDefinitions();
			isSchema = getMD().supportsSchemasInTableDefinitions();
		}
		// The outer LIST holds the connection title and the inner LIST holds the entries; each
		// entry is followed by its details only when brAction matches, so the chosen section
		// expands in place.
		prln(LIST);
		prln(connectionInfo.getTitle());
		prln(LIST);
		selectable("Properties", AC_PROPERTIES);
		if (brAction == AC_PROPERTIES) {
			properties();
		}
		selectable("Connection", AC_CONNECTION);
		if (brAction == AC_CONNECTION) {
			connection();
		}
		selectable("Driver", AC_DRIVER);
		if (brAction == AC_DRIVER) {
			driver();
		}
		if (isCatalog) {
			if (getMD() != null)
				selectable("Catalog: " + getMD().getCatalogTerm(),
						AC_CATALOG);
			if (brAction == AC_CATALOG || brAction == AC_TABLE
					|| brAction == AC_INDEX || brAction == AC_COLUMN
					|| brAction == AC_PROCEDURE || brAction == AC_TABLETYPE) {
				catalog();
			}
		}

		if (isSchema) {
			if (getMD() != null)
				selectable("Schema: " + getMD().getSchemaTerm(),
						AC_SCHEMA);

			if (brAction == AC_SCHEMA || brAction == AC_TABLE
					|| brAction == AC_INDEX || brAction == AC_COLUMN
					|| brAction == AC_PROCEDURE || brAction == AC_TABLETYPE) {
				schemas();
			}
		}

		selectable("Tables", AC_TABLE);
		// tables2 receives currentTag and replaces its table name with "%" while it runs.
		if (brAction == AC_SCHEMA || brAction == AC_TABLE
				|| brAction == AC_INDEX || brAction == AC_COLUMN
				|| brAction == AC_PROCEDURE || brAction == AC_TABLETYPE)
			tables2(currentTag);

		// Closes the inner list and then the outer list opened at the top.
		prln(ENDLIST);

		prln(ENDLIST);

		// For AC_CATALOG a second heading with the catalog term and the catalog tree from catalog2
		// follow the main list.
		if (isCatalog) {
			if (brAction == AC_CATALOG && getMD() != null)
				selectable("<" + properCase(getMD().getCatalogTerm()) + ">",
						AC_CATALOG);
			if (brAction == AC_CATALOG)
				catalog2();
		}
		outputTrailers();
	}

	// sets up the menu and the main info frames
	private void frameset() {
		// Left frame "brmenu" is 200 pixels wide and loads this tool with AC_MENU; right frame
		// "brinfo" takes the rest and loads AC_MAIN. Menu links target brinfo by that name.
		prln("<frameset cols=\"200,*\" frameborder=\"1\" framespacing=\"2\" border=\"1\" bordercolor=\"black\">"); 
		// The ${CGI} token is written into the markup as it stands; qs adds the action and
		// connection.
		prln("<frame frameborder=\"1\" name=\"brmenu\" title=\"Menu Frame\"  src=\"${CGI}?"
				+ qs(AC_MENU) + "\" noscroll noresize />");
		prln("<frame frameborder=\"1\" name=\"brinfo\" title=\"Info Frame\" src=\"${CGI}?"
				+ qs(AC_MAIN) + "\"/>");
		prln("</frameset>");
		prln("</html>");
	}

	// displays the properties of the database (connection in the browser)
	private void properties() {
		// User name and major version come first, and each is caught separately so one failing
		// call does not hide the other rows.
		prln(LISTTAB);
		try {
			info("User Name", (getMD() == null) ? NOSUPPORT : getMD().getUserName());
		} catch (SQLException e) {
			info("User Name", NOSUPPORT);
		}
		try {
			info("Major Version", (getMD() == null) ? NOSUPPORT : getMD().getDatabaseMajorVersion()
							+ "");
		} catch (SQLException e) {
			info("Major Version", NOSUPPORT);
		} catch (AbstractMethodError e) {
			info("Major Version", NOSUPPORT);
		}

		String error = null;
		Boolean bRetVal = null;
		Integer iRetVal = null;
		String sRetVal = null;
		// Every declared method of the JDBC DatabaseMetaData interface is scanned, with no fixed
		// order from getDeclaredMethods; only no-argument methods returning boolean, int or String
		// are kept and invoked on the driver's object.
		Method methods[] = DatabaseMetaData.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			error = null;
			if (!(methods[i].getReturnType() == boolean.class
					|| methods[i].getReturnType() == int.class || methods[i]
					.getReturnType() == String.class)
					|| methods[i].getParameterTypes().length != 0)
				continue;
			Object args[] = new Object[0];
			try {
				if (methods[i].getReturnType() == boolean.class) {
					if (getMD() != null)
						bRetVal = (Boolean) methods[i].invoke(getMD(), args);
				} else if (methods[i].getReturnType() == int.class) {
					if (getMD() != null)
						iRetVal = (Integer) methods[i].invoke(getMD(), args);
				} else if (methods[i].getReturnType() == String.class) {
					if (getMD() != null)
						sRetVal = (String) methods[i].invoke(getMD(), args);
				}
			} catch (IllegalArgumentException e) {
				error = e.getMessage();
			} catch (IllegalAccessException e) {
				error = e.getMessage();
			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps what the driver threw, such as a SQLException,
				// so the cause is shown instead of the wrapper.
				error = String.valueOf(e.getCause());
			} catch (AbstractMethodError e) {
				error = "Not Supported By Driver";
			}

			// The method name becomes the label, for example getUserName becomes "User Name"; an
			// error message replaces the value when the call failed.
			if (error != null)
				info(formatMethodName(methods[i].getName()), error);
			else if (methods[i].getReturnType() == boolean.class)
				info(formatMethodName(methods[i].getName()), bRetVal == null ? false
						: bRetVal.booleanValue());
			else if (methods[i].getReturnType() == int.class)
				info(formatMethodName(methods[i].getName()), iRetVal == null ? 0 : iRetVal
						.intValue());
			else if (methods[i].getReturnType() == String.class)
				info(formatMethodName(methods[i].getName()), sRetVal);
			else
				info(formatMethodName(methods[i].getName()), "??");

		}
		prln(ENDLISTTAB);
	}

	/**
	 * Displays the table definition information when requested by the user
	 * 
	 */
	public void tableDefinition() throws SQLException {

		prln("<blockquote>");
		prln("<pre class=schema>");
		// currentTag acts as the filter, so a tag holding a pattern can return several tables,
		// each followed by its formatted definition and indexes.
		ArrayList tables = metaData.getTables(currentTag, null, karmadbi);
		// The flag tells formatTable whether the same table name occurs more than once in the
		// result, for example in two schemas.
		boolean dups = checkDups(tables);
		Table t;
		ListIterator i = tables.listIterator();
		while (i.hasNext()) {
			t = (Table) i.next();
			prln(metaData.formatTable(t, karmadbi, dups));
			prln();
			prln(metaData.formatIndex(t, karmadbi));
			prln();
		}

		prln("</pre>");
		prln("</blockquote>");
	}

	/**
	 * Comparator ordering table tags by table name, used for checking
	 * duplicate table names
	 * 
	 * 
	 */
	public class objectListSorter implements Comparator {
		/**
		 * Both arguments are cast to TableTag, so lists handed to checkDups must hold TableTag
		 * instances, or a ClassCastException is thrown.
		 */
		public int compare(Object obj1, Object obj2) {
			return ((TableTag) obj1).getTableName().compareTo(
					((TableTag) obj2).getTableName());
		}
	}

	/**
	 * Method for checking for duplicate tables
	 * 
	 * @param list
	 *            contains a listing of tables and/or columns
	 * @return a boolean indicating whether duplicate entries exist
	 */
	public boolean checkDups(List list) {
		// assume listed items are sortable
		String lastObject = "";
		// copy list to keep from corrupting original and then sort the copy
		List sorted = new ArrayList(list);
		Collections.sort(sorted, new objectListSorter());

		ListIterator i = sorted.listIterator();
		while (i.hasNext()) {
			TableTag tt = (TableTag) i.next();
			if (lastObject.equals(tt.getTableName()))
				return true;
			lastObject = tt.getTableName();
		}
		return false;
	}

	// provide details of the connection being used
	private void connection() {
		prln(LISTTAB);
		info("Name", connectionInfo.getTitle());
		// The stored account value is passed through decrypt before it is displayed.
		info("Account", decrypt(connectionInfo.getAccount()));
		info("Driver", KarmaDBiFactory.getDriverInfo(connectionInfo.getType())
				.getDriver());
		info("Type", connectionInfo.getType());
		info("JDBC-URL", connectionInfo.getUrl());
		prln(ENDLISTTAB);
	}

	// provide details of the driver being used
	private void driver() {
		prln(LISTTAB);
		info("KARMADBI.Driver Name", driverInfo.getName());
		info("KARMADBI.Driver", driverInfo.getDriver());
		info("KARMADBI.MetaData Driver", driverInfo.getMetaDataDriver());

		try {
			info("Product Name", (getMD() == null) ? NOSUPPORT : getMD().getDatabaseProductName());
		} catch (SQLException e) {
			info("Product Name", NOSUPPORT);
		}

		try {
			info("Driver Name", (getMD() == null) ? NOSUPPORT : getMD().getDriverName());
		} catch (SQLException e) {
			info("Driver Name", NOSUPPORT);
		}

		try {
			info("Product Version", (getMD() == null) ? NOSUPPORT : getMD().getDatabaseProductVersion());
		} catch (SQLException e) {
			info("Product Version", NOSUPPORT);
		}
		// getDriverMajorVersion and getDriverMinorVersion declare no SQLException in JDBC, so
		// these rows need no try block.
		info("Driver Major Version", (getMD() == null) ? NOSUPPORT : getMD()
				.getDriverMajorVersion()
				+ "");
		info("Driver Minor Version", (getMD() == null) ? NOSUPPORT : getMD()
				.getDriverMinorVersion()
				+ "");
		prln(ENDLISTTAB);
	}

	// old tabbed code for catalog
	private void catalog2() throws SQLException {
		// Without catalog support a single "Not Supported" item is written instead of the tree.
		if (!isCatalog) {
			prln(LIST);
			nonselectable(NOSUPPORT);
			prln(ENDLIST);
			return;
		}
		ArrayList catalogs = metaData.getCatalogs(karmadbi);
		TableTag tt = new TableTag(tag);
		prln("<h2>Catalog Information</h2>");
		prln(LIST);
		ListIterator i = catalogs.listIterator();
		while (i.hasNext()) {
			String cat = (String) i.next();
			TableTag catTag = new TableTag();
			catTag.setCatalog(cat);
			selectable(cat, AC_CATALOG, "&tag=" + catTag.tag());
			// Every catalog becomes a link, but only the one matching the tag's catalog expands,
			// into schemas when the driver supports them and into the table, index and procedure
			// links otherwise.
			if ((tt.getCatalog() == null) || (!tt.getCatalog().equals(cat)))
				continue;
			else if (getMD() != null
					&& getMD().supportsSchemasInTableDefinitions()) {
				schemas();
			} else {
				// no schemas
				databaseLevelSelects(tt);
			}
		}
		prln(ENDLIST);

	}

	// returns the element at the index, or null when out of range
	private Object boundChk(ArrayList al, int ind) {
		// Callers compute indexes that may run past the end of the last column; null tells them to
		// skip that cell.
		if (ind < al.size())
			return al.get(ind);
		else
			return null;
	}

	// new tabbed code for catalogs
	private void catalog() throws SQLException {
		if (!isCatalog) {
			prln(LIST);
			nonselectable(NOSUPPORT);
			prln(ENDLIST);
			return;
		}
		ArrayList catalogs = metaData.getCatalogs(karmadbi);
		prln("<blockquote>");
		prln("<table border=0 width=80%>");
		int cols = 4;
		// rows is size/4 rounded up, and the element at j*rows+i fills columns top to bottom. With
		// 10 catalogs rows is 3, row 0 shows indexes 0, 3, 6 and 9, row 1 shows 1, 4 and 7, and
		// index 10 is out of range and skipped.
		int rows = catalogs.size() / cols;
		if (catalogs.size() % cols != 0)
			rows++;
		for (int i = 0; i < rows; ++i) {
			prln("<tr>");
			for (int j = 0; j < cols; ++j) {
				String cat = (String) boundChk(catalogs, j * rows + i);
				if (cat != null) {
					TableTag catTag = new TableTag();
					catTag.setCatalog(cat);
					pr("<td width=25% align=left>");
					// With schema support a catalog leads to its schema list; without it, a
					// catalog leads straight to its tables.
					sel(catTag, isSchema ? AC_CATALOG_SCHEMA : AC_SCHEMA_TABLE);
					prln("</td>");
				}
			}// for j
			prln("</tr>");
		}// for i
		prln("</table>");
		prln("</blockquote>");

	}

	// lists the schemas, limited to the current catalog where one is set
	private void schemas() throws SQLException {
		if (!isSchema) {
			prln(LIST);
			nonselectable(NOSUPPORT);
			prln(ENDLIST);
			return;
		}
		// The driver's schema names are wrapped as Schema objects in place, so findMatchingSchemas
		// and sel can read catalog information from them.
		ArrayList schemasAll = metaData.getSchemas(karmadbi);
		for (int k = 0; k < schemasAll.size(); k++)
			schemasAll.set(k, new Schema((String) schemasAll.get(k)));
		Schema schema = null;
		ArrayList schemas = findMatchingSchemas(schemasAll);
		prln("<blockquote>");
		prln("<table border=0 width=90%>");
		int cols = 4;
		int rows = schemas.size() / cols;
		if (schemas.size() % cols != 0)
			rows++;
		for (int i = 0; i < rows; ++i) {
			prln("<tr>");
			for (int j = 0; j < cols; ++j) {
				schema = (Schema) boundChk(schemas, j * rows + i);
				if (schema != null) {
					pr("<td width=25% align=left>");
					// When the driver knows catalogs but a schema does not carry one, the catalog
					// from the tag is attached so the link is fully qualified; with no catalog in
					// the tag either, the schema is printed as plain text; in every other case the
					// link is built from the schema as it is.
					if (isCatalog && !schema.isCatalogSet()
							&& currentTag.isCatalogSet()) {
						schema.setCatalog(currentTag.getCatalog());
						sel(schema, AC_SCHEMA_TABLE);
					} else if (isCatalog && !schema.isCatalogSet()
							&& !currentTag.isCatalogSet()) {
						prln(schema.showTag());
					} else {
						sel(schema, AC_SCHEMA_TABLE);
					}
					prln("</td>");
				}
			}// for j
			prln("</tr>");
		}// for i
		prln("</table>");
		prln("</blockquote>");

	}

	// keeps only the schemas belonging to the current catalog, when the
	// schemas carry catalog information
	private ArrayList findMatchingSchemas(ArrayList schemasAll) {
		// No filtering is done without catalog support or without a catalog in the tag.
		if (!isCatalog)
			return schemasAll;
		if (!currentTag.isCatalogSet())
			return schemasAll;
		Schema schema = null;
		// Only the first schema is checked: if it carries no catalog, the whole list is assumed to
		// carry none and is returned unfiltered. An empty list falls through and yields a new
		// empty list.
		if (schemasAll.size() > 0) {
			schema = (Schema) schemasAll.get(0);

			if (!schema.isCatalogSet())
				return schemasAll;
		}
		ArrayList al = new ArrayList();
		ListIterator i = schemasAll.listIterator();
		while (i.hasNext()) {
			schema = (Schema) i.next();
			if (schema == null)
				continue;
			// Exact, case-sensitive match of the tag's catalog against each schema's catalog.
			if (currentTag.getCatalog().equals(schema.getCatalog())) {
				al.add(schema);
			}
		}
		return al;
	}

	private void databaseLevelSelects(TableTag tt) throws SQLException {
		prln(LIST);

		// The tag is appended with toString and without URL encoding, unlike the tag links built
		// by sel, which use linkTag.
		selectable(
				"Tables",
				AC_TABLE,
				"&tag=" + tt.toString());
		if (brAction == AC_TABLE || brAction == AC_COLUMN
				|| brAction == AC_TABLETYPE)
			tables2(tt);

		selectable(
				"Index",
				AC_INDEX,
				"&tag=" + tt.toString());
		if (brAction == AC_INDEX)
			indexes(tt);

		selectable("Procedures", AC_PROCEDURE,
				"&tag=" + tt.toString());
		if (brAction == AC_PROCEDURE)
			procedures(tt);

		prln(ENDLIST);
	}

	// nested list of table types and tables for the given tag
	private void tables2(TableTag tt) throws SQLException {
		// The original table name is saved before the tag is overwritten with "%" to list every
		// table; only the table matching the saved name expands into its columns.
		String tableNm = tt.getTableName();
		tt.setTableName("%");
		ArrayList tables = metaData.getTables(tt, null, karmadbi);
		ArrayList tableTypes = metaData.getTableTypes(karmadbi);
		String tabtype = karmadbi.getRequest().getParameter("tabtype");

		Table table = null;
		prln(LIST);
		ListIterator types = tableTypes.listIterator();
		while (types.hasNext()) {
			String ttype = (String) types.next();
			selectable(ttype, AC_TABLETYPE, "&tabtype=" + ttype + "&tag="
					+ tt.toString());
			// Every type gets a link, but only the type named by the tabtype parameter expands
			// into its tables.
			if (tabtype == null)
				continue;
			else if (!tabtype.equals(ttype))
				continue;
			prln(LIST);
			ListIterator tabs = tables.listIterator();
			while (tabs.hasNext()) {
				table = (Table) tabs.next();
				if (!tabtype.equals(table.getType()))
					continue;
				// The same tag object is reused: its table name is set per table, so each link
				// carries that table, and columns2 receives the tag pointing at the matched table.
				tt.setTableName(table.getTableName());
				selectable(table.getTableName(), AC_COLUMN, "&tabtype="
						+ table.getType() + "&tag=" + tt.toString());
				if ((brAction == AC_COLUMN)
						&& table.getTableName().equals(tableNm))
					columns2(tt);
			}
			prln(ENDLIST);
		}
		prln(ENDLIST);
	}

	// Tables List for Frames without Tabs
	private void tables() throws SQLException {
		// Overwrites the requested table name with "%", so every table visible under the catalog
		// and schema of the tag is fetched once and then filtered by type.
		currentTag.setTableName("%");
		ArrayList tables = metaData.getTables(currentTag, null, karmadbi);
		ArrayList tableTypes = metaData.getTableTypes(karmadbi);
		String tabtype = karmadbi.getRequest().getParameter("tabtype");

		// A missing or blank tabtype shows one section per table type reported by the driver,
		// including sections with no tables.
		if (tabtype == null || tabtype.trim().length() <= 0) {

			for (int j = 0; j < tableTypes.size(); ++j) {
				tabtype = (String) tableTypes.get(j);
				// Types are trimmed before matching, while table types from getTables are compared
				// untrimmed in findMatchingTables.
				tabtype = tabtype.trim();
				tableListDisplay(findMatchingTables(tables, tabtype), tabtype);
			}
			return;
		}
		// if we got here then it is a not null value
		tabtype = tabtype.trim();
		tableListDisplay(findMatchingTables(tables, tabtype), tabtype);
	}

	// prints out tables normal links
	private void tableListDisplay(ArrayList tables, String tableType) {
		Table table = null;
		prln("<h3>Type: <i>" + escapeHtml(tableType) + "</i></h3>");
		prln("<blockquote>");
		prln("<table border=0 width=90%>");
		int cols = 4;
		// Same column-first four-column layout as catalog(); each cell links to the table's
		// definition page.
		int rows = tables.size() / cols;
		if (tables.size() % cols != 0)
			rows++;
		for (int i = 0; i < rows; ++i) {
			prln("<tr>");
			for (int j = 0; j < cols; ++j) {
				table = (Table) boundChk(tables, j * rows + i);
				if (table != null) {
					pr("<td width=25% align=left>");
					sel(table);
					prln("</td>");
				}
			}// for j
			prln("</tr>");
		}// for i
		prln("</table>");
		prln("</blockquote>");
	}

	// keeps only the tables of the given table type
	private ArrayList findMatchingTables(ArrayList tables, String tableType) {
		ArrayList al = new ArrayList();
		if (tables == null)
			return al;
		for (int i = 0; i < tables.size(); ++i) {
			Table table = (Table) tables.get(i);
			// Exact equals on the type string, so "TABLE" and "table" count as different types; a
			// null list gives an empty result.
			if (table.getType().equals(tableType))
				al.add(table);
		}
		return al;
	}

	// plain list of column names, used by the tabbed display
	private void columns2(TableTag tt) throws SQLException {
		// "%" asks for all columns of the table named in the tag; only the column names are
		// listed.
		ArrayList columns = metaData.getColumns(tt, "%", karmadbi);
		Column column = null;
		prln(LIST);
		ListIterator i = columns.listIterator();
		while (i.hasNext()) {
			column = (Column) i.next();
			nonselectable(column.getName());
		}
		prln(ENDLIST);
	}

	// column table with type, nullability and remarks, followed by the indexes
	private void columns() throws SQLException {
		ArrayList columns = metaData.getColumns(currentTag, "%", karmadbi);
		Column column = null;
		prln("<blockquote>");
		prln("<table border=0>");
		ListIterator i = columns.listIterator();
		while (i.hasNext()) {
			column = (Column) i.next();
			DbEntityFormater.describeColumn(column,true);
			// One row per column with name, type, nullability and remarks, each text produced by
			// DbEntityFormater.
			prln("<tr>");
			prln("<td class=browser width=200>" + column.getName() + "</td>");
			prln("<td class=browser width=200>" + DbEntityFormater.describeColumnType(column) + "</td>");
			prln("<td class=browser width=100>" + DbEntityFormater.describeColumnNull(column) + "</td>");
			prln("<td class=browser width=200>" + DbEntityFormater.describeColumnRemarks(column) + "</td>");
			prln("</tr>");
			
		}
		prln("</table>");
		prln("</blockquote>");
		// The indexes of the same table follow the column table; that section is skipped when no
		// index text is produced.
		indexes(currentTag);
	}

	// gets Indexes from the Catalog
	private void indexes(TableTag tt) throws SQLException {
		ArrayList indexes = metaData.getIndexes(tt, karmadbi);
		// describeIndex returns one string with entries separated by ';'; each entry becomes a
		// table row.
		String idxStr = DbEntityFormater.describeIndex(tt.getTableName(), indexes);
		
		// Null or blank text prints nothing, not even the heading.
		if (idxStr==null ||idxStr.trim().length()==0)
			return;
			
		{
			prln("<h3>Indexes for table: " + escapeHtml(tt.tag()) + "</h3>");
			prln("<blockquote>");
			prln("<table border=0>");
			String[] idxs = idxStr.split(";");
			for (int i = 0; i < idxs.length; i++) {
				prln("<tr>");
				prln("<td class=browser >" + idxs[i] + "</td>");
				prln("</tr>");
			}
			prln("</table>");
			prln("</blockquote>");
		}
	}

	// gets Procedure from the Catalog
	private void procedures(TableTag tt) throws SQLException {
		// Procedures are fetched with the tag as filter and listed as plain, non-clickable names.
		ArrayList procs = metaData.getProcedures(tt, karmadbi);
		Procedure proc = null;
		prln(LIST);
		ListIterator i = procs.listIterator();
		while (i.hasNext()) {
			proc = (Procedure) i.next();
			nonselectable(proc.getName());
		}
		prln(ENDLIST);
	}

	// generic info listed
	private void info(String title, String value) {
		// Writes one two-cell table row, so callers must wrap calls in LISTTAB and ENDLISTTAB.
		prln("<tr class=browserl1><td style='white-space: nowrap'  class=browserl1><b>" + title
				+ ": &nbsp; &nbsp; </b></td>" + "<td  class=browserl1>" + value
				+ " &nbsp; &nbsp; </td></tr>");
	}

	private void info(String title, boolean tf) {
		info(title, new Boolean(tf).toString());
	}

	private void info(String title, int value) {
		info(title, new Integer(value).toString());
	}

	// clickable select function
	private void selectable(String title, short action_id) {
		selectable(title, action_id, null);
	}

	private void selectable(String title, short action_id, String parms) {
		// Produces a list item that links to the given action, with parms appended to the query as
		// they are.
		prln(LI + a(action_id, parms) + title + "</a>" + LIEND);
	}

	private void sel(TableTag tag, short action_id) {
		// The link passes linkTag in the query, and its onClick calls the page's setTag script
		// with catalog, schema and table, using empty strings for parts that are not set; the
		// visible text is showTag.
		prln("<a class=browserl1 " + href(action_id, "&tag=" + tag.linkTag())
				+ " onClick=\"setTag('" + (tag.isCatalogSet() ? tag.getCatalog() : "")
				+ "','" + (tag.isSchemaSet() ? tag.getSchema() : "") + "','"
				+ (tag.isTableNameSet() ? tag.getTableName() : "") + "'); return true;\""
				+ " onmouseover=\"window.status=''; return true;\" >" + tag.showTag() + "</a>");
	}

	private void sel(Table table) {
		// Every table link leads to the AC_TABLE_DEF page for that table.
		sel(table, AC_TABLE_DEF);
	}

	private void nonselectable(String title) {
		prln(LI + title + LIEND);
	}

	// action tag
	private String a(short action_id, String parms) {
		return "<a class=browserl1 " + href(action_id, parms)
				+ " onmouseover=\"window.status=''; return true;\" >";
	}

	private String href(int action_id) {
		return href(action_id, null);
	}

	private String href(int action_id, String parms) {
		// Single-quoted href attribute, so parms must not contain a single quote.
		return "href='${CGI}?" + qs(action_id, parms) + "'";
	}

	private String qs(int action_id) {
		return qs(action_id, null);
	}

	private String qs(int action_id, String parms) {
		// For example, qs(AC_MENU, "&br_subaction=5") with connection "my db" gives
		// "action=browse&br_action=12&Connection=my+db&br_subaction=5"; parms must therefore begin
		// with '&'.
		StringBuffer sb = new StringBuffer("action=browse");
		sb.append("&br_action=" + action_id);
		if (encConnection != null)
			sb.append("&Connection=" + encConnection);
		if (parms != null)
			sb.append(parms);
		return sb.toString();
	}

	// invokes on driver level to get the meta data of database
	private java.sql.DatabaseMetaData getMD() {
		// Fetched again on every call; on SQLException the error is printed and null is returned,
		// which is why callers test for null before each use.
		if (metaData != null) {
			try {
				return metaData.getDatabaseMetaData();
			} catch (SQLException e) {
				prerror(e);
				return null;
			}
		} else
			return null;
	}

	// format the method names
	private String formatMethodName(String name) {
		if (name == null || name.length() == 0)
			return "";
		StringBuffer mn = new StringBuffer();
		char c;
		boolean prevCap = true;
		int spos = 0;
		// A leading "get" is dropped in any letter case. For example, getURL becomes "URL", and
		// supportsANSI92EntryLevelSQL becomes "Supports ANSI92 Entry Level SQL".
		if (name.toUpperCase().startsWith("GET"))
			spos = 3;
		mn.append(Character.toString(Character.toUpperCase(name.charAt(spos))));
		for (int i = spos + 1; i < name.length(); i++) {
			c = name.charAt(i);
			// A space goes only before an upper-case letter that follows a non-capital, so runs of
			// capitals such as ANSI stay together.
			if (Character.isUpperCase(c) && !prevCap)
				mn.append(" ");
			if (Character.isUpperCase(c))
				prevCap = true;
			else
				prevCap = false;
			mn.append(Character.toString(c));
		}
		return mn.toString();
	}

	// upper-cases the first character and lower-cases the rest
	public String properCase(String str) {
		StringBuffer sb = new StringBuffer();

		// For example, "SCHEMA" becomes "Schema" and "catalog" becomes "Catalog"; an empty string
		// returns an empty string.
		for (int i = 0; i < str.length(); i++) {
			if (i == 0) {
				sb.append(Character.toString(Character.toUpperCase(str.charAt(i))));
			} else {
				sb.append(Character.toString(Character.toLowerCase(str.charAt(i))));
			}

		}
		return sb.toString();
	}

	// HTML-escapes a string for display as text
	private String escapeHtml(String str) {
		// Null passes through as null, so string concatenation at the call site prints "null".
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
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

	// URL-encodes a string
	private String encode(String str) {
		String encStr = null;
		try {
			// Uses the encoding configured in KarmaDBiProperties; for example, a space becomes
			// '+'.
			encStr = URLEncoder.encode(str, KarmaDBiProperties
					.getEncodingType());
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			prerror(e);
			// When the encoding name is rejected, the error is printed and the raw string is used
			// unencoded.
			encStr = str;
		}
		return encStr;
	}

}
