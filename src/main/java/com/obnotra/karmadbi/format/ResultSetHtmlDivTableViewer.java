/*
 * Writes a query result as HTML built from nested div elements styled as a table, for SQL runs and
 * guru views. The caller drives it in order: begin, then for each result set beginResultSet, the
 * header calls, rowBegin/field/rowEnd for each row, and finally doRowCount or endResultSet. The
 * resultSetOpen flag links the opening and closing of the table body, so the two closing divs are
 * written once even when doRowCount and endResultSet both run.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetHtmlDivTableViewer extends AbstractResultSetViewer implements ResultSetViewer {

	protected boolean printedTableStarted = false;
	/**
	 * Set only by beginResultSet and cleared by endResultSet, so a second endResultSet call prints
	 * nothing.
	 */
	protected boolean resultSetOpen = false; 
	private static Logger logger = Logger.getLogger(ResultSetHtmlDivTableViewer.class);

	
	public ResultSetHtmlDivTableViewer() { }

	
	public ResultSetHtmlDivTableViewer(PrintStreamTranslator out, ResultSet resultSet, ResultSetMetaData metaData) {
		super(out, resultSet, metaData);
	}

	
	/**
	 * Prev/next paging links are printed only before the first result set (index 1) of a SQL run;
	 * every result set then opens its own divTable and divTableBody pair.
	 */
	public void beginResultSet(int resultSetIndex) {
		if (resultSetIndex == 1 && isSQL() && isHtmlResponse()) {
			printPrevNextLinks(true);
		}
		printedTableStarted = true;
		resultSetOpen = true;
		prln("<div class='divTable'><div class='divTableBody'>");
	}
	

	/**
	 * doRowCount calls this first, so the info table always starts after the data table is closed.
	 */
	public void endResultSet() {
		if (resultSetOpen) prln("</div></div>");
		printedTableStarted = false;
		resultSetOpen = false;

	}
	

	public boolean isHtmlResponse() {
		return true;
	}
	
	
	public void printLabel() {
		if (isPaging()) return;
		String label = getGuruLabel();
		getGuruLayoutClass();
		if (label != null && label.length() > 0) {
	        prln("<span >"+"<b><i>"+label+"</i></b></span><br>");
		}
	}
	
	
	public String getContentType() {
		return "text/html";
	}
 

	public void begin() { 
		if (isHtmlResponse()) printF2div();
	}

	
	public void end() { 
	}

	
	public void columnHeaderBegin() { 
		pr("<div class='divTableRow '>");
	} 
	

	public void columnHeaderEnd() {
		prln("</div>");
	}
	
	
	/**
	 * column is the 1-based result set column; in SQL mode the header becomes a link that adds the
	 * column name to the query text area, and in guru mode it can become a sort link.
	 */
	public void columnHeader(int column, int pColumn) {
		try {
			String name = getMetaData().getColumnName(column);
			if (name == null) name = "";

			String href = "";
			if (isSQL()) {
				href = " <a class=rsheaderh style=\"cursor:pointer\""
					+ " onClick=\"return addFieldToTextArea('" + ResultSetFormat.encodeJsAttr(name) + "');\">";
			}
			else if (isGuru() && getGuruView() != null) {
			    // The guru view is zero-based while metadata columns start at 1, hence column-1.
			    Field guruField = getGuruView().get(column-1);
			    String title = "";
			    if (guruField != null) {
				    if (guruField.getOrderByTitle() != null && guruField.getOrderByTitle().length()>0) {
                        title = "title='Sort by: " + ResultSetFormat.encodeHtml(guruField.getOrderByTitle()) + "'";
				    }
				    else if (guruField.getOrderBy() != null && guruField.getOrderBy().length()>0) {
                        title = "title='Sort by: " + ResultSetFormat.encodeHtml(guruField.getOrderBy()) + "'";
				    }
                    // A sort link is made only when orderBy is set, though its tooltip prefers
                    // orderByTitle, e.g. orderBy "emp_name" with title "Name" gives "Sort by:
                    // Name".
                    if (guruField.getOrderBy() != null && guruField.getOrderBy().length()>0) {
                        href = " <a class=rsheaderh style=\"cursor:pointer\" "
                            + title + " onClick=\"return runGuruWithOrderby('" + ResultSetFormat.encodeJsAttr(guruField.getOrderBy()) + "');\">";
					}
			    }
			}
			pr("<div class='divTableCell divTableHead' >" + href);
			// An empty or null column name prints a non-breaking space so the header cell keeps
			// its height.
			pr(name.equals("") ? "&nbsp;" : ResultSetFormat.encodeHtml(name));
			if (!href.equals("")) pr("</a>");
			pr("</div>");
		} 
		catch(SQLException e) { 
			logger.error(e);
		}
	}
	
	
	public void rowBegin() {    
		pr("<div class='divTableRow' >");
	} 
	
	
	public void rowEnd() { 
		prln("</div>");
	}

		
	public void field(int displayColumn, int rsColumn, int printColumn) {
		String text = null;

		text = formatToString(displayColumn, rsColumn);

		// Alignment code 2 gives right alignment; a guru field with a non-zero alignment then
		// overrides either default.
		int alignment = fieldAlignment(displayColumn);
		// alignment 2 means right; anything else is shown left
		String alignmentStr = alignment == 2 ? "right;" : "left;";

		if (getGuruView() != null) {
		    Field guruField = getGuruView().get(displayColumn -1);
		    if (guruField != null && guruField.getAlignment()!=0) {
		    	alignmentStr = guruField.getAlignmentString();
		    }
		}
		String widthStr = "";
		if (getGuruView() != null) {
			Field field = getGuruView().get(displayColumn -1);
			if (field != null && field.getWidth()!=null && !field.getWidth().equals("") ) {
				widthStr = " width:" + field.getWidth() + "; ";
			}
		}
		// Rows alternate between the rseven and rsodd classes by the parity of the current row
		// number.
		String styCls = (getCurrentRow() % 2 == 0) ? "rseven" : "rsodd";
		pr("<div class='divTableCell " + styCls + "' style='text-align:"
						+ alignmentStr + widthStr + "'>");

		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);

		// The guru link wraps the condition colour span, so the closing tags below are written in
		// reverse order of the openings.
		String openLink = formatGuruLink(displayColumn, this);
		if (!openLink.equals("")) pr(openLink);
		if (!bgcolor.equals("")) pr(bgcolor);
		// Null or whitespace-only text prints a non-breaking space so an empty cell does not
		// collapse.
		pr(text != null && text.trim().length() != 0 ? text : "&nbsp;");
		if (!bgcolor.equals("")) pr("</span>");
		if (!openLink.equals("")) pr("</a>");
		pr("</div>");
	}
	
	
	/**
	 * The row count and, when enabled, the elapsed time go into a separate divTableInfo table
	 * below the data.
	 */
	public void doRowCount(int rows, String title) {
		endResultSet();
		prln("<div class='divTable divTableInfo'>");
		prln("<div class='divTableRow'><div class='divTableCell divCellInfo rsrowcount'>"
				+ rows + " row(s) " + title + getMaxResultSetDisplayMessage(rows, true) + "</div></div>");

		if (isDisplayElapsedTime()) {
	        String dateDiffStr = getElapsedInfo();
	        prln("<div class='divTableRow'><div class='divTableCell divCellInfo rsrowcount' >Elapsed Runtime: "
	                + dateDiffStr + "</div></div>");
		}
		
        prln("</div>");
	}
	
	
	public void error(String msg) {
		prln("<div class='divTableRow'></div>");
		prln("<div class='divTableRow rserror'><div class='divTableCell'>"
				+ msg + "</div></div>");
	}


}
