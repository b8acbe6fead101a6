/*
 * Renders a JDBC result set as HTML, driven by a series of callbacks: begin prints a wrapper div,
 * beginResultSet opens a table, the header, row and field callbacks emit cells, and endResultSet
 * closes the table. The printedTableStarted flag is set between beginResultSet and endResultSet,
 * and doRowCount reads it to decide whether to open and close a table of its own. Header and field
 * cells look up the getGuruView Field list, indexed by column minus one, for sort links, alignment
 * and width. Column names and sort keys pass through jsStringContent before they are placed in
 * onClick handlers.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetHtmlTableViewer extends AbstractResultSetViewer implements ResultSetViewer  {

	/**
	 * True only between beginResultSet and endResultSet, so doRowCount adds its rows to the open
	 * table instead of creating a separate one.
	 */
	protected boolean printedTableStarted = false;
	private static Logger logger = Logger.getLogger (ResultSetHtmlTableViewer.class);
	
	public ResultSetHtmlTableViewer() {
		super ();
	}

	public ResultSetHtmlTableViewer(PrintStreamTranslator writer, ResultSet resultSet, ResultSetMetaData metaData) {
		super(writer, resultSet, metaData);
	}

	/**
	 * Starts a resultSet. For the first resultSet of an SQL query, will print out Previous and Next links
	 * 
	 * @param i resultSet index
	 */
	public void beginResultSet(int i) {
		// Prev/Next links appear only above the first result set (index 1) of an SQL query;
		// isHtmlResponse always returns true in this class.
		if (i == 1 && this.isSQL() && this.isHtmlResponse ()) {
			printPrevNextLinks (true);
		}
		printedTableStarted = true;
		prln("<table cellpadding=1 cellspacing=2 border=0 onkeydown=\"if (document.all) handler();\">");
	}

	public void endResultSet() {
		prln("</table>");
		printedTableStarted = false;
	}
	
	public boolean isHtmlResponse() {
		return true;
	}

	@Override
	public void printLabel() {
		// don't print labels when paging
		if (isPaging()) { return; }
		
		String label = getGuruLabel();
		getGuruLayoutClass();
		
		if (label != null && label.length() > 0) {
			prln ("<span " + "><b><i>" + label + "</i></b></span><br>");
		}
		
		return;
	}
	
	
	public String getContentType() {
		return "text/html";
	}

	public void begin () {
		if (this.isHtmlResponse()) {
			printF2div ();
		}
	}

	public void end() {
	}

	public void columnHeaderBegin() {
		pr("<tr  >");
	}

	public void columnHeaderEnd() {
		prln("</tr>");
	}

	// column is the canonical column, pColumn is the printed column number
	public void columnHeader(int column, int pColumn) {
		try {
			// column is a 1-based JDBC index; a null name becomes empty and later prints as
			// &nbsp;.
			String cn = getMetaData().getColumnName (column);
			if (cn == null) {
				cn = "";
			}
			
			String href = "";
			// If guruView is set, then columns include orderby info, otherwise
			// no order by
			if (isSQL()) {
				href = " <a class=rsheaderh style=\"cursor:pointer\" onClick=\"" +
					"return addFieldToTextArea('" + jsStringContent(cn) + "');\">" ;
			} else if (isGuru () && this.getGuruView() != null) {
				
				// The Field list is 0-based, so column 3 reads element 2; a null Field leaves the
				// header without a link.
				Field f = this.getGuruView ().get (column -1);
				String title = "";
				if (f != null) {
					// The tooltip prefers orderByTitle and falls back to orderBy, but the link is
					// built only when orderBy is non-empty, so a title alone yields no link.
					if (f.getOrderByTitle() != null && f.getOrderByTitle().length() > 0) {
						title = "title='Sort by: " + ResultSetFormat.encodeHtml(f.getOrderByTitle()) + "'";
					} else if (f.getOrderBy() != null && f.getOrderBy().length() > 0) {
						title = "title='Sort by: " + ResultSetFormat.encodeHtml(f.getOrderBy()) + "'";
					}

					if (f.getOrderBy() != null && f.getOrderBy().length() > 0) {
						href = " <a class=rsheaderh style=\"cursor:pointer\" " + title + " onClick=\"" +
							"return runGuruWithOrderby('" + jsStringContent(f.getOrderBy()) + "');\">" ;
					}
				}
			}
			
			pr("<td class=rsheader align=left style='white-space: nowrap' >" + href);
			if (cn.equals("")) {
				pr ("&nbsp;");
			} else {
				pr (ResultSetFormat.encodeHtml (cn));
			}
			// Closes the anchor only if one was opened, keeping the tags balanced.
			if (!href.equals("")) { pr("</a>"); }
			pr("</td>");
		} catch (SQLException e) {
			logger.error (e);
		}
	}

	public void rowBegin() {
		pr("<tr >");
	}

	/**
	 * Escapes text for use inside a quoted JavaScript string that is itself placed in an HTML attribute
	 */
	private static String jsStringContent(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void rowEnd() {
		prln ("</tr>");
	}

	public void field(int displayColumn, int rsColumn, int printColumn) {

		String str = null;

		str = formatToString (displayColumn, rsColumn);

		int lr = fieldAlignment(displayColumn);
		// alignment value 2 means right aligned
		String lrStr = lr == 2 ? "right" : "left";
		if (this.getGuruView() != null) {
			Field fld = this.getGuruView().get(displayColumn - 1);
			if (fld != null && fld.getAlignment() != 0) {
				lrStr = fld.getAlignmentString();
			}
		}
		
		String wStr = "";
		if (this.getGuruView() != null) {
			Field fld = this.getGuruView().get(displayColumn - 1);
			if (fld != null && fld.getWidth() != null && !fld.getWidth().equals("")) {
				wStr = " width='" + fld.getWidth() + "' ";
			}
		}
		
		// Even rows get rseven and odd rows get rsodd, which alternates the row styling.
		String styCls = getCurrentRow() % 2 == 0 ? "rseven" : "rsodd";
		pr("<td class=\"" + styCls + "\" align=" + lrStr + wStr + " style='white-space: nowrap' >");

		// The closing tags below are written in reverse order, so a non-empty link wraps a
		// non-empty colour span inside it.
		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);
		String oc = formatGuruLink(displayColumn, this);

		if (!oc.equals("")) {
			pr(oc);
		}

		if (!bgcolor.equals("")) {
			pr(bgcolor);
		}

		// Null or blank values print as &nbsp; so the cell keeps its height.
		pr ( (str == null || str.trim().length() == 0) ? "&nbsp;" : str);

		if (!bgcolor.equals("")) {
			pr("</span>");
		}

		if (!oc.equals("")) {
			pr("</a>");
		}
		pr ("</td>");

	}

	public void doRowCount(int rows, String title) {
		// Open a table if none is in progress
		if (!printedTableStarted) {
			prln ("<table cellpadding=1 cellspacing=1 border=0>");
		}
		
		// colspan=100 lets the line span tables of up to 100 columns.
		prln ("<tr><td colspan=100 class=\"rsrowcount\">" + rows + " row(s) " + title + getMaxResultSetDisplayMessage(rows, true) + "</td></tr>");
		
		
		if (isDisplayElapsedTime()) {
			String dateDiffStr = getElapsedInfo();
			prln ("<tr><td colspan=100 class=\"rsrowcount\" style=\"font-style:italic;font-weight:normal;font-size:7pt\">Elapsed Runtime: " + dateDiffStr + "</td></tr>");
		}

		// Adds an empty spacer row after the count.
		prln ("<tr><td colspan=100 class=\"rsrowcount\">&nbsp;</td></tr>");
		
		if (!printedTableStarted) { prln ("</table>"); }
	}

	// TODO: Finish error formatting - space before and after in shell?
	public void error(String msg) {
		// Writes an empty row, then the message in a one-cell rserror row; unlike doRowCount, it
		// never opens a table of its own.
		prln("<tr></tr>");
		prln("<tr class=\"rserror\"><td>" + msg + "</td></tr>");
	}
}
