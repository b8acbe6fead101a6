/*
 * Writes report items, guru configurations, guru lists and profile lists out as XML files. Each
 * public write method builds a DOM tree in memory in a new Xerces DocumentImpl and passes it to
 * the inherited writeXmlDocument with the given filename. The private cr* helpers each build one
 * subtree. They take the shared Document because DOM nodes must be created by the document that
 * will own them. Every method is static and no state is kept between calls, so each write starts
 * from an empty document.
 */
package com.obnotra.guru.factory.xml;

import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruProfileList;
import com.obnotra.guru.entities.guru.Chart;
import com.obnotra.guru.entities.guru.DataSet;
import com.obnotra.guru.entities.guru.Environment;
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
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.util.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extends XmlUtil so that writeXmlDocument and getBooleanName can be called unqualified from these
 * static methods.
 */
public class GuruWriter extends XmlUtil{

	/**
	 * The root guruitem carries label, autorun and defaultOutput. Its children come out in append
	 * order: parameters first, then datasets. An IOException can only come from the final write,
	 * after the whole tree is built.
	 */
	public static void writeGuruItem(GuruItem guru, String filename) throws IOException {
		Document document = new DocumentImpl();
		Element root = document.createElement("guruitem");
    	root.setAttribute("label", guru.getLabel());
    	root.setAttribute("autorun", guru.getAutorun());
    	root.setAttribute("defaultOutput", guru.getDefaultOutput());
    	root.appendChild(crParametersSection(guru, document));
		root.appendChild(crDataSetsSection(guru, document));
		document.appendChild(root);
		writeXmlDocument(document, filename);
	}
	
	/**
	 * Builds a query element whose single sql child holds three adjacent text nodes: query string,
	 * order-by and append. No separator is inserted between them, so the serialized text is their
	 * plain concatenation. For example, "SELECT a FROM t" followed by " ORDER BY a" and "" gives
	 * "SELECT a FROM t ORDER BY a". Any spacing must already be in the values.
	 */
	private static Element crQuerySection(Query q, Document document) {
		Element element = document.createElement("query");
		element.setAttribute("type", q.getType());
		element.setAttribute("connectionId", q.getConnectionId());
		Element eChild = document.createElement("sql");
		Node nChild = document.createTextNode(q.getQueryString()); 
		eChild.appendChild(nChild);
		Node oChild = document.createTextNode(q.getOrderby()); 
		Node apChild = document.createTextNode(q.getQueryAppend());
		eChild.appendChild(oChild);
		eChild.appendChild(apChild);
		element.appendChild(eChild);
		return element;
	}
	
	/**
	 * Writes one field element per view entry, in index order from 0 to size-1. Numeric sequence
	 * and dscol go through String.valueOf. Several attribute names differ from their getters, such
	 * as autorun from getGRAutorun and defaultOutput from getGrDefaultOutput, so renaming a getter
	 * must not change the attribute name.
	 */
	private static Element crViewSection(View v, Document document) {
		Element elView = document.createElement("view");
		elView.setAttribute("display", v.getDisplay());
		for(int i = 0; i <  v.size(); i++) {
			Field field = v.get(i);
	    		Element element = document.createElement("field");
	    		element.setAttribute("sequence", String.valueOf(field.getSequence()));
	    		element.setAttribute("alignment", field.getAlignmentString());
	    		element.setAttribute("dscol", String.valueOf(field.getDsCol()));
	    		element.setAttribute("heading", field.getHeading());
	    		element.setAttribute("orderby", field.getOrderBy());	
	    		element.setAttribute("orderbytitle", field.getOrderByTitle());
	    		element.setAttribute("format", field.getFormat());
	    		element.setAttribute("gritem", field.getGRItem());
	    		element.setAttribute("grparams", field.getGRParams());
	    		element.setAttribute("grcellcond", field.getGRcellConditions());
	    		element.setAttribute("grtitle", field.getGRTitle());
	    		element.setAttribute("width", field.getWidth()); 
	    		element.setAttribute("autorun", field.getGRAutorun());
	    		element.setAttribute("defaultOutput", field.getGrDefaultOutput());
	    		element.setAttribute("grgroups", field.getGrGroups());
	    		elView.appendChild(element);
		}
		return elView;
	}
	
	/**
	 * The chart is a flat element with ten string attributes and no children.
	 */
	private static Element crChartSection(Chart c, Document document) {
		Element elChart = document.createElement("chart");
		elChart.setAttribute("type", c.getType());
		elChart.setAttribute("title", c.getTitle());
		elChart.setAttribute("legend", c.getLegend());
		elChart.setAttribute("labels", c.getLabels());
		elChart.setAttribute("position", c.getPosition());
		elChart.setAttribute("values", c.getValues());
		elChart.setAttribute("xaxis", c.getXaxis());
		elChart.setAttribute("xvalues", c.getXvalues());
		elChart.setAttribute("yaxis", c.getYaxis());
		elChart.setAttribute("precision", c.getPrecision());
		return elChart;
	}
	
	/**
	 * Each dataset keeps its list order and gets sequence, label and layoutClass. It then gets
	 * query, view and chart children in that fixed order. All three helpers dereference their
	 * argument, so each dataset needs a query, a view and a chart.
	 */
	private static Element crDataSetsSection(GuruItem guru, Document document) {
		Element datasets = document.createElement("datasets");
		ArrayList<DataSet> dsl = guru.getDataSetList();
		for(int i = 0; i <  dsl.size(); i++) {
			DataSet ds = dsl.get(i);
	    		Element element = document.createElement("dataset");
	    		element.setAttribute("sequence", String.valueOf(ds.getSequence()));
	    		element.setAttribute("label", ds.getLabel());
	    		element.setAttribute("layoutClass", ds.getLayoutClass());
	    		element.appendChild(crQuerySection(ds.getQuery(), document));
	    		element.appendChild(crViewSection(ds.getView(), document));
	    		element.appendChild(crChartSection(ds.getChart(), document));
	    		datasets.appendChild(element);
		}
		return datasets;
	}
	
	/**
	 * Every parameter gets the common attributes. Booleans are written through getBooleanName and
	 * ints through String.valueOf, so with a size of 20 the attribute reads "20".
	 */
	private static Element crParametersSection(GuruItem guru, Document document) {
		Element parameters = document.createElement("parameters");
		ArrayList<Parameter> pl = guru.getParameterList();
		for(int i = 0; i <  pl.size(); i++) {
			Parameter parm = pl.get(i);
	    		Element element = document.createElement("parameter");
	    		element.setAttribute("label", parm.getLabel());
	    		element.setAttribute("default", parm.getDefault());
	    		element.setAttribute("whereAnd", parm.getWhereAnd());
	    		element.setAttribute("selSource", parm.getSelSource());
	    		element.setAttribute("name", parm.getName());
	    		element.setAttribute("type", parm.getType());
	    		element.setAttribute("validation", parm.getValidation());
	    		element.setAttribute("dbtype", parm.getDbType());
	    		element.setAttribute("matches", parm.getMatches());
	    		element.setAttribute("required", getBooleanName(parm.isRequired()));
	    		element.setAttribute("size", String.valueOf(parm.getSize()));  
	    		element.setAttribute("col", String.valueOf(parm.getCol()));  
	    		element.setAttribute("colspan", String.valueOf(parm.getColSpan()));   
	    		element.setAttribute("row", String.valueOf(parm.getRow()));   
	    		element.setAttribute("maxlength",  String.valueOf(parm.getMaxLength()));
	    		element.setAttribute("fieldClass", parm.getFieldClass());
	    		element.setAttribute("labelClass", parm.getLabelClass());
	    		element.setAttribute("forceBlank", parm.getForceBlank());
			// getType must not be null here. For select and checkbox types the parameter is cast
			// to SelectParameter, so those types must be SelectParameter instances or a
			// ClassCastException stops the write. onchange is written for both option-based and
			// query-based choices.
			if (parm.getType().equals("select")||parm.getType().equals("checkbox")){
				// choices come either from fixed options or from a query
				if(parm.getSelSource().equals("opt")){
					// Any selSource other than "opt", including a different letter case, takes the
					// query branch.
					crOptions((SelectParameter)parm, document, element);
				}
				else{
					element.appendChild(crQuerySection(((SelectParameter)parm).getQuery(),document));
				}
				element.setAttribute("onchange", ((SelectParameter)parm).getOnchange());
			}
	    		parameters.appendChild(element);
		}
		return parameters;
	}
	
    	/**
    	 * Option elements are appended straight under the parameter element, with no wrapper, in
    	 * index order. The default flag is written through getBooleanName.
    	 */
    	private static void crOptions(SelectParameter sParm, Document document, Element parent) {
		for(int i = 0; i <  sParm.size(); i++) {
			Option opt = sParm.getOption(i);
			Element option = document.createElement("option");
			option.setAttribute("value", opt.getValue());
			option.setAttribute("label", opt.getLabel());
			option.setAttribute("default", getBooleanName(opt.isDefault()));
			parent.appendChild(option);
		}
    	}

	/**
	 * The root guruList gets one guru element per entry, in list order. The guruDir attribute is
	 * filled from getMenuDir and credOpt from getCredopt.
	 */
	public static void writeGuruList(GuruList guruList, String filename) throws IOException {
		Document document = new DocumentImpl();
		Element root = document.createElement("guruList");
		for(int i = 0; i < guruList.size(); i++) {
			GuruListItem guruli = guruList.get(i);
			Element element = document.createElement("guru");
			element.setAttribute("sequence", String.valueOf(guruli.getSequence()));
			element.setAttribute("name", guruli.getName());
			element.setAttribute("guruDir", guruli.getMenuDir());
			element.setAttribute("author", guruli.getAuthor());
			element.setAttribute("credOpt", guruli.getCredopt());
			element.setAttribute("status", guruli.getStatus());
			root.appendChild(element);
		}
		document.appendChild(root);
        	writeXmlDocument(document, filename);
	}
	
	/**
	 * The root guru carries label. Its children are appended in the order guruMenu,
	 * connectionList, environments, style.
	 */
	public static void writeGuru(Guru guru, String filename) throws IOException {
		Document document = new DocumentImpl();
		Element root = document.createElement("guru");
		root.setAttribute("label", guru.getLabel());
	    root.appendChild(crMenuSection(guru, document));
		root.appendChild(crConnectionSection(guru, document));
		root.appendChild(crEnvironmentSection(guru, document));
		root.appendChild(crStyle(guru, document));	
		document.appendChild(root);
		writeXmlDocument(document, filename);
	}
	
	/**
	 * Wraps the whole menu tree under a single guruMenu element. crMenu does the recursive work.
	 */
	public static Element crMenuSection(Guru guru, Document document) throws IOException  {
		Element element = document.createElement("guruMenu");
		crMenu(guru.getMenu(), document, element);
		return element;
	}
	
	/**
	 * isMenuItem is tested first, so an object that answers true to both checks is written as a
	 * leaf menuitem. A node for which neither check is true is silently left out. A container is
	 * appended to its parent only after its children are filled. For example, a menu holding two
	 * items yields a menu element with two menuitem children.
	 */
	private static void  crMenu(Menu menu, Document document, Element parent) {
		if(menu.isMenuItem()){
	    		MenuItem mi = (MenuItem) menu;
			Element elmi = document.createElement("menuitem");
			elmi.setAttribute("label", mi.getLabel());
			elmi.setAttribute("guruFile", mi.getFileName());
			elmi.setAttribute("id", String.valueOf(mi.getId()));
			elmi.setAttribute("sequence", String.valueOf(mi.getSequence()));
			elmi.setAttribute("groupList", String.valueOf(mi.getGroupList()));
			parent.appendChild(elmi);
		}else if (menu.isMenu()) {
			Element elm = document.createElement("menu");
			elm.setAttribute("label", menu.getLabel());
			elm.setAttribute("id", String.valueOf(menu.getId()));
			elm.setAttribute("sequence", String.valueOf(menu.getSequence()));
			elm.setAttribute("groupList", String.valueOf(menu.getGroupList()));
			for(int i = 0; i < menu.size(); i++) {
				Menu sm = menu.get(i);
				crMenu(sm, document, elm);
			}
			parent.appendChild(elm);
		}
	}
		

		
	/**
	 * The style string becomes the text content of the style element, not an attribute.
	 */
	public static Element crStyle(Guru guru, Document document) throws IOException {
		Element style = document.createElement("style");
		style.setTextContent(guru.getStyle());
		return style;
		
	}
		  
	/**
	 * Each environment gets label and default, then one connectionMap per key from getKeys. The
	 * key is written as connectionId and the mapped value as connection. Their order is whatever
	 * the enumeration yields.
	 */
	private static Element crEnvironmentSection(Guru guru, Document document) {
		Element root = document.createElement("environments"); 
		for (int i = 0; i < guru.getEnvironmentList().size(); i++)  {
			Environment env = guru.getEnvironmentList().get(i);
			Element element = document.createElement("environment");
			element.setAttribute("label", env.getLabel());
			element.setAttribute("default", env.getDefault());
			Enumeration<String> e = env.getKeys();
			while(e.hasMoreElements()) {
				String name = e.nextElement();
				String value = env.getConnectionMap(name);
				Element cm = document.createElement("connectionMap");
				cm.setAttribute("connectionId", name);
				cm.setAttribute("connection", value);
				element.appendChild(cm);
			}
			root.appendChild(element);
		}
		return root;
	}
	
	/**
	 * Each connectionInfo copies title, type, url, db, account and password as returned by the
	 * getters. An attributes wrapper is always appended, even when it has no entries.
	 */
	private static Element crConnectionSection(Guru guru, Document document) {
		Element root = document.createElement("connectionList"); 
		for(int i = 0; i < guru.getConnectionList().size(); i++) {
			ConnectionInfo con = guru.getConnectionList().get(i);
			Element element = document.createElement("connectionInfo");
			element.setAttribute("title", con.getTitle());
			element.setAttribute("type", con.getType());
			element.setAttribute("url", con.getUrl());
			element.setAttribute("db", con.getDb());
			element.setAttribute("account", con.getAccount());
			element.setAttribute("password", con.getPassword());
			Element eAttrs = document.createElement("attributes");
			Enumeration<String> e = con.getAttributeKeys();
			while(e.hasMoreElements()) {
				String name = e.nextElement();
				// Null or blank attribute names are skipped. For example, "  " trims to length 0
				// and is not written.
				if(name !=null && name.trim().length() !=0) {
					String value = con.getAttribute(name);
					Element cm = document.createElement("attribute");
					cm.setAttribute("name", name);
					cm.setAttribute("value", value);
					eAttrs.appendChild(cm);
				}
			}
			element.appendChild(eAttrs);
			root.appendChild(element);
		}
		return root;
	}
	/**
	 * Only the profile is checked, for null or empty. A whitespace-only profile such as " " has
	 * length 1 and is still written.
	 */
	private static Element crGuruConnectionSection(GuruProfileList guruConnInfo, Document document) {
		Element root = document.createElement("guruProfileList"); 
		for(int i = 0; i < guruConnInfo.size(); i++) {
			GuruProfileInfo con = guruConnInfo.get(i);
			// entries without a profile are not written
			if (con.getProfile() != null && con.getProfile().length() > 0){
					Element element = document.createElement("guruProfileInfo");
					element.setAttribute("guru", con.getGuru());
					element.setAttribute("environment", con.getEnvironment());
					element.setAttribute("connection", con.getConnection());
					element.setAttribute("profile", con.getProfile());
					root.appendChild(element);
					}
		}
		return root;
	}
	/**
	 * The profile list element itself is the document root; no extra wrapper is added.
	 */
	public static void writeGuruProfileInfo(GuruProfileList guruConnInfo, String filename) throws IOException {
		Document document = new DocumentImpl();
		document.appendChild(crGuruConnectionSection(guruConnInfo, document));
		writeXmlDocument(document, filename);
	}

}
