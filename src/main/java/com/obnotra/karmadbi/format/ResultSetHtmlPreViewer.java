/*
 * Writes a query result as preformatted HTML text inside pre elements, with columns lined up by
 * padding each header to the column display width and separating values with spaces. The caller
 * drives it in the same order as the other viewers: begin, beginResultSet, the header calls,
 * rowBegin/field/rowEnd for each row, doRowCount and endResultSet. Headers become sort links for
 * guru views or column-insert links for SQL runs; data cells can carry guru links and condition
 * colours.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.karmadbi.format.util.Format;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetHtmlPreViewer extends AbstractResultSetViewer implements ResultSetViewer {

	private static Logger logger = Logger.getLogger(ResultSetHtmlPreViewer.class);

	public ResultSetHtmlPreViewer() { }

	public ResultSetHtmlPreViewer(PrintStreamTranslator out, ResultSet resultSet, ResultSetMetaData metaData) {
		super(out, resultSet, metaData);
	}	
	
	public void output() {
		pr("<pre style='margin-bottom:0;'>");
	}
	
    public boolean isHtmlResponse() {
		return true;
	}
	
	
	public String getContentType() {
		return "text/html";
	}
	
	public void printLabel() {
		if (isPaging()) return;
		String label = getGuruLabel();
		if (label != null && label.length() > 0) {
	        prln("<br><span><b><i>"+label+"</i></b></span><br>");
		}
	}
	

	public void begin() { 
		printF2div();
	}

	
	public void end() { }


	/**
	 * Paging links are printed only for the first result set of a SQL run, after the pre element
	 * has been opened.
	 */
	public void beginResultSet(int resultSetIndex) {
		prln("<pre style='margin-bottom:0;' onkeydown=\"if (document.all) handler();\">");
		if (resultSetIndex == 1 && isSQL() && isHtmlResponse()) printPrevNextLinks(false);
	}
	

	public void endResultSet() { 
		prln("</pre>");
	}
	

	public void columnHeaderBegin() {
	}


	public void columnHeaderEnd() {
		prln(" ");
	}
	
	
	/**
	 * The header name is padded to getColumnDisplayWidth(column) before HTML encoding so that the
	 * data values below line up under it.
	 */
	public void columnHeader(int column, int pColumn) {
		try {
			String columnName = getMetaData().getColumnName(column);;
			int columnSize = getColumnDisplayWidth(column);
			String href = "";
			
			if (isSQL()) {
				href = " style=\"cursor:pointer\""
					+ " onClick=\"return addFieldToTextArea('" + ResultSetFormat.encodeJsAttr(columnName) + "');\"";
			}
			else if (isGuru() && getGuruView() != null) {
			    // The guru view is zero-based while metadata columns start at 1.
			    Field guruField = getGuruView().get(column-1);
			    String title = "";
			    if (guruField.getOrderByTitle() != null && !guruField.getOrderByTitle().equals("")) {
			        title = "title='Sort by: " + ResultSetFormat.encodeHtml(guruField.getOrderByTitle()) + "'";
			    }
			    else if (guruField.getOrderBy() != null && !guruField.getOrderBy().equals("")) {
			        title = "title='Sort by: " + ResultSetFormat.encodeHtml(guruField.getOrderBy()) + "'";
			    }
			    if (guruField.getOrderBy() != null && guruField.getOrderBy().length()>0) {
			        href = " style=\"cursor:pointer\" " + title 
			        	+ " onClick=\"return runGuruWithOrderby('" + ResultSetFormat.encodeJsAttr(guruField.getOrderBy()) + "');\"";
			    }
			}
			String classStyle = "rsheader";
			// Only an exact instance of this class uses the plain style; subclasses keep rsheader.
			if (this.getClass() == ResultSetHtmlPreViewer.class) classStyle = "plain";  

			// Each header starts with a space, which the leading space that field prints for
			// column 1 mirrors.
			pr(" <b>");
			if (!href.equals("")) {
				pr("<a class=" + classStyle + href + ">");
			}
			
			pr(ResultSetFormat.encodeHtml(Format.pad(columnName, (short) 1, columnSize)));

			if (!href.equals("")) pr("</a>");
			pr("</b>");
		}
		catch(SQLException e) { 
			logger.error(e); 
		}
	}
	
	
	public void rowBegin() { } 
	

	public void rowEnd() {
		prln(" ");
	}

		
	/**
	 * Values are separated by one trailing space; the first column also gets a leading space to
	 * line up under the header.
	 */
	public void field(int displayColumn, int rsColumn, int printColumn) {
		String openLink = formatGuruLink(displayColumn, "rsp", this);
		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);
		if (displayColumn == 1) pr(" ");
		if (!openLink.equals("")) pr(openLink);
		if (!bgcolor.equals("")) pr(bgcolor);
		
		// String.valueOf turns a null formatted value into the text null.
		pr(String.valueOf(formatToString(displayColumn, rsColumn)) + " ");
		
		if (!bgcolor.equals("")) pr("</span>");
		if (!openLink.equals("")) pr("</a>");
	}
	
	
	/**
	 * Unlike the div viewer, the elapsed runtime line is printed every time, without checking
	 * isDisplayElapsedTime.
	 */
	public void doRowCount(int rowCount, String title) {
		prln("<b>" + rowCount + " row(s) " + title + getMaxResultSetDisplayMessage(rowCount, false) + "</b>");
		prln("<i> Elapsed Runtime:" + getElapsedInfo() + "</i><br>");
	    
	}
	
	
	/**
	 * An empty line is printed first so the message starts on its own line inside the pre block.
	 */
	public void error(String msg) {
		prln("");
		prln(msg);
	}


}
