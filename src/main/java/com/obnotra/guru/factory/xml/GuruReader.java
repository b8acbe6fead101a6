/*
 * Parses XML definition files into in-memory objects and keeps each top-level result in a static
 * cache keyed by file path. crGuruItem, crGuruList and crGuru share the same sequence: a cache
 * lookup, a validating DOM parse, a walk over the root element's children that hands each
 * recognised child to a smaller cr* builder, and finally storing the result with set. The builders
 * take a DOM node and copy its attributes into a new entity, so they can be called in any order
 * and keep no state of their own. crGuruProfileList also asks isGuruupdated whether any accessible
 * guru menu file has changed before it reuses a cached profile list.
 */
package com.obnotra.guru.factory.xml;

import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.guru.entities.guru.Chart;
import com.obnotra.guru.entities.guru.DataSet;
import com.obnotra.guru.entities.guru.Environment;
import com.obnotra.guru.entities.guru.EnvironmentList;
import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Option;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.Query;
import com.obnotra.guru.entities.guru.SelectParameter;
import com.obnotra.guru.entities.guru.View;
import com.obnotra.guru.entities.menu.GuruList;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.guru.entities.menu.MenuItem;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.util.XmlUtil;
import com.obnotra.miniserver.util.CacheItem;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class reads the Guru items
 * from the xml file
 *
 *
 */
public class GuruReader extends XmlUtil{


	private static Logger logger = Logger.getLogger(GuruReader.class);
	/**
	 * Hold the Guru items in a hashtable
	 * that gets updated whenever the date on the
	 * file changes.  An in memory cache...
	 */
	private static Hashtable<String, CacheItem> guruCache = new Hashtable<String, CacheItem>();

	/**
	 * Get an item from the cache
	 * @param fileName
	 * @return
	 */
	public static CacheItem getCacheItem(String fileName) {
		// Returns null when nothing is stored under this exact path string, and callers read null
		// as "not cached".
		return guruCache.get(fileName);
	}

	/**
	 * Put the item into the cache
	 * @param ci
	 */
	public static void set(CacheItem ci) {
		// Keyed by the item's own file name, so callers must set the file name first; a later item
		// for the same path replaces the earlier one.
		guruCache.put(ci.getFileName(), ci);
	}


	/**
	 * Read a Guru Item object from the filesystem
	 * @param file
	 * @return
	 */
	public static GuruItem crGuruItem(String file) {

		// Create a File instance
		File docFile = new File(file);

		// The lookup uses the path exactly as given, so two different spellings of the same file
		// get separate cache entries.
		CacheItem ci = getCacheItem(file);

		// The cached object is reused only when isFileUpdated reports false; otherwise the file is
		// parsed again and the entry is replaced.
		if (ci != null && !ci.isFileUpdated()) {
			logger.debug("Returning item from cache: " + file);
			return (GuruItem) ci.getObject();
		}

		logger.debug("Reading: " + file);

		// Created before parsing so that a failed or partial parse still returns, and caches, an
		// object holding whatever was filled in before the error.
		GuruItem guru = new GuruItem();


		Document doc = null;
		// Try to parse the file
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With validation on, DTD errors go to DefaultHandler, whose error and warning methods
			// do nothing, so only fatal errors stop the parse, as a SAXException caught below.
			dbf.setValidating(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());

			doc = db.parse(docFile);

			// The root is taken as the document's first child, and it must be the element named
			// guruitem.
			Node top = doc.getFirstChild();

			if ( top == null || !top.getNodeName().equals("guruitem")) {
				logger.error("Document is NULL: ");
				// This early return skips the caching below, so the same file is parsed again on
				// the next call.
				return guru;
			}

			// Get the attributes
			guru.setLabel(getNamedAttr(top, "label"));
			guru.setAutorun(getNamedAttr(top, "autorun"));
			guru.setDefaultOutput(getNamedAttr(top, "defaultOutput"));

			// Get the actual children
			NodeList nl = top.getChildNodes();
			// The child list includes whitespace text nodes; they match no name and are passed
			// over.
			for (int i = 0; i < nl.getLength(); i++) {

				Node node = nl.item(i);

				// If more than one parameters or datasets element is present, the last one read
				// replaces the earlier lists.
				if (node.getNodeName().equals("parameters")) {
					guru.setParameterList(crParameterList(node));
				} else if (node.getNodeName().equals("datasets")) {
					guru.setDataSetList(crDataSetList(node));
				}

			}
		} catch (Exception e) {

			// The exception is logged and swallowed, and control falls through so the partially
			// built item is still cached and returned.
			logger.error("Problem parsing the file: " + e.getMessage());
			e.printStackTrace();

		}

		logger.debug("Caching/re-caching item: " + file);
		logger.debug("Guru - Reader: " + guru.getLabel() + " " + guru.getDataSetList().size());

		// Put the item in the cache
		ci = new CacheItem();

		ci.setFileName(file);
		// The read time is stored with the object so the cache entry can later be compared against
		// the file.
		ci.setLastRead(new Date());
		ci.setObject(guru);

		set(ci);

		return guru;

	}


	/**
	 * Create the DataSetList
	 * @param node
	 * @return
	 */
	public static ArrayList<DataSet> crDataSetList(Node node) {

		// Each dataset child becomes one DataSet, kept in document order; the sequence attribute
		// is stored but this list is not sorted by it.
		ArrayList<DataSet> dsl = new ArrayList<DataSet>();

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			if (cn.getNodeName().equals("dataset")) {

				NodeList dsnl = cn.getChildNodes();

				DataSet ds = new DataSet();

				ds.setLabel(getNamedAttr(cn, "label"));
				ds.setLayoutClass(getNamedAttr(cn, "layoutClass"));
				ds.setSequence(getIntNamedAttr(cn,"sequence"));

				for (int d = 0; d < dsnl.getLength(); d++) {
					Node dNode = dsnl.item(d);
					// Text nodes are skipped; a second query, view or chart element replaces the
					// first, and unknown element names are ignored.
					if (dNode.getNodeType() == Node.TEXT_NODE) {
						continue;
					}

					if (dNode.getNodeName().equals("query")) {
						ds.setQuery(crQuery(dNode));
					} else if (dNode.getNodeName().equals("view")) {
						ds.setView(crView(dNode));
					} else if (dNode.getNodeName().equals("chart")) {
						ds.setChart(crChart(dNode));
					}


				}

				// Add the completed Data Set
				dsl.add(ds);

			}
		}

		return dsl;

	}

	/**
	 * Copies the chart attributes verbatim as strings, with no parsing or defaults; the element's
	 * children are not read.
	 */
	public static Chart crChart(Node node) {
		Chart c = new Chart();

		c.setType(getNamedAttr(node, "type"));
		c.setTitle(getNamedAttr(node, "title"));
		c.setLegend(getNamedAttr(node, "legend"));
		c.setLabels(getNamedAttr(node, "labels"));
		c.setPosition(getNamedAttr(node, "position"));
		c.setValues(getNamedAttr(node, "values"));

		c.setXaxis(getNamedAttr(node, "xaxis"));
		c.setXvalues(getNamedAttr(node, "xvalues"));
		c.setYaxis(getNamedAttr(node, "yaxis"));
		c.setPrecision(getNamedAttr(node, "precision"));

		return c;

	}

	/**
	 * Create the Query
	 * @param node
	 * @return
	 */
	public static Query crQuery(Node node) {

		Query q = new Query();

		// connectionId and type are stored as read; resolving the connection is left to whatever
		// runs the query.
		String cid = getNamedAttr(node, "connectionId");
		q.setConnectionId(cid);

		String type = getNamedAttr(node, "type");
		q.setType(type);

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			// The three independent ifs mean that if sql, orderby or queryAppend appears more than
			// once, the last occurrence wins.
			if (cn.getNodeName().equals("sql")) {
				q.setQueryString(getTextChild(cn));
			}

			if (cn.getNodeName().equals("orderby")) {
				q.setOrderBy(getTextChild(cn));
			}

			if (cn.getNodeName().equals("queryAppend")) {
				q.setQueryAppend(getTextChild(cn));
			}
		}

		return q;
	}



	/**
	 * Create the view
	 * @param node
	 * @return
	 */
	public static View crView(Node node) {

		View view = new View();

		// The display attribute is stored unchanged; fields are added in document order, and their
		// sequence attribute is only recorded.
		String disp = getNamedAttr(node, "display");
		view.setDisplay(disp);

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {

			Node cn = nl.item(i);

			if (cn.getNodeName().equals("field")) {

				Field field = new Field();

				field.setHeading(getNamedAttr(cn, "heading"));
				// The alignment string is turned into an alignment type by Field.getAlignmentType
				// rather than stored raw.
				field.setAlignment(Field.getAlignmentType(getNamedAttr(cn,
						"alignment")));
				field.setFormat(getNamedAttr(cn, "format"));
				field.setOrderBy(getNamedAttr(cn, "orderby"));
				field.setOrderByTitle(getNamedAttr(cn,"orderbytitle"));

				field.setSequence(getIntNamedAttr(cn, "sequence"));

				field.setDsCol(getNamedAttr(cn, "dscol"));
				field.setGRItem(getNamedAttr(cn, "gritem"));
				field.setGRParams(getNamedAttr(cn, "grparams"));
				field.setGRcellConditions(getNamedAttr(cn, "grcellcond"));
				field.setGRTitle(getNamedAttr(cn, "grtitle"));
				field.setGRTitle(getNamedAttr(cn, "grtitle"));
				field.setWidth(getNamedAttr(cn, "width"));
				// The field's own autorun and defaultOutput attributes are stored for the gr item
				// it links to, separately from the guru item's attributes of the same names.
				field.setGRAutorun(getNamedAttr(cn, "autorun"));
				field.setGrGroups(getNamedAttr(cn, "grgroups"));
				field.setGrDefaultOutput(getNamedAttr(cn, "defaultOutput"));

				// Add the completed field to the view
				view.add(field);

			}

		}

		return view;

	}

	/**
	 * Create a Parameter list from the Parameters node
	 * @param node
	 * @return
	 */
	public static ArrayList<Parameter> crParameterList(Node node) {

		// Each parameter child becomes either a SelectParameter or a plain Parameter, chosen by
		// its type attribute, then gets the common attributes.
		ArrayList<Parameter> pl = new ArrayList<Parameter>();

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			if (cn.getNodeName().equals("parameter")) {

				String type = getNamedAttr(cn, "type");
				Parameter parm = null;

				// Both select and checkbox types need a set of choices, so both become
				// SelectParameter; any other type, for example text, becomes a plain Parameter.
				if (type.equals("select") || type.equals("checkbox")) {

					parm = new SelectParameter();
					((SelectParameter) parm).setOnchange(getNamedAttr(cn,
							"onchange"));

					// With selSource "sql", every non-text child is passed to crQuery and the last
					// one is kept; any other selSource takes the choices from option children
					// instead.
					if (getNamedAttr(cn, "selSource").equals("sql")) {
						NodeList ql = cn.getChildNodes();
						for (int d = 0; d < ql.getLength(); d++) {
							Node qNode = ql.item(d);
							if (qNode.getNodeType() == Node.TEXT_NODE) {
								continue;
							}
							((SelectParameter) parm).setQuery(crQuery(qNode));

						}

					} else {
						((SelectParameter) parm).setOptionList(crOptionList(cn));
					}

				} else {
					parm = new Parameter();

				}

				// The common attributes are set after the subtype-specific ones, so both kinds of
				// parameter get them in the same way.
				parm.setValidation(getNamedAttr(cn, "validation"));
				parm.setLabel(getNamedAttr(cn, "label"));
				parm.setDefault(getNamedAttr(cn, "default"));
				parm.setSelSource(getNamedAttr(cn, "selSource"));
				parm.setWhereAnd(getNamedAttr(cn, "whereAnd"));
				parm.setName(getNamedAttr(cn, "name"));
				parm.setRequired(getBooleanNamedAttr(cn, "required"));
				parm.setType(type);
				parm.setDbType(getNamedAttr(cn, "dbtype"));
				// A missing or empty dbtype defaults to "STRING", matches to "EXACT" and
				// forceBlank to "N"; for example, a parameter with no dbtype attribute ends up
				// with dbType "STRING".
				if (parm.getDbType() == null || parm.getDbType().length() == 0) {
					parm.setDbType("STRING");
				}
				parm.setMatches(getNamedAttr(cn, "matches"));
				if (parm.getMatches() == null || parm.getMatches().length() == 0) {
					parm.setMatches("EXACT");
				}
				// maxlength, size, row, col and colspan are read as integers through
				// getIntNamedAttr, and the layout classes and texts as strings.
				parm.setMaxLength(getIntNamedAttr(cn, "maxlength"));
				parm.setSize(getIntNamedAttr(cn, "size"));
				parm.setRow(getIntNamedAttr(cn, "row"));
				parm.setCol(getIntNamedAttr(cn, "col"));
				parm.setColSpan(getIntNamedAttr(cn, "colspan"));
				parm.setLabelClass(getNamedAttr(cn, "labelClass"));
				parm.setFieldClass(getNamedAttr(cn, "fieldClass"));
				parm.setForceBlank(getNamedAttr(cn, "forceBlank"));
				parm.setHelptext(getNamedAttr(cn, "helptext"));
				parm.setPlaceholder(getNamedAttr(cn, "placeholder"));
				if ( parm.getForceBlank() == null || parm.getForceBlank().length() == 0) {
					parm.setForceBlank("N");
				}

				pl.add(parm);

			}
		}

		return pl;
	}

	/**
	 * Static method to create an OptionList from an XML
	 * file.  It reads for the "option" node and will
	 * generate a List out of it. If it doesn't have an
	 * option node it will skip it.
	 * @param node
	 * @return
	 */
	public static ArrayList<Option> crOptionList(Node node) {

		// Only option children are collected, in document order; with none, the result is an empty
		// list rather than null.
		ArrayList<Option> pl = new ArrayList<Option>();

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			if (cn.getNodeName().equals("option")) {
				Option opt = new Option();
				opt.setValue(getNamedAttr(cn, "value"));
				opt.setLabel(getNamedAttr(cn, "label"));
				// The default attribute is read as a boolean, so more than one option can be
				// marked as default.
				opt.setDefault(getBooleanNamedAttr(cn, "default"));

				pl.add(opt);
			}

		}
		return pl;

	}


	/**
	 * Static method to create a GuruList
	 * object by parsing the GuruList.xml file
	 * @param file
	 * @return
	 */
	public static GuruList crGuruList(String file) {
		// Create a File instance
		File docFile = new File(file);

		// Follows the same cache-then-parse sequence as crGuruItem, but the result is cast to
		// GuruList on a cache hit.
		CacheItem ci = getCacheItem(file);

		if (ci != null && !ci.isFileUpdated()) {
			logger.debug("Returning item from cache: " + file);
			return (GuruList) ci.getObject();
		}

		logger.debug("Reading: " + file);

		GuruList gurul = new GuruList();


		Document doc = null;
		// Try to parse the file
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());

			doc = db.parse(docFile);

			Node top = doc.getFirstChild();

			// The root must be named guruList; a mismatch returns the empty list without caching
			// it and without logging.
			if ( top == null || !top.getNodeName().equals("guruList")) {
				return gurul;
			}

			// Get the actual children
			NodeList nl = top.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {

				Node node = nl.item(i);

				// Whitespace text is skipped here, so the else branch below logs only real
				// non-guru nodes such as comments or unexpected elements.
				if ( node.getNodeType() == Node.TEXT_NODE) {
					continue;
				}

				if (node.getNodeName().equals("guru")) {
					GuruListItem guruli = new GuruListItem();
					guruli.setSequence(getIntNamedAttr(node,"sequence"));
					guruli.setName(getNamedAttr(node, "name"));
					// The guruDir attribute is stored as the item's menu directory, and credOpt as
					// its credential option.
					guruli.setMenuDir(getNamedAttr(node, "guruDir"));
					guruli.setAuthor(getNamedAttr(node, "author"));
					guruli.setCredopt(getNamedAttr(node, "credOpt"));
					logger.debug("crGuruList: name=" + guruli.getName() + " credOpt=" + guruli.getCredopt() + " debug=" + getNamedAttr(node, "credOpt"));
					guruli.setStatus(getNamedAttr(node, "status"));
					gurul.add(guruli);
				} else {
					logger.error("ERROR: GURUL: " + node.getNodeName());
				}

			}
		} catch (Exception e) {

			logger.error("Problem parsing the file: " + e.getMessage());
			e.printStackTrace();

		}

		logger.debug("Caching/re-caching item: " + file);

		// Put the item in the cache
		ci = new CacheItem();

		ci.setFileName(file);
		ci.setLastRead(new Date());
		ci.setObject(gurul);

		set(ci);

		return gurul;

	}

	/**
	 * Static method to create a guru
	 * object by parsing the xml file
	 * returns a prepared GURU before a query
	 * is issued.
	 * @param file
	 * @return
	 */
	public static Guru crGuru(String file) {

		// Create a File instance
		File docFile = new File(file);

		// Same cache-then-parse sequence as the other top-level readers; the cached object is cast
		// to Guru.
		CacheItem ci = getCacheItem(file);

		if (ci != null && !ci.isFileUpdated()) {
			logger.debug("Returning item from cache: " + file);
			return (Guru) ci.getObject();
		}

		logger.debug("Reading: " + file);

		Guru guru = new Guru();


		Document doc = null;
		// Try to parse the file
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());

			doc = db.parse(docFile);

			Node top = doc.getFirstChild();

			// The root must be named guru; otherwise the error is logged and the empty Guru is
			// returned without being cached.
			if ( top == null || !top.getNodeName().equals("guru")) {
				logger.error("ERROR: No guru found in " + file);
				return guru;
			}

			// Get the attributes
			guru.setLabel(getNamedAttr(top, "label"));

			// Get the actual children
			NodeList nl = top.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {

				Node node = nl.item(i);

				// guruMenu is built by crMenu with a null menu, which creates the root Menu that
				// the nested menus hang from.
				if (node.getNodeName().equals("guruMenu")) {
					guru.setMenu(crMenu(null, node));
				} else if (node.getNodeName().equals("connectionList")) {
					guru.setConnectionList(crConnectionList(node));
				} else if (node.getNodeName().equals("environments")) {
					guru.setEnvironmentList(crEnvironmentList(node));
				} else if (node.getNodeName().equals("style")) {
					// The style text is taken from the first child node only, and an empty style
					// element leaves the style unset.
					if (node.getFirstChild() != null) {
						guru.setStyle(node.getFirstChild().getTextContent());
					}
				}

			}
		} catch (Exception e) {

			logger.error("Problem parsing Guru file: " + file + " Error: " + e.getMessage());
			e.printStackTrace();

		}

		logger.debug("Caching/re-caching item: " + file);

		// Put the item in the cache
		ci = new CacheItem();

		ci.setFileName(file);
		ci.setLastRead(new Date());
		ci.setObject(guru);

		set(ci);

		return guru;

	}

	/**
	 * Builds the menu tree recursively: each menu child becomes a submenu that is filled by a
	 * recursive call and then added, and each menuitem becomes a leaf; element names match
	 * case-insensitively, and the menu passed in, or a new one for null, is returned.
	 */
	public static Menu crMenu(Menu menu, Node tree) {

		if (menu == null) {
			menu = new Menu();
		}

		// Get the actual children
		NodeList nl = tree.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
		
			if (node.getNodeName().equalsIgnoreCase("menu")) {
				Menu subMenu = new Menu();
				// The parent link is set before recursing, so items deeper in the tree can already
				// reach their ancestors while they are built.
				subMenu.setParent(menu);
				subMenu.setLabel(getNamedAttr(node, "label"));
				subMenu.setId(getIntNamedAttr(node, "id"));
				subMenu.setSequence(getIntNamedAttr(node, "sequence"));
				subMenu.setGroupList(getNamedAttr(node, "groupList"));
				crMenu(subMenu, node);
				menu.add(subMenu);
			} else if (node.getNodeName().equalsIgnoreCase("menuitem")) {
				MenuItem mi = new MenuItem();
				mi.setParent(menu);
				mi.setLabel(getNamedAttr(node, "label"));
				// The guruFile attribute is stored as the menu item's file name, which names the
				// guru item file that the entry opens.
				mi.setFileName(getNamedAttr(node, "guruFile"));
				mi.setId(getIntNamedAttr(node, "id"));
				mi.setSequence(getIntNamedAttr(node, "sequence"));
				mi.setGroupList(getNamedAttr(node, "groupList"));
				menu.add(mi);
			}
		}

		return menu;

	}

	/**
	 * Each environment child becomes an Environment holding a label, a default flag string, and a
	 * map from connection ids to connection names.
	 */
	public static EnvironmentList crEnvironmentList(Node node) {

		EnvironmentList envList = new EnvironmentList();

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {

			Node cn = nl.item(i);

			if (cn.getNodeName().equals("environment")) {
				Environment env = new Environment();
				env.setLabel(getNamedAttr(cn, "label"));
				env.setDefault(getNamedAttr(cn, "default"));

				//Loop through the connection maps
				NodeList subNodes = cn.getChildNodes();
				for ( int j=0; j<subNodes.getLength(); j++) {
					Node subNode = subNodes.item(j);
					// Each connectionMap adds one pair from connectionId to connection; other
					// children are ignored.
					if ( subNode != null && subNode.getNodeName() != null && subNode.getNodeName().equals("connectionMap")) {
						env.addConnectionMap(getNamedAttr(subNode, "connectionId"), getNamedAttr(subNode, "connection"));
					}
				}
				envList.add(env);
			}
		}
		return envList;
	}

	/**
	 * Returns true when the installed guru list is not cached or has changed; otherwise it checks
	 * each released guru the user may access and returns true as soon as one menu file is not
	 * cached or has changed.
	 */
	public static boolean isGuruupdated(String userId) {
		logger.debug("getGuruupdated: userId=" + userId);

		// This lookup finds an entry only if the guru list was read earlier under exactly this
		// path.
		CacheItem ci = getCacheItem(KarmaDBiProperties.getGuruDir("InstalledGurus.xml"));
		if (ci != null && !ci.isFileUpdated()) {
			GuruList gurul = KarmaDBiFactory.getGuruList();
			for (int i=0; i<gurul.size(); i++) {
				// Gurus whose status is not exactly "released" are skipped, and so are users with
				// no groups or without access to that guru.
				if (!gurul.get(i).getStatus().equals("released")) {
					continue;
				}
				UserInfo u = KarmaDBiFactory.getUserInfo(userId);
				if (u.getGroups() == null || u.getGroups().length() == 0
					|| !gurul.get(i).userHasAccess(u)) {
					continue;
				}
				String gurufile = KarmaDBiProperties.getGuruDir(gurul.get(i).getMenuFile());
				// ci is reused here for each guru's menu file; a single uncached or changed file
				// is enough to report an update.
				ci = getCacheItem(gurufile);
				if (ci == null || ci.isFileUpdated()) {
					return(true);
				}
			}
			return(false);
		} else {
			return(true);
		}
	}

	/**
	 * This method never stores its result in the cache, so a cache hit depends on an entry stored
	 * under the same path elsewhere.
	 */
	public static GuruProfileList crGuruProfileList(String userId) {
		logger.debug("crGuruProfileList: userId=" + userId);

		// Create a File instance
		String fileName=KarmaDBiProperties.getUserDataDir("" + userId + ".grp");
		File docFile = new File(fileName);

		CacheItem ci = getCacheItem(fileName);

		// The cached list is reused only when no accessible guru has changed and the profile file
		// itself is unchanged.
		if (!isGuruupdated(userId) && ci != null && !ci.isFileUpdated()) {
			logger.debug("Returning item from cache: " + fileName);
			return (GuruProfileList) ci.getObject();
		}

		GuruProfileList guruUserlist = new GuruProfileList();
		// When the file is cached and unchanged but isGuruupdated reported a change, parsing is
		// skipped and the new empty list is returned.
		if (ci == null || ci.isFileUpdated()) {
			Document doc = null;
			// Try to parse the file
			try {

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(true);

				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setErrorHandler(new DefaultHandler());

				doc = db.parse(docFile);

				Node top = doc.getFirstChild();

				// The root must be named guruProfileList; otherwise the error is logged and the
				// empty list is returned.
				if ( top == null || !top.getNodeName().equals("guruProfileList")) {
					logger.error("ERROR: No guruProfileList found in " + fileName);
					return guruUserlist;
				}

				NodeList nl = top.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node cn = nl.item(i);

					if (cn.getNodeName().equals("guruProfileInfo")) {
						guruUserlist.add(crGuruProfileInfo(cn));
					}
				}
			} catch (Exception e) {

				logger.error("Problem parsing GuruProfileList file: " + fileName + " Error: " + e.getMessage());
				e.printStackTrace();

			}
		} 

		return guruUserlist;
	}

	/**
	 * Copies the four attributes that tie a guru to the environment, connection and profile chosen
	 * for it.
	 */
	public static GuruProfileInfo crGuruProfileInfo(Node node) {

		GuruProfileInfo guruConnInfo = new GuruProfileInfo();

		guruConnInfo.setGuru(getNamedAttr(node, "guru"));
		guruConnInfo.setEnvironment(getNamedAttr(node, "environment"));
		guruConnInfo.setConnection(getNamedAttr(node, "connection"));
		guruConnInfo.setProfile(getNamedAttr(node, "profile"));

		return guruConnInfo;
	}

	/**
	 * This creates a connection list by adding
	 * each of the connection info items.
	 * @param node
	 * @return
	 */
	public static ConnectionList crConnectionList(Node node) {

		// Each connectionInfo child becomes one ConnectionInfo, in document order; other children
		// are ignored.
		ConnectionList connList = new ConnectionList();

		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			if (cn.getNodeName().equals("connectionInfo")) {
				connList.add(crConnectionInfo(cn));
			}

		}

		return connList;
	}

	/**
	 * Reads the connection's fixed attributes and then the name/value pairs from its attributes
	 * child.
	 */
	public static ConnectionInfo crConnectionInfo(Node node) {

		ConnectionInfo connInfo = new ConnectionInfo();

		connInfo.setTitle(getNamedAttr(node, "title"));
		connInfo.setAccount(getNamedAttr(node, "account"));
		connInfo.setPassword(getNamedAttr(node, "password"));
		connInfo.setType(getNamedAttr(node, "type"));
		connInfo.setDb(getNamedAttr(node, "db"));
		connInfo.setUrl(getNamedAttr(node, "url"));

		// Get all the attributes
		Node attrNode = getNamedChild(node, "attributes");
		// Get the actual children

		NodeList nl = attrNode.getChildNodes();

		// Each attribute element adds one name/value pair to the connection, and a repeated name
		// is passed to setAttribute again.
		for (int i = 0; i < nl.getLength(); i++) {
			Node cn = nl.item(i);

			if (cn.getNodeName().equals("attribute")) {
				connInfo.setAttribute(getNamedAttr(cn, "name"),
						getNamedAttr(cn, "value"));
			}
		}

		return connInfo;
	}
}
