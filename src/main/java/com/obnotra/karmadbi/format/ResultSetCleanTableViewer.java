/*
 * Renders query results as an HTML table: callbacks for the result set, column headers, rows,
 * fields, row counts and errors each print their piece of markup through the inherited pr and
 * prln. beginResultSet and endResultSet open and close the table and track it in
 * printedTableStarted, which doRowCount reads to decide whether to wrap its rows in a table of its
 * own. Headers and cells take sort links, alignment, width, link and color markup from the guru
 * view's Field for the column when there is one.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetCleanTableViewer extends AbstractResultSetViewer
		implements
			ResultSetViewer {

	/**
	 * True between beginResultSet and endResultSet.
	 */
	protected boolean printedTableStarted = false;

	private static Logger logger = Logger
			.getLogger(ResultSetCleanTableViewer.class);

	public ResultSetCleanTableViewer() {
		super();
	}

	public ResultSetCleanTableViewer(PrintStreamTranslator writer, ResultSet rs, ResultSetMetaData rsMeta) {
		super(writer, rs, rsMeta);
	}

	public void beginResultSet(int recordCount) {
		// Paging links are printed only before the first result set and only for SQL output.
		if (recordCount == 1) {
			if (isSQL() && isHtmlResponse()) {
				printPrevNextLinks(true);
			}
		}
		printedTableStarted = true;
		prln("<table class=\"table table-bordered table-hover table-striped table-sm\">");
	}

	public void endResultSet() {
		prln("</table>");
		printedTableStarted = false;
	}

	public boolean isHtmlResponse() {
		return true;
	}

	
	public void printLabel() {
		// The caption is left out while paging.
		if( isPaging() )
			return;
		String l = this.getGuruLabel();
		if( l != null && l.length() > 0 ){
			prln( new StringBuilder("<caption>").append(l).append("</caption>").toString());
		}
	}
	
	public String getContentType() {
		return "text/html";
	}

	public void begin() {
		if (isHtmlResponse()) {
			printF2div();
		}
	}

	public void end() {
	}

	public void columnHeaderBegin() {
		pr("<thead class=\"thead-light\"><tr>");
	}

	public void columnHeaderEnd() {
		prln("</tr></thead>");
	}

	public void columnHeader(int column, int pColumn) {
		try {
			// column is the 1-based JDBC index, while the guru view's list is 0-based, hence
			// column-1 below.
			String cn = getMetaData().getColumnName(column);
			if (cn == null) {
				cn = "";
			}
			String href = "";
			if (isSQL()) {
				// In SQL mode the header becomes a link that passes the column name to
				// addFieldToTextArea.
				href = new StringBuilder(" <a style=\"cursor:pointer\" onClick=\"return addFieldToTextArea('").append(escapeJsString(cn)).append("');\">").toString();
			}else if( isGuru() && getGuruView() != null ){
				Field f = getGuruView().get(column-1);
				String title = "";
				if( f !=null ){
					// The title prefers the order-by title and falls back to the order-by
					// expression; the sort link is added only when the order-by is non-empty.
					if(f.getOrderByTitle() != null && f.getOrderByTitle().length() > 0){
						title = new StringBuilder("title='Sort by: ").append( ResultSetFormat.encodeHtml(f.getOrderByTitle()) ).append("'").toString();
					}else if( f.getOrderBy() != null && f.getOrderBy().length() > 0){
						title = new StringBuilder("title='Sort by: ").append( ResultSetFormat.encodeHtml(f.getOrderBy()) ).append("'").toString();
					}
					if( f.getOrderBy() != null && f.getOrderBy().length() > 0 ){
						href = new StringBuilder(" <a style=\"cursor:pointer\" ").append(title).append(" onClick=\"return runGuruWithOrderby('").append(escapeJsString(f.getOrderBy())).append("');\">").toString();
					}
					
				}
			}
			pr(new StringBuilder("<th align=left style='white-space: nowrap' >").append(href).toString());
			if( cn.equals("") ){
				pr("&nbsp;");
			} else {
				pr(ResultSetFormat.encodeHtml(cn));
			}
			// The anchor is closed only when one was opened.
			if( ! href.equals("") ){
				pr("</a>");
			}
			pr("</th>");
			
		} catch (SQLException e) {
			// If reading the column name fails, the error is logged and no cell is printed, so the
			// header row has one cell fewer.
			logger.error(e);
		}
	}

	public void rowBegin() {
		pr("<tr >");
	}

	public void rowEnd() {
		prln("</tr>");
	}

	
	public void field(int displayColumn, int rsColumn, int printColumn) {
		String str = null;
		str = formatToString(displayColumn, rsColumn);
		int lr = fieldAlignment(displayColumn);
		// Any value from fieldAlignment other than 2 gives left; a nonzero Field alignment
		// overrides it below.
		String lrStr = (lr == 2) ? "right" : "left"; // 2 = right alignment
		if( getGuruView() != null ){
			Field fld = getGuruView().get( displayColumn-1 );
			if( fld != null && fld.getAlignment() != 0 ){ // 0 = no alignment set
				lrStr = fld.getAlignmentString();
			}
		}

		String wStr = "";
		if( getGuruView() != null ){
			Field fld = getGuruView().get( displayColumn-1 );
			// The width attribute is added only for a non-empty width.
			if( fld != null && fld.getWidth() != null && ! fld.getWidth().equals("") ){
				wStr = new StringBuilder(" width='").append(fld.getWidth()).append("' ").toString();
			}
		}
		
		pr( new StringBuilder("<td  align=").append(lrStr).append(wStr).append(" style='white-space: nowrap' >").toString()); // last style is to make no wrap text
		
		// Both strings are empty when they do not apply; a non-empty color opens a span closed
		// right after the value, and the link wraps outside it, so the tags nest.
		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);
		String oc = formatGuruLink(displayColumn, this);

		if( !oc.equals("")){
			pr(oc);
		}
		
		if( !bgcolor.equals("")){
			pr( bgcolor);
		}
		// Blank or whitespace-only values print &nbsp; so the cell is not empty.
		pr( (str != null && str.trim().length() != 0) ? str : "&nbsp;" );
		if( !bgcolor.equals("")){
			pr("</span>");
		}

		if( !oc.equals("")){
			pr("</a>");
		}
		
		pr("</td>");
	}

	public void doRowCount(int rowcount, String operation) {
		if( !printedTableStarted ){
			// With no table open the count gets its own table; inside an open table the rows are
			// just appended.
			prln("<table class=\"table\">");
		}
		
		// colspan 100 lets the row span any realistic number of columns.
		prln( new StringBuilder("<tr class=\"table-success\"><td colspan=100 >").append(rowcount).append(" row(s) ").append(operation).append(getMaxResultSetDisplayMessage(rowcount, true)).append("</td></tr>").toString());
		if (isDisplayElapsedTime()) {
			String dateDiffStr = this.getElapsedInfo();
			prln( new StringBuilder("<tr  class=\"table-success\"><td colspan=100 style=\"font-style:italic;font-weight:normal;font-size:7pt\">Elapsed Runtime: ").append(dateDiffStr).append("</td></tr>").toString());
		}
		if( !printedTableStarted ){
			prln("</table>");
		}
	}

	public void error(String msg) {
		prln("<tr></tr>");
		prln( new StringBuilder("<tr class=\"table-danger\"><td class=\"bg-danger\">").append(msg != null ? ResultSetFormat.encodeHtml(msg) : "").append("</td></tr>").toString());
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
