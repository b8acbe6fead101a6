/*
 * Renders each result row as a vertical HTML record, with one two-cell table row per column
 * holding "name:" and the value, and a blank separator row after each record. The record's CSS
 * class alternates between rsodd and rseven. Column names become clickable links: in SQL mode a
 * link calls addFieldToTextArea with the name, and in guru mode a link calls runGuruWithOrderby
 * with the field's sort expression. Values are HTML-encoded, or formatted first when they are
 * dates. beginResultSet and endResultSet keep printedTableStarted current, and doRowCount reads it
 * to decide whether its summary rows need a table of their own.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ResultSetMultiRowSet extends AbstractResultSetViewer implements ResultSetViewer {
	private static Logger logger = Logger.getLogger(ResultSetMultiRowSet.class);

	public ResultSetMultiRowSet() {

	}

	public ResultSetMultiRowSet(PrintStreamTranslator w, ResultSet r, ResultSetMetaData m) {
		super(w, r, m);
	}

	/**
	 * Set true by beginResultSet and false by endResultSet, so it is true only while a record
	 * table is open.
	 */
	protected boolean printedTableStarted = false;
	protected int rowNum = 0;

	/**
	 * CSS class of the current record; rowEnd toggles it. With an "h" suffix it also becomes the
	 * link class, for example "rsoddh".
	 */
	protected String rowOEstr = "rsodd";

	/**
	 * Defines a html view
	 */
	public boolean isHtmlResponse() {
		return true;
	}

	public String getContentType() {
		return "text/html";
	}

	/**
	 * isHtmlResponse returns true in this class, so printF2div is skipped only if a subclass
	 * overrides isHtmlResponse to return false.
	 */
	public void begin() {
		// call the parent to set the default header
		if (isHtmlResponse())
			printF2div();
	}

	public void end() {
	}

	public void output() {
		pr("<pre style='margin-bottom:0;'>");
	}

	/**
	 * The previous and next links are printed only once, before the first result set (i == 1), and
	 * only in SQL mode; every result set still opens its own table.
	 */
	public void beginResultSet(int i) {
		if (i == 1) {
			if (isSQL() && isHtmlResponse())
				printPrevNextLinks(true); // add the previous and next links
			// before the table
		}
		printedTableStarted = true;
		prln("<table cellpadding=1 cellspacing=2 border=0 onkeydown=\"if (document.all) handler();\">");
	}

	public void endResultSet() {
		prln("</table>");
		printedTableStarted = false;

	}

	public void columnHeaderBegin() {
	}

	public void columnHeaderEnd() {
	}

	/**
	 * Left empty because field prints each column's name next to its value.
	 */
	public void columnHeader(int column, int pColumn) {
	}

	public void rowBegin() {
	}

	public void rowEnd() {
		/**
		 * only have a simple line with break
		 */
		prln("<tr><td class=rsodd ><br></td></tr>");
		// Alternates the class after every record: rsodd, then rseven, then rsodd, and so on.
		if (rowOEstr.equals("rsodd"))
			rowOEstr = "rseven";
		else
			rowOEstr = "rsodd";
	}

	/**
	 * The SQL type comes from displayColumn, but the value is read from rsColumn. fval keeps the
	 * literal text "null" when the value is SQL NULL.
	 */
	public void field(int displayColumn, int rsColumn, int printColumn) {

		String fval = "null";
		try {
			switch (getMetaData().getColumnType(displayColumn)) {
			case Types.TIMESTAMP:
				if (getResultSet().getTimestamp(rsColumn) != null)
					fval = dateFormat(getResultSet().getTimestamp(rsColumn), getTimeStampFormat());
				break;
			case Types.DATE:
				if (getResultSet().getDate(rsColumn) != null)
					fval = dateFormat(getResultSet().getDate(rsColumn), getDateFormat());
				break;
			case Types.TIME:
				// TIME values are printed in the driver's string form, without HTML encoding.
				if (getResultSet().getString(rsColumn) != null)
					fval = getResultSet().getString(rsColumn);
				break;
			case Types.VARBINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				if (getResultSet().getString(rsColumn) != null) {
					// Columns whose type name is unichar or univarchar go through
					// formatUnicodeString instead of encodeHtml.
					if (getMetaData().getColumnTypeName(rsColumn).equalsIgnoreCase("unichar")
							|| getMetaData().getColumnTypeName(rsColumn).equalsIgnoreCase("univarchar"))
						fval = AbstractResultSetViewer.formatUnicodeString(getResultSet().getString(rsColumn));
					else
						fval = ResultSetFormat.encodeHtml(getResultSet().getString(rsColumn));
				}
				break;
			default:
				if (getResultSet().getString(rsColumn) != null)
					fval = ResultSetFormat.encodeHtml(getResultSet().getString(rsColumn));
			}

			logger.debug("runtype=" + getRunType());
			String cn = getMetaData().getColumnName(rsColumn);
			// add column header link?
			String href = "";
			if (isSQL())// only in sql fetchmode
				href = " <a class=" + rowOEstr
						+ "h style=\"cursor:pointer\" onClick=\"return addFieldToTextArea('" + jsString(cn) + "');\">";
			else {
				if (isGuru() && getGuruView() != null) {
					// The guru view list is zero-based while result set columns start at 1, so
					// rsColumn 3 reads element 2.
					Field f = getGuruView().get(rsColumn - 1);
					String title = "";
					if (f != null) {
						// The tooltip prefers getOrderByTitle and falls back to getOrderBy. The
						// link itself is built only when getOrderBy is non-empty, so a title
						// without an order-by produces no link.
						if (f.getOrderByTitle() != null && !f.getOrderByTitle().equals("")) {
							title = "title=\"Sort by: " + ResultSetFormat.encodeHtml(f.getOrderByTitle()) + "\"";
						} else if (f.getOrderBy() != null && !f.getOrderBy().equals("")) {
							title = "title=\"Sort by: " + ResultSetFormat.encodeHtml(f.getOrderBy()) + "\"";
						}
						if (f.getOrderBy() != null && f.getOrderBy().length() > 0) {
							href = " <a class=" + rowOEstr + "h style=\"cursor:pointer\" " + title
									+ " onClick=\"return runGuruWithOrderby('" + jsString(f.getOrderBy()) + "');\">";
						}
					}
				}
			}

			pr("<tr><td class=" + rowOEstr + " >" + href + (cn == null ? "null" : ResultSetFormat.encodeHtml(cn)));
			// The anchor opened in href is closed right after the name, before the ":" that ends
			// the label cell.
			if (!href.equals(""))
				pr("</a>");
			prln(":</td><td class=" + rowOEstr + " >");
			// A non-empty bgcolor is closed with </span> and a non-empty oc with </a>. They are
			// closed in the reverse order of opening, so the markup stays nested.
			String bgcolor = cellConditionColor(displayColumn, rsColumn, this);

			String oc = formatGuruLink(displayColumn, this);
			if (!oc.equals(""))
				pr(oc);
			
			if (!bgcolor.equals(""))
				pr(bgcolor);			
			pr(fval);
			if (!bgcolor.equals(""))
				pr("</span>");
			if (!oc.equals(""))
				pr("</a>");
			prln("</td></tr>");

		} catch (SQLException e) {
			// The error is logged and the method returns, leaving whatever was already printed for
			// this field.
			logger.error(e);
		}

	}

	public void doRowCount(int rows, String title) {
		// When no record table is open, the summary gets its own table. colspan=100 makes the
		// cells span any column count.
		if (!printedTableStarted)
			prln("<table cellpadding=1 cellspacing=1 border=0>");
		prln("<tr><td colspan=100 class=\"rsrowcount\">" + rows + " row(s) " + title
				+ getMaxResultSetDisplayMessage(rows, true) + "</td></tr>");

		String dateDiffStr = getElapsedInfo();
		prln("<tr><td colspan=100 class=\"rsrowcount\" style=\"font-style:italic;font-weight:normal;font-size:7pt\">Elapsed Runtime: "
				+ dateDiffStr + "</td></tr>");
		prln("<tr><td colspan=100 class=\"rsrowcount\">&nbsp;</td></tr>");

		if (!printedTableStarted)
			prln("</table>");
	}

	public void error(String msg) {
		prln("<tr></tr>");
		prln("<tr class=\"rserror\"><td>" + (msg == null ? "null" : ResultSetFormat.encodeHtml(msg)) + "</td></tr>");
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (char c : v.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_' || c == ' ')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

}
