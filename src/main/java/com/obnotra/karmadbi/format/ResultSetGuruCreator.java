/*
 * Writes an XML skeleton for a guru item definition, built from the query's SQL and the column
 * names of its result set. The skeleton sits inside body, pre and xmp tags, so a browser shows the
 * markup as text. The tags only nest correctly if begin comes first, then beginResultSet, the
 * header methods and endResultSet for each result set, and end last. The row, field and row-count
 * callbacks write nothing, so no data values ever appear in the output.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetGuruCreator extends AbstractResultSetViewer implements ResultSetViewer {
    private static Logger logger = Logger.getLogger(ResultSetGuruCreator.class);
	
    public ResultSetGuruCreator() { }
    
    public ResultSetGuruCreator(PrintStreamTranslator out, ResultSet resultSet, ResultSetMetaData metaData) {
    	super(out, resultSet, metaData);
    }
    
	public boolean isHtmlResponse() {
		return false;
	}

	public String getContentType() {
		return "text/html";
	}
	
	
	public void begin() {
		prln("<body><pre><xmp>");;
		prln("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		prln("<guruitem label=\"PLACE NAME HERE\">");
		prln("<parameters>\n</parameters>");
		prln("<datasets>");
	}
	

	public void end() {
		prln("</datasets>");		
		prln("</guruitem>");		
		prln("</xmp></pre></body>");;
	}
	
	
	public void beginResultSet(int resultSetIndex) {
		prln("<dataset label=\"LABEL\">");
		prln("<query type=\"inlinesql\" connectionId=\"CONNECTION\">"); 
        prln("<sql >");
        prln(getSql());
        prln("</sql>");
		prln("<orderby>");
	    prln("</orderby>");
	    prln("<queryAppend>");
	    prln("</queryAppend>");
	    prln("</query>");
	}
	
	
	public void endResultSet() {
		prln("</dataset>");
	}
	
	
	public void columnHeaderBegin() {
		pr("<view>");
	}
	
	
	public void columnHeaderEnd() {
		prln("</view>");
	}
	
	
	public void columnHeader(int column, int pColumn) {
		// Sequence numbers step by ten per column, so column 3 gives sequence 30 and dscol 3.
		int seq = (column*10);
		String colName = "";
	    // If the column name can't be read, the heading stays empty and the field line is still
	    // written.
	    try {
	    	colName = getMetaData().getColumnName(column);
	    }
		catch(SQLException e) { 
		}
	    prln(" <field sequence=\""+seq+"\" dscol=\""+column+"\" heading=\""+colName+"\" />");
	}
	

	public void rowBegin() { } 
		
	public void rowEnd() { }
	
	
	public void field(int displayColumn, int rsColumn, int printColumn) {

	}

	
	public void doRowCount(int rows, String title) {
	}

	
	public void error(String msg) {
		prln("");
		prln("<Error>"+msg+"</Error>");
	}
}
