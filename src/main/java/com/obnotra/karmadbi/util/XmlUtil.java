package com.obnotra.karmadbi.util;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small utilities that make Java XML parsing easier.
 */
public class XmlUtil {

	/**
	 * These values are the exact element and attribute names in the stored XML, so renaming a
	 * value stops existing files from matching. XNM_TRUE and XNM_FALSE are also the boolean
	 * spellings written by getBooleanName.
	 */
	public static final String XNM_FALSE = "false"; // node name boolean false
													// shortcut
	public static final String XNM_TRUE = "true"; // node name boolean true
													// shortcut
	public static final String XNM_GURU = "guru"; // root name
	public static final String XNM_GURUITEM = "guruitem"; // individual guru
															// item within a dir
	public static final String XNM_GURULIST = "guruList"; // root of guru list
	public static final String XNM_GURUMENU = "guruMenu"; // menu for a guru
	public static final String XNM_GURUFILE = "guruFile";
	public static final String XNM_AUTORUN = "autorun"; // tag to auto run in
														// hot config
	public static final String XNM_GURUDIR = "guruDir";
	public static final String XNM_AUTHOR = "author";
	public static final String XNM_MENU = "menu"; // Client menu
	public static final String XNM_MENUITEM = "menuitem"; // Client menuitem
	public static final String XNM_ENVIRONMENTS = "environments"; // list of
																	// environments
	public static final String XNM_STYLE = "style"; // environment style
	public static final String XNM_ENVIRONMENT = "environment"; // guru
																// environment
	public static final String XNM_GURUPROFILELIST = "guruProfileList";
	public static final String XNM_GURUPROFILEINFO = "guruProfileInfo";
	public static final String XNM_CONNECTIONLIST = "connectionList";
	public static final String XNM_CONNECTIONINFO = "connectionInfo";
	public static final String XNM_PROFILE = "profile";
	public static final String XNM_CREDOPT = "credOpt";
	public static final String XNM_USERPROFILELIST = "userprofileList";
	public static final String XNM_USERPROFILEINFO = "userprofileInfo";
	public static final String XNM_CONNECTIONMAP = "connectionMap";
	public static final String XNM_CONNECTIONID = "connectionId";
	public static final String XNM_CONNECTIONLABEL = "connection";
	public static final String XNM_PARAMETERS = "parameters"; // parameters in a
																// set
	public static final String XNM_PARAMETER = "parameter"; // individual
															// parameter
	public static final String XNM_DATASETS = "datasets"; // datasets in a set
	public static final String XNM_DATASET = "dataset"; // individual dataset
	public static final String XNM_ROW = "row"; // row in a grid
	public static final String XNM_COL = "col"; // column in a row
	public static final String XNM_COLSPAN = "colspan"; // span of the columns
	public static final String XNM_VIEW = "view"; // View list
	public static final String XNM_DISPLAY = "display"; // Font to display
	public static final String XNM_CHART = "chart";
	public static final String XNM_FIELD = "field"; // field for data selection
	public static final String XNM_QUERY = "query"; // query for data selection
	public static final String XNM_TITLE = "title"; // chart title
	public static final String XNM_LEGEND = "legend"; // chart legend
	public static final String XNM_POSITION = "position";
	public static final String XNM_PRECISION = "precision"; // chart floating
															// precision
	public static final String XNM_VALUES = "values"; // chart values
	public static final String XNM_XAXIS = "xaxis"; // chart xaxis
	public static final String XNM_XVALUES = "xvalues"; // xaxis values
	public static final String XNM_YAXIS = "yaxis"; // chart yaxis
	public static final String XNM_TYPE = "type"; // chart type
	public static final String XNM_LABEL = "label"; // chart label
	public static final String XNM_LAYOUTCLASS = "layoutClass"; // layout class
	public static final String XNM_ONCHANGE = "onchange"; // javascript function
															// onchange
	public static final String XNM_LABELS = "labels"; // direct labels
	public static final String XNM_ADMIN = "admin"; // administrative user
	public static final String XNM_DEFAULTOUTPUT = "defaultOutput";
	public static final String XNM_OUTPUT_PAGING = "outputPaging";
	public static final String XNM_ALLOWGURU = "allowGuru";
	public static final String XNM_ALLOWGURUDESIGNER = "allowGuruDesigner";
	public static final String XNM_ALLOWCONN = "allowConnection";
	public static final String XNM_NAME = "name";
	public static final String XNM_LASTRAN = "lastRan";
	public static final String XNM_FORCEBLANK = "forceBlank";
	public static final String XNM_HELPTEXT = "helptext";
	public static final String XNM_PLACEHOLDER = "placeholder";
	public static final String XNM_FIELDCLASS = "fieldClass";
	public static final String XNM_LABELCLASS = "labelClass";
	public static final String XNM_USER = "user";
	public static final String XNM_STATUS = "status";
	public static final String XNM_VALIDATION = "validation";
	public static final String XNM_REQUIRED = "required";
	public static final String XNM_LENGTH = "length";
	public static final String XNM_PARAMETERID = "parameterId";
	public static final String XNM_SIZE = "size";
	public static final String XNM_MAXLENGTH = "maxlength";
	public static final String XNM_DBTYPE = "dbtype";
	public static final String XNM_MATCHES = "matches";
	public static final String XNM_SQL = "sql"; // sql code
	public static final String XNM_ORDERBY = "orderby";
	public static final String XNM_ORDERBYTITLE = "orderbytitle";
	public static final String XNM_QUERYAPPEND = "queryAppend"; // append to the
																// query at the
																// end
	public static final String XNM_SQLLIST = "sqlList"; // SQL container list
	public static final String XNM_SQLITEM = "sqlItem"; // SQL item
	public static final String XNM_LOCKED = "locked"; // locked parameter
														// (report admin)
	public static final String XNM_OPTION = "option";
	public static final String XNM_VALUE = "value";
	public static final String XNM_DEFAULT = "default";
	public static final String XNM_SELSOURCE = "selSource";
	public static final String XNM_WHEREAND = "whereAnd";
	public static final String XNM_ACCOUNT = "account";
	public static final String XNM_PASSWORD = "password";
	public static final String XNM_SHARESTATUS = "shareStatus";
	public static final String XNM_SHAREDLIST = "shares";
	public static final String XNM_SHARE = "share";
	public static final String XNM_SHARETYPE = "shareType";
	public static final String XNM_USERLIST = "userList";
	public static final String XNM_GROUPLIST = "groupList";
	public static final String XNM_USERINFO = "userInfo";
	public static final String XNM_GROUPINFO = "groupInfo";
	public static final String XNM_EMAIL = "email";
	public static final String XNM_SQLLIMIT = "sqlLimit";
	public static final String XNM_ELAPSEDTIME = "elapsedtime";
	public static final String XNM_RESETCODE = "paswordResetCode";
	public static final String XNM_DB = "db";
	public static final String XNM_URL = "url";
	public static final String XNM_ATTRIBUTES = "attributes"; // db attributes
	public static final String XNM_ATTRIBUTE = "attribute"; // db attribute
	public static final String XNM_DRIVER = "driver";
	public static final String XNM_METADATADRIVER = "metaDataDriver";
	public static final String XNM_DATEIN = "dateIn";
	public static final String XNM_DATE = "date";
	public static final String XNM_DATETIME = "datetime";
	public static final String XNM_SHOWHIDE = "showhide";		// Button to show / hide selection tabs
	public static final String XNM_DRIVERLIST = "driverList";
	public static final String XNM_DRIVERINFO = "driverInfo";
	public static final String XNM_OUTPUTFORMATLIST = "outputFormatList";
	public static final String XNM_OUTPUTFORMATINFO = "outputFormatInfo";
	public static final String XNM_CLASSNAME = "className";
	public static final String XNM_SEQUENCE = "sequence";
	public static final String XNM_ID = "id";
	public static final String XNM_ALIGNMENT = "alignment";
	public static final String XNM_DSCOL = "dscol";
	public static final String XNM_HEADING = "heading";
	public static final String XNM_FORMAT = "format";
	public static final String XNM_GRITEM = "gritem";
	public static final String XNM_GRPARAMS = "grparams";
	public static final String XNM_GRCELLCOND = "grcellcond"; // Grid item cell
																// conditional
																// format ( code
																// )
	public static final String XNM_GRTITLE = "grtitle";
	public static final String XNM_GRGROUPS = "grgroups";
	public static final String XNM_WIDTH = "width";

	/**
	 * Used as the serializer's output encoding in writeXmlDocument.
	 */
	public static final String XML_ENCODING = "UTF-8";
	public static final String XML_XML = "XML";


	/**
	 * Get text from childNode
	 * 
	 * @param node
	 *            Node
	 * @return String
	 */
	public static String getTextChild(final Node node) {
		// Only the first child is read. If an element's text is split into several nodes, only the
		// first part comes back. If the first child is an element, the DOM node value is null.
		final Node cn = node.getFirstChild();
		if (cn == null)
			return null;
		return cn.getNodeValue();
	}

	/**
	 * Get a named boolean attribute from a node and convert to boolean
	 * Unspecified or no existent are converted to false
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @return boolean
	 */
	public static boolean getBooleanNamedAttr(final Node node, final String name) {
		final String v = getNamedAttr(node, name);
		// Matching ignores case, so "TRUE" and "True" give true. Any other value, such as "yes",
		// "1", "" or a missing attribute, gives false.
		if (v.equalsIgnoreCase(XmlUtil.XNM_TRUE))
			return true;
		return false;
	}

	/**
	 * Get a named attribute from a node and convert to int
	 * Unparseable or no existent are converted to 0
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @return int
	 */
	public static int getIntNamedAttr(final Node node, final String name) {
		// A missing attribute comes back as "", which fails to parse and so yields 0.
		final String v = getNamedAttr(node, name);
		int len = 0;
		// Any parse failure gives 0. For example "42" gives 42, while "4.2", "" and "3000000000"
		// (past int range) all give 0.
		try {
			len = Integer.parseInt(v);
		} catch (final Exception e) {
			len = 0;
		}
		return len;
	}

	/**
	 * Get named attribute from node
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @return String
	 */
	public static String getNamedAttr(final Node node, final String name) {
		// The "" default means a missing attribute gives an empty string rather than null. The
		// boolean and int readers depend on this.
		return getNamedAttr(node, name, "");
	}

	/**
	 * Get named attribute from node
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @param dValue
	 *            String
	 * @return String
	 */
	public static String getNamedAttr(final Node node, final String name, final String dValue) {
		// DOM returns no attribute map for non-element nodes such as text, so those give the
		// default.
		final NamedNodeMap nnm = node.getAttributes();
		if (nnm == null)
			return dValue;
		final Node n = nnm.getNamedItem(name);
		if (n == null)
			return dValue;
		return n.getNodeValue();
	}

	/**
	 * Get the first named child Node of a node
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @return Node
	 */
	public static Node getNamedChild(final Node node, final String name) {
		// Only direct children are searched, not deeper descendants. The name match is exact and
		// case-sensitive against the node name, prefix included. The first match in document order
		// wins.
		final NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node cn = nl.item(i);
			if (cn.getNodeName().equals(name))
				return cn;
		}
		return null;
	}

	/**
	 * Returns a named child's value, first text child existing
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @return String
	 */
	public static String getNamedChildValue(final Node node, final String name) {
		return getNamedChildValue(node, name, "");
	}

	/**
	 * Returns a named child's value, first text child existing
	 * 
	 * @param node
	 *            Node
	 * @param name
	 *            String
	 * @param dValue
	 *            String
	 * @return String
	 */
	public static String getNamedChildValue(final Node node, final String name, final String dValue) {
		String text = dValue;
		final Node cn = getNamedChild(node, name);
		// An empty element like <x/> has no children, so the default is kept. A first child that
		// is not text can still yield null.
		if (cn != null && cn.hasChildNodes())
			text = cn.getFirstChild().getNodeValue();
		return text;
	}

	/**
	 * Return a string value for boolean input
	 * 
	 * @param b
	 *            boolean
	 * @return String
	 */
	public static String getBooleanName(final boolean b) {
		// This is the inverse of getBooleanNamedAttr, so values written here read back unchanged.
		return b ? XmlUtil.XNM_TRUE : XmlUtil.XNM_FALSE;
	}

	/**
	 * Create an text variable node to be placed in the tree
	 * 
	 * @param name
	 *            String
	 * @param text
	 *            String
	 * @param document
	 *            Document
	 * @return Node
	 */
	public static Node crChildTextNode(final String name, final String text, final Document document) {
		// The text node must be created by the same document it is appended into, since DOM
		// rejects nodes from another document. Special characters in the text are escaped when
		// serialized.
		final Element element = document.createElement(name);
		final Node node = document.createTextNode(text);
		element.appendChild(node);
		return element;
	}

	/**
	 * Write an XML document out to a file
	 * 
	 * @param document
	 *            Document
	 * @param filename
	 *            String
	 * @throws IOException
	 */
	public static void writeXmlDocument(final Document document, final String filename) throws IOException {
		// Creates the file, or truncates an existing one.
		final FileOutputStream fos = new FileOutputStream(filename);
		try {
		// Arguments are output method, encoding and whether to indent. setIndent(1) indents one
		// space per nesting level.
		final OutputFormat of = new OutputFormat(XML_XML, XML_ENCODING, true);
		of.setIndent(1);
		of.setIndenting(true);
		final XMLSerializer serializer = new XMLSerializer(fos, of);
		// As a DOM Serializer
		serializer.asDOMSerializer();
		// Only the root element's tree is serialized. Comments or processing instructions that sit
		// beside the root in the document are not written.
		serializer.serialize(document.getDocumentElement());
		} finally {
			fos.close();
		}
	}
}
