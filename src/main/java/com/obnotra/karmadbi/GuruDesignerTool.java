/*
 * Renders the guru designer's HTML views. run reads sel_guru, sel_item and gurud_action from the
 * request, then resolves the guru list item, its guru definition and the selected item. It checks
 * access for the per-guru actions and dispatches on the action to write one of several views: the
 * guru list, environments, connections, the menu tree, one item's parameters and data sets, or
 * each menu item's SQL. The two menu printers recurse through the menu tree, ordering children by
 * sequence with ilistSorter and sharing an indent field that each call extends and each caller
 * restores. The inner comparator classes order gurus, data sets, connections and environments for
 * display, and dropDownList writes either an editable select or a plain value depending on the
 * current user's designer permission.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.entities.guru.DataSet;
import com.obnotra.guru.entities.guru.Environment;
import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.SelectParameter;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.guru.entities.menu.MenuItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.miniserver.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * <p> GURUdesignerTool - provide the means to manage reports.
 * 
 */
public class GuruDesignerTool extends KarmaDBiTool {

	private static Logger logger = Logger.getLogger(GuruDesignerTool.class);

	/**
	 * Guru-Designer request parameters: sel_guru, sel_item and gurud_action.
	 */
	
	String gurudActionStr = null;
	/**
	 * Request-driven selection: run looks up the guru list item from gurudSelected and loads the
	 * item from gurudItem, and the menu printer embeds gurudSelected in each item link.
	 */
	String gurudSelected = "";
	String gurudItem = "";
	/**
	 * Action code that run switches on; initFromParameters replaces it only when the decode lookup
	 * finds a Decode for gurud_action.
	 */
	int gurudAction = 110;

	/**
	 * HTML written in place of any view, just before run returns, when the access check for the
	 * environment, connection, item or SQL actions fails.
	 */
	public static final String INVALID_ACCESS_MESSGAE =
		  "<table border=0 width='100%' cellspacing=3 cellpadding=3 >"
		+ "<tr><td class=welcome style='white-space: nowrap'>"
		+ "Un-authorized access to this option - see site administration for access rights.</td></tr></table>";


	public GuruDesignerTool(KarmaDBi md) {
		super( md );
	}
	
	/**
	 * Must be the first step of run, because it overwrites the selection fields and possibly the
	 * action from the current request; everything later reads those fields.
	 */
	private void initFromParameters(){
		//Read the selected guru, item and action from the request
		gurudSelected = getRequest().getParameter("sel_guru");
		gurudItem = getRequest().getParameter("sel_item");
		gurudActionStr = getRequest().getParameter("gurud_action");
		Decode dec = KarmaDBiConstants.getDecode(gurudActionStr);
		if(dec!=null){
			this.setGURUdAction(dec.getValue());
		}
		else{
			this.setIAction(KarmaDBiConstants.ACTION_NULL);
		}
	}
	

	/**
	* Run - reads the request parameters and writes the page
	* for the selected designer action to the client.
	*/
	public void run() {

		initFromParameters();
		// The designer template is included before any action output, so every view and the access
		// message follow it on the page.
		include("xtm/gurud.xtm");
		logger.debug("GURUDesignerTool=" + this.getGURUdAction()+" gurudSelected="+gurudSelected);
		GuruListItem guruli = null;
		//Get the guru list item
		if(gurudSelected!=null)
			guruli = KarmaDBiFactory.getGuruLitem(gurudSelected);
		// The guru definition is read from the guru directory path built from the list item's menu
		// file; it stays null without a list item, and the item below is loaded only when both are
		// present.
		Guru guru=null;
		//Create the guru
		if(guruli!=null)
			guru = com.obnotra.guru.factory.xml.GuruReader
			.crGuru(KarmaDBiProperties.getGuruDir(guruli.getMenuFile()));
		GuruItem gurui=null;
		if(guruli!=null&&guru!=null)
			gurui = KarmaDBiFactory.getGuruEntry(gurudItem, guruli.getMenuDir());
		logger.debug("RUN -- gurudItem="+gurudItem);
		int act = this.getGURUdAction();
		// Environment, connection, item and SQL views need a resolved list item and a user whose
		// group string is non-empty and who passes userHasAccess; otherwise only the
		// invalid-access message is written. The list, menu and help actions are not part of this
		// check.
		if (act == KarmaDBiConstants.ACTION_GURUD_ENV || act == KarmaDBiConstants.ACTION_GURUD_CONN || act == KarmaDBiConstants.ACTION_GURUD_ITEM || act == KarmaDBiConstants.ACTION_GURUD_SQL) {
			UserInfo cu = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
			if (guruli == null || cu.getGroups() == null
					|| cu.getGroups().length() == 0
					|| !guruli.userHasAccess(cu)) {
				prln(INVALID_ACCESS_MESSGAE);
				return;
			}
		}
		// Fresh working lists receive copies of the elements, so sorting them reorders these lists
		// and not the ones held by the factory or the guru.
		List<Environment> lle = new LinkedList<Environment>();
		List<ConnectionInfo> llc = new LinkedList<ConnectionInfo>();
		List<GuruListItem> llgli = new LinkedList<GuruListItem>();
		
		//This invokes the action on the guru
		switch (this.getGURUdAction()) {

			// ACTION_NULL falls through to the list case, so both codes produce the same guru list
			// view.
			case KarmaDBiConstants.ACTION_NULL:
			case KarmaDBiConstants.ACTION_GURUD_LIST: {
				logger.debug("GURUDesignerTool-run()=GURUD_LIST/NULL");
				llgli.clear();
				// Copies every guru list entry, and gurulSorter then orders them by ascending
				// sequence.
				for (int i = 0; i < KarmaDBiFactory.getGuruList().size(); i++)
					llgli.add(KarmaDBiFactory.getGuruList().get(i));
				
				// sort it
				Collections.sort(llgli, new gurulSorter());
				
				prln("<br><br><center><table width=75% cellspacing=2 cellpadding=2 border=1>"
						+ "<tr>" + "<th>Guru Name</th><th>Sequence</th><th>Directory Name</th>"
						+ "<th>Status</th>"
						+ "<th>Profile/Account Option</th>"
						+ "<th>Author</th>"
						+ "<th>Actions</th>" + "</tr>");

				for (ListIterator<GuruListItem> i = llgli.listIterator(); i
						.hasNext();) {
					// guruli is reused as the loop variable, so after this case it no longer
					// refers to the list item resolved from sel_guru.
					guruli = i.next();
					// Only the guru name has its angle brackets replaced by entities; the other
					// columns are written as their getters return them.
					pr("<tr>" + "<td>"
							+ guruli.getName().replace("<", "&lt;").replace(">", "&gt;")
							+ "</td>");
					pr("    <td align=center>" + guruli.getSequence() + "</td>");
					pr("    <td>" + guruli.getMenuDir() + "</td>");
					pr("    <td>" + guruli.getStatus() + "</td>");

					// Any credential option other than a case-insensitive Profile, including null,
					// is shown as Account; for example profile displays as Profile.
					String credopt = "Account";
					logger.debug("GURUDesignerTool()= name="+guruli.getName()+" credOpt="+guruli.getCredopt());
					
					if (guruli.getCredopt()!=null&&guruli.getCredopt()
							.equalsIgnoreCase("Profile"))
						credopt = "Profile";
					pr("    <td> &nbsp; &nbsp; " + credopt + "</td>");

					pr("    <td>" + guruli.getAuthor() + "</td>");
					pr("    <td align=center>");
					// Action links appear only for released gurus, and then only for users with a
					// non-empty group string who pass userHasAccess. Each link calls gurud_submit
					// with an action word and the guru name; for a guru named Sales, the
					// environments link is gurud_submit('env','Sales','').
					if (guruli.getStatus().equals("released")) {
						UserInfo u = KarmaDBiFactory.getUserInfo(karmadbi.getUser());
						if (u.getGroups() == null
								|| u.getGroups().length() == 0) {
							// continue skips the shared cell and row closing at the end of the
							// loop body, so this branch writes them itself.
							pr("&nbsp;</td>");
							prln("</tr>");
							continue;
						}
						if (guruli.userHasAccess(u)) {
							pr("<a name onclick=\"gurud_submit('conn','" + guruli.getName()
									+ "','')\">Connections</a>&nbsp;");
							pr("<a name onclick=\"gurud_submit('env','" + guruli.getName()
									+ "','')\">Environments</a>&nbsp;");
							pr("<a name onclick=\"gurud_submit('menu','" + guruli.getName()
									+ "','')\">Menu</a>&nbsp;");
							pr("<a name onclick=\"gurud_submit('listsql','" + guruli.getName()
									+ "','')\">List-SQL</a>&nbsp;");
							pr(" - ");
							pr("<a name onclick=\"gurud_submit('add','" + guruli.getName()
									+ "','')\">Add</a>&nbsp;");
							pr("<a name onclick=\"gurud_submit('delete','" + guruli.getName()
									+ "','')\">Delete</a>&nbsp;");
							pr("<a name onclick=\"gurud_submit('edit','" + guruli.getName()
									+ "','')\">Edit</a>&nbsp;");
						}
					}
					pr("&nbsp;</td>");
					prln("</tr>");
				}
				prln("</table></center>");

				break;
			}

			case KarmaDBiConstants.ACTION_GURUD_ENV: {
				logger.debug("GURUDesignerTool-run()=GURUD_ENV");
				lle.clear();
				// Environments are copied from the guru and ordered by label with guruEnvSorter,
				// using case-sensitive String order, so Prod sorts before dev.
				for (int i = 0; i < guru.getEnvironmentList().size(); i++)
					lle.add(guru.getEnvironmentList().get(i));
				// sort it
				Collections.sort(lle, new guruEnvSorter());
								
				prln("<br><br><center><table width=75% cellspacing=2 cellpadding=2 border=1>"
						+ "<tr><th>Label</th><th>Default</th><th>Connection Mapping</th><th>Actions</th></tr>");
				for (ListIterator<Environment> i = lle.listIterator(); i.hasNext();) {
					Environment tmpe = i.next();
					pr("<tr>" + "<td>" + tmpe.getLabel() + "</td>");
					pr("    <td>" + tmpe.getDefault() + "</td>");
					pr("    <td>");
					// Each connection-mapping key is printed with its mapped value, one per line,
					// in the order the enumeration yields them.
					for (Enumeration<String> ee = tmpe.getKeys(); ee
							.hasMoreElements();) {
						String s = ee.nextElement();
						pr(s+" => "+tmpe.getConnectionMap(s)+"<br>");
					}
					pr("    </td>");
					pr("    <td align=center> Add Delete Edit </td>");
					pr("    </td>");
					prln("</tr>");
				}
				prln("</table></center>");
			break;
			}
			
			case KarmaDBiConstants.ACTION_GURUD_MENU: {
				logger.debug("GURUDesignerTool-run()=GURUD_MENU");
				prln("<br><br><center><table width=75% cellspacing=2 cellpadding=2 border=1>"
						+ "<tr><th>Menu/Item</th><th>Label</th><th>Sequence</th>"
						+ "<th>Id</th><th>Group Access</th><th>Item File</th><th>Actions</th></tr>");

				// Starting at level 0 means the root menu itself writes no row; only its
				// descendants appear, indented by depth.
				Menu m = guru.getMenu();
				printGURUDMenu(m, 0);

				prln("</table></center>");
			break;
			}
			
			case KarmaDBiConstants.ACTION_GURUD_CONN: {
				logger.debug("GURUDesignerTool-run()=GURUD_CONN");
				llc.clear();
				// Connections are copied from the guru and ordered by title with guruConnSorter.
				for (int i = 0; i < guru.getConnectionList().size(); i++)
					llc.add(guru.getConnectionList().get(i));
				// sort it
				Collections.sort(llc, new guruConnSorter());
				
				
				prln("<br><br><center><table width=75% cellspacing=2 cellpadding=2 border=1>"
						+ "<tr><th>Title</th><th>Database Type</th>"
						+ "<th>JDBC-URL</th><th>Account</th><th>Actions</th></tr>");
				for (ListIterator<ConnectionInfo> i = llc.listIterator(); i.hasNext();) {
					ConnectionInfo tmpci = i.next();
					pr("<tr>" + "<td>" + tmpci.getTitle() + "</td>");
					pr("    <td>" + tmpci.getType() + "</td>");
					pr("    <td>" + tmpci.getUrl() + "</td>");
					// The stored account value is passed through KarmaDBiTool.decrypt before it is
					// shown.
					pr("    <td>" + KarmaDBiTool.decrypt(tmpci.getAccount()) + "</td>");
					pr("    <td align=center> Add Delete Edit </td>");
					pr("    </td>");
					prln("</tr>");
				}

				prln("</table></center>");
			break;
			}
			
			case KarmaDBiConstants.ACTION_GURUD_ITEM: {
				logger.debug("GURUDesignerTool-run()=GURUD_ITEM");
				// Shows the item loaded in run from sel_item and the list item's menu directory.
				printGURUDitem( gurui);
			break;
			}
			
			case KarmaDBiConstants.ACTION_GURUD_HELP: {
				logger.debug("GURUDesignerTool-run()=GURUD_HELP");
				pr("<br>");
				// The sub-menu title is put on the request before the help templates are included,
				// so it is present while they are processed.
				karmadbi.getRequest().putParameter( "HelpSubMenu", ": Guru Designer ");			
				include("xtm/help_top.xtm");
				include("xtm/help_pacd.xtm");
				pr("<hr>");
			break;
			}

			case KarmaDBiConstants.ACTION_GURUD_SQL: {
				logger.debug("GURUDesignerTool-run()=GURUD_SQL");
				prln("<br><br><center><table width=75% cellspacing=2 cellpadding=2 border=1>"
						+ "<tr><th>Menu/Item</th><th>Label</th><th>SQL</th></tr>");

				Menu ms = guru.getMenu();
				// Walks the guru's menu tree and, for every item, loads the item file to list its
				// data set queries.
				printGURUDsql( guruli, ms, 0);

				prln("</table></center>");
			break;
			}

			default:
			break;
		}

	} //end-run()

	/** print guru item */
	public void printGURUDitem(GuruItem gurui) {

		
		// Writes one guru item as nested tables: a summary row, a parameter table, then one block
		// per data set in sequence order, holding its query and its view fields.
		prln("<br><br><center>");

		prln("<table width=70% cellspacing=2 cellpadding=2 border=1><tr>");
		prln("<th>Screen Label</th><th>Autorun Flag</th>"
				+ "<th>Default Output</th><th>Actions</th></tr>");

		prln("<tr><td>" + gurui.getLabel() + "</td><td>" + gurui.getAutorun()
				+ "&nbsp;</td><td>"+gurui.getDefaultOutput()+"&nbsp;</td><td align=center>" + " Add Delete Edit"
				+ "</td></tr>");
		prln("</table><br>");

		prln("<table width=80% cellspacing=2 cellpadding=2 border=1><tr style='white-space: nowrap'>");
		prln("<th>Row<br>Position</th><th>Column<br>Position</th>"
							+ "<th>Screen<br>Label</th>");
		prln("<th>Name<br>Reference</th>"
							+ "<th>Matches<br>Indicator</th>"
							+ "<th>Database<br>Type</th>");
		prln("<th>Field<br>Type</th>"
							+ "<th style='white-space: nowrap'>Select Type (Refresh?)<br>Query-SQL</th>"
							+ "<th>Field<br>Size</th>");
		prln("<th>Field<br>MaxLength</th>"
							+ "<th>Field<br>Validation</th>"
							+ "<th style='white-space: nowrap'>Optional<br>Where Clause</th>");
		prln("<th>Label<br>Format</th>"
							+ "<th style='white-space: nowrap'>Field<br>Format</th>");
		prln("<th>Actions</th>" 
							+ "</tr>");

		prln("<caption><p align=left><b>Parameters</b></p></caption>");

		ArrayList<Parameter> pl = gurui.getParameterList();
		for (int i = 0; i < pl.size(); i++) {
			Parameter parm = null;
			// Types select and checkbox, in any letter case, are treated as SelectParameter;
			// others are used as the plain Parameter.
			if (pl.get(i).getType().equalsIgnoreCase("select")
					|| pl.get(i).getType().equalsIgnoreCase("checkbox"))
				parm = (SelectParameter) pl.get(i);
			else
				parm = pl.get(i);
			logger.debug("printGURUDitem::"+parm);
			String selSource = "";
			// The select column combines the selection source, a refresh marker when the onchange
			// value is exactly refresh, a line break, and the query string when present. For
			// example, source lookup with onchange refresh gives "lookup (refresh) <br>" followed
			// by the SQL.
			if (parm.getSelSource() != null && parm.getSelSource().length() > 0) {
				selSource += parm.getSelSource();
				String onc = ((SelectParameter)parm).getOnchange();
				selSource += (onc!=null&&onc.equals("refresh")?" (refresh) ":"");
				selSource += "<br>";
				if ( ((SelectParameter)parm).getQuery() != null )
					selSource += ((SelectParameter)parm).getQuery()
					      .getQueryString();
			}

			prln("<tr>"
					+ "<td align=center>" + parm.getRow() + "</td>"
					+ "<td align=center>" + parm.getCol() + "</td>"
					+ "<td>" + parm.getLabel() + "</td>");
			prln("<td>" + parm.getName() + "</td>"
					+ "<td>" + parm.getMatches() + "</td>"
					+ "<td>" + parm.getDbType() + "&nbsp;</td>"
					+ "<td>" + parm.getType() + "</td>");
			// A size or max length of 0 is shown as an empty cell instead of the number 0.
			prln("<td>" + selSource + "&nbsp;</td>"
					+ "<td align=center>" + (parm.getSize() == 0 ? "" : Integer.toString(parm.getSize()))
					+ "&nbsp;</td>");
			prln("<td align=center>" + (parm.getMaxLength() == 0 ? "" : Integer.toString(parm.getMaxLength()))
					+ "&nbsp;</td>");
			// Null validation, where clause, label class and field class values are shown as blank
			// cells rather than the text null.
			prln("<td>" + (parm.getValidation()==null?"":parm.getValidation()) + "&nbsp;</td>");
			prln("<td>" + (parm.getWhereAnd()==null?"":parm.getWhereAnd()) + "&nbsp;</td>");
			prln("<td>" + (parm.getLabelClass()==null?"":parm.getLabelClass()) + "&nbsp;</td>");
			prln("<td>" + (parm.getFieldClass()==null?"":parm.getFieldClass()) + "&nbsp;</td>");
			prln("<td align=center> Add Delete Edit </td></tr>");
		}
		prln("</table><br>");

		// dslistSorter orders by ascending sequence; the list returned by getDataSetList is sorted
		// directly, not a copy.
		ArrayList<DataSet> dsl = gurui.getDataSetList();
		//sort it
		Collections.sort(dsl, new dslistSorter());
		for(int d=0; d<dsl.size(); d++){
			DataSet ds = dsl.get(d);
			
			prln("<table width=90% cellspacing=2 cellpadding=2 border=1><tr>");
			prln("<th>Label</th><th>Sequence</th><th>Chart</th><th>Actions</th></tr>");

			prln("<caption><p align=left><b>Dataset</b></p></caption>");

			prln("<tr>"
					+ "<td>"+ ds.getLabel() + "&nbsp;</td>"
					+ "<td align=center>" + ds.getSequence() + "&nbsp;</td>"
					+ "<td>" + (ds.getChart() != null ? ds.getChart().toString() : "&nbsp;") + "</td>"
					+ "<td align=center>" + " Add Delete Edit " + "</td>"
					+ "</tr>");

			// The query table is nested inside a header cell with colspan=100, so it spans the
			// full width of the data set table.
			prln("<tr><th style='white-space: nowrap' align=center colspan=100>");

			prln("<table width=95% cellspacing=2 cellpadding=2 border=1><tr>");
			prln("<th>Connection Id</th><th>Query Type</th><th>SQL</th>"
				+ "<th>Order By</th><th>Query Append</th><th>Actions</th></tr>");

			prln("<caption><p align=left><b>Query</b></p></caption>");

			// A null or empty query type is displayed as Inline SQL.
			String queryType = ds.getQuery().getType();
			if ( queryType == null || queryType.length() == 0 )
				queryType = "Inline SQL";
			
			prln("<tr>"
					+ "<td>"	+ ds.getQuery().getConnectionId() + "</td>"
					+ "<td>" + queryType + "</td>"
					+ "<td>" + ds.getQuery().getQueryString() + "</td>");

			prln("<td>"+ ( ds.getQuery().getOrderby() == null ? "&nbsp;" : ds.getQuery().getOrderby() ) + "</td>");
			prln("<td>"+ ( ds.getQuery().getQueryAppend() == null ? "&nbsp;" : ds.getQuery().getQueryAppend() ) +"</td>");
			prln("<td align=center> Add Delete Edit </td></tr>");

			prln("</th></tr></table><br>");

			prln("<tr><th style='white-space: nowrap' align=center colspan=100>");

			ArrayList<Field> fl = ds.getView().getList();

			// A new Field instance serves as the comparator, so the view's field list is ordered
			// by Field's own compare method.
			Collections.sort(fl, new Field());

			prln("<table width=95% cellspacing=2 cellpadding=2 border=1><tr>");
			prln("<th>Sequence</th>"
				+ "<th>DataSet<br>Column</th>"
				+ "<th>Display<br>Heading</th>"
				+ "<th>Formatting</th>"
				+ "<th>Cell<br>Width</th>"
				+ "<th>Cell<br>Alignment</th>"
				+ "<th>Cell<br>Styling</th>"
				+ "<th style='white-space: nowrap'>Ordering By<br>Heading Link</th>"
				+ "<th>Order<br>Title</th>"
				+ "<th>Link<br>GURU Item</th>"
				+ "<th>Link<br>Title</th>"
				+ "<th>Link<br>Params</th>"
				+ "<th>Link<br>Autorun</th>"
				+ "<th>Link<br>Groups</th>" + "<th>Actions</td></tr>");

			prln("<caption><p align=left><b>View - Fields</b></p></caption>");

			for (int fi = 0; fi < fl.size(); fi++) {
				Field f = fl.get(fi);
				// An alignment of 0 shows as a blank cell; any other value is shown through
				// getAlignmentString.
				prln("<tr>" + "<td align=center>"
						+ f.getSequence() + "</td>"
						+ "<td align=center>"
						+ f.getDsCol() + "</td>"
						+ "<td>"
						+ f.getHeading() + "&nbsp;</td>" + "<td>"
						+ f.getFormat() + "&nbsp;</td>" + "<td>"
						+ f.getWidth() + "&nbsp;</td>" + "<td>"
						+ (f.getAlignment() == 0 ? "&nbsp;" : f.getAlignmentString()) + "</td>" + "<td>"
						+ f.getGRcellConditions() +"&nbsp;</td>" + "<td>"
						+ f.getOrderBy() + "&nbsp;</td>" + "<td>"
						+ f.getOrderByTitle() + "&nbsp;</td>" + "<td>"
						+ f.getGRItem() + "&nbsp;</td>" + "<td>"
						+ f.getGRTitle() + "&nbsp;</td>" + "<td>"
						+ f.getGRParams() + "&nbsp;</td>" + "<td>"
						+ f.getGRAutorun() + "&nbsp;</td>" + "<td>"
						+ f.getGrGroups() + "&nbsp;</td>"
						+ "<td align=center>" + " Add Delete Edit "
						+ "</td>" + "</tr>");
			}
			
			prln("</th></tr></table><br>");

			prln("</table><br>");
		}

		prln("</center>");
	} // end-printGURUDitem ()

	/**
	 * Indent prefix shared across the recursive calls of printGURUDMenu; each call appends to it
	 * and its caller restores the saved value after the call returns.
	 */
	String gurudMenuIndent = "";
	
	/** display menu list */
	public void printGURUDMenu(Menu m, int level) {

		// Each call appends level non-breaking spaces to the inherited prefix. For example, the
		// root adds none, a level 1 child adds one, and its level 2 child adds two more, for three
		// in total.
		for (int i = 0; i < level; i++)
			gurudMenuIndent += "&nbsp;";

		// The root menu has no parent and gets no row; only its descendants are written.
		if ( m.getParent() != null) {
			if (m instanceof MenuItem) {
				MenuItem mi = (MenuItem) m;

				// The item row links its file name through gurud_submit with the action word item,
				// the current gurudSelected and the item's file name.
				prln("<tr>"
						+ "<td>" + gurudMenuIndent + "Item" + "</td>"
						+ "    <td>" + mi.getLabel() + "</td>"
						+ "    <td>" + mi.getSequence() + "</td>"
						+ "    <td>" + mi.getId() + "</td>"
						+ "    <td>" + mi.getGroupList() + "</td>"
						+ "    <td><a name onclick=\"gurud_submit('item','" + gurudSelected + "','"+mi.getFileName()+"')\">" + mi.getFileName() + "</a></td>"
						+ "    <td align=center>" + " Add Delete Edit " + "</td>"
						+ "</tr>");
			} else {
				prln("<tr>" 
						+ "<td>" + gurudMenuIndent + "Menu" + "</td>" 
						+ "    <td>" + m.getLabel() + "</td>"
						+ "    <td>" + m.getSequence() + "</td>"
						+ "    <td>" + m.getId() + "</td>"
						+ "    <td>" + m.getGroupList() + "</td>" 
						+ "    <td>&nbsp;</td>"
						+ "    <td align=center>" + " Add Delete Edit " + "</td>" + "</tr>");
			}
		}
		List<String> ll = new LinkedList<String>();
		Hashtable<String, Menu> ht = new Hashtable<String, Menu>();

		for (int i = 0; i < m.size(); i++) {
			// The key is the sequence followed by the child's index, so children sharing a
			// sequence still get distinct table keys. For example, sequence 5 at indexes 0 and 2
			// gives keys "5 0" and "5 2".
			String key = Integer.toString(m.get(i).getSequence()) + " " + i;
			ll.add(key);
			ht.put(key, m.get(i));
		}

		// sort it
		Collections.sort(ll, new ilistSorter());

		String k = "";
		// Collections.sort is stable and keys were added in index order, so children with equal
		// sequences keep their original order.
		for (ListIterator<String> i = ll.listIterator(); i.hasNext();) {
			k = i.next();

			// Saving and restoring the prefix keeps a child's added spaces from reaching its later
			// siblings.
			String saveIndent = gurudMenuIndent;
			printGURUDMenu( ht.get(k), level + 1);
			gurudMenuIndent = saveIndent;
		}
	}  // end-printGURUDMenu()

	/**
	 * Indent prefix for printGURUDsql, extended and restored in the same way as gurudMenuIndent.
	 */
	String gurudSQLLIstIndent = "";
	
	/** display menu list with the SQL of each item */
	public void printGURUDsql( GuruListItem guruli, Menu m, int level) {

		for (int i = 0; i < level; i++)
			gurudSQLLIstIndent += "&nbsp;";
		logger.debug( "printGURUDsql:"+level+" gurudSQLLIstIndent="+gurudSQLLIstIndent+"= menu="+m );

		// As in printGURUDMenu, the parentless root writes no row.
		if ( m.getParent() != null) {
			if (m instanceof MenuItem) {
				MenuItem mi = (MenuItem) m;

				prln("<tr>"
						+ "<td>" + gurudSQLLIstIndent + "Item" + "</td>" 
						+ "    <td nowrap>" + mi.getLabel() + "</td>"
						+ "    <td align=center>" 
						);
				
				//  Now add the sql 
				GuruItem sqlItem = KarmaDBiFactory.getGuruEntry( mi.getFileName(), guruli.getMenuDir() );

				// Each data set of the loaded item is written as a small table holding its label
				// and query string inside the item row's third cell.
				ArrayList<DataSet> dsl = sqlItem.getDataSetList();
				for (int d = 0; d < dsl.size(); d++) {
					DataSet ds = dsl.get(d);
					
					prln("<table width=95% cellspacing=2 cellpadding=2 border=1><tr>");
					prln("<th>SQL</th></tr>");
					
					prln("<caption><p align=left><b>Query: "+ds.getLabel()+"</b></p></caption>");
					
					prln("<td>"+ds.getQuery().getQueryString()+"</td>");
					prln("</th></tr></table><br>");
				}
				
				prln("</td></tr>");
				
			} else {
				prln("<tr>" 
						+ "<td>" + gurudSQLLIstIndent + "Menu" + "</td>" 
						+ "    <td>" + m.getLabel() + "</td>"
						+ "    <td align=center>"+" &nbsp; " + "</td>" 
						+ "</tr>");
			}
		}
		
		List <String> ll = new LinkedList<String>();
		Hashtable <String,Menu> ht =new Hashtable<String,Menu>();

		for (int i = 0; i < m.size(); i++) {
			// Children are keyed and ordered by sequence exactly as in printGURUDMenu, including
			// the index suffix for equal sequences.
			String key = Integer.toString(m.get(i).getSequence()) + " " + i;
			ll.add(key);
			ht.put(key, m.get(i));
		}

		// sort it
		Collections.sort(ll, new ilistSorter());

		String k = "";
		for (ListIterator<String> i = ll.listIterator(); i.hasNext();) {
			k = i.next();

			// Restoring the saved prefix keeps sibling items at the same indentation.
			String saveIndent = gurudSQLLIstIndent;
			printGURUDsql( guruli, ht.get(k), level + 1);
			gurudSQLLIstIndent = saveIndent;
		}
	}  // end-printGURUDsql()

	
	 // menu sequence key sorter (keys start with the sequence number)
	 public class ilistSorter implements Comparator{
		 public int compare (Object first, Object second){

			   // Keys have the form "sequence index", and only the part before the first space is
			   // compared. For example, "10 3" against "2 0" compares 10 with 2, so "2 0" sorts
			   // first.
			   int firstValue = Integer.parseInt(((String)first).split(" ")[0]);
			   int secondValue = Integer.parseInt(((String)second).split(" ")[0]);

			   return firstValue - secondValue;
			 }
		 }
	
	//  dslist sequence sorter
	 public class dslistSorter implements Comparator{
		 public int compare (Object first, Object second){

			   // Orders data sets by ascending sequence; the difference is negative when the first
			   // sequence is smaller.
			   int firstValue = ((DataSet)first).getSequence(); 
			   int secondValue = ((DataSet)second).getSequence();

			   return firstValue - secondValue;
			 }
		 }

	 
	 // guru list item sequence sorter
	 public class gurulSorter implements Comparator{
		 public int compare (Object first, Object second){

			   // Orders guru list items by ascending sequence. For example, sequences 3 and 1 give
			   // 3 - 1 = 2, so the item with sequence 1 comes first.
			   int firstValue = ((GuruListItem)first).getSequence(); 
			   int secondValue = ((GuruListItem)second).getSequence();

			   return firstValue - secondValue;
			 }
		 }

	 // connection title sorter
	 public class guruConnSorter implements Comparator{
		 public int compare (Object first, Object second){
			   // Titles are compared with String.compareTo, which is case-sensitive, so uppercase
			   // initials sort before lowercase ones.
			   return ((ConnectionInfo)first).getTitle().compareTo( ((ConnectionInfo)second).getTitle() );
			 }
		 }

	 // guru environment item label sorter
	 public class guruEnvSorter implements Comparator{
		 public int compare (Object first, Object second){
			 // Labels are compared with case-sensitive String.compareTo, matching the connection
			 // ordering.
			 return(((Environment) first).getLabel().compareTo( ((Environment) second).getLabel()));
			 }
		 }
	
	
	
	/**
	* dropDownList - writes a select of the given options for the code,
	* or only the value when the user may not use the guru designer.
	*
	* @param ui
	* @param selValue
	*/
	public void dropDownList(UserInfo ui, String code, String selValue,
			String[] optionsList, String defaultVal) {
		String selcolor = "";
		// The status code gets a left-aligned cell; every other code is centred.
		if (code.equals("status")) {
			pr("<td align=left>");
		} else {
			pr("<td align=center>");
		}

		// A null or empty selected value falls back to defaultVal before it is matched against the
		// options.
		if (selValue == null || selValue.length() == 0) {
			selValue = defaultVal;
		}

		String sel = "";
		String onchange = "";
		// Only when the current user's designer permission is exactly Yes is a select written;
		// otherwise the chosen value is printed as plain text in the else branch.
		if ( "Yes".equals(KarmaDBiFactory.getUserInfo(this.getUser()).getAllowGuruDesigner()) ) {
			String name_string = "U" + "_" + code + "_" + ui.getUser();
			onchange = "onChange=\"document.dform.data_changed.value='y'\"";
			// For code S the select's class is copied from the chosen option on change, so its
			// styling follows the option value; the field name is built as U_S_ followed by the
			// user name.
			if (code.equals("S")) {
				String fn = "U" + "_" + code + "_" + ui.getUser();
				onchange = "onChange=\"document.dform." + fn + ".className="
						+ "document.dform." + fn + ".options[document.dform."
						+ fn + ".selectedIndex].className; document.dform.data_changed.value='y'\";";
			} else if (code.equals("status")) {
				// The status select is named simply status, and its change handler also sets
				// status_changed in addition to data_changed.
				name_string = code;
				onchange = "onChange=\"document.dform.status.className=document.dform.status.options[document.dform.status.selectedIndex].className; document.dform.data_changed.value='y'; document.dform.status_changed.value='y'\"";
			}
			pr("<select class=default " + onchange + " name=" + name_string + ">");

			for (int i = 0; i < optionsList.length; i++) {
				if (selValue.equals(optionsList[i])) {
					sel = "selected";
				} else {
					sel = "";
				}
				// For S and status each option gets a class equal to its value, which the change
				// handlers copy onto the select.
				if (code.equals("S") || code.equals("status")) {
					selcolor = " class=" + optionsList[i];
				} else
					selcolor = "";

				prln("<option " + sel + selcolor + " value='"
						+ optionsList[i] + "'>" + optionsList[i]);
			}
			prln("</select>");
			// The inline script gives the select the class of the initially selected value,
			// because the change handler only runs after a change.
			if (code.equals("S")) {
				prln("<script type='text/javascript'>document.dform.U_" + code + "_" + ui.getUser()
						+ ".className='" + selValue + "';</script>");
			} else if (code.equals("status")) {
				prln("<script type='text/javascript'>document.dform.status.className='" + selValue + "';</script>");
			}
		} else {
			pr(selValue);
		}

		prln("</td>");

	} //end-dropDownList(UserInfo ui, String code, String selValue, String[] optionsList, String defaultVal)

	public int getGURUdAction() {
		return this.gurudAction;
	}

	/**
	 * Called from initFromParameters with the decoded value of gurud_action.
	 */
	public void setGURUdAction(int action) {
		this.gurudAction = action;
	}

}  //end-GURUDesignerTool
