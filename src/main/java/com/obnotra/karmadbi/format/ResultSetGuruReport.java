/*
 * Renders result sets as an HTML table styled for guru reports, reusing the parent table viewer
 * for rows and cells. It adds a guruReport wrapper div and a label span that both carry the layout
 * class. begin opens the div and end closes it, so the two must bracket all result sets.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetGuruReport extends ResultSetHtmlTableViewer implements ResultSetViewer {

	
	public ResultSetGuruReport() { }
	
	public ResultSetGuruReport(PrintStreamTranslator out, ResultSet resultSet, ResultSetMetaData metaData) {
		super(out, resultSet, metaData);
	}

	
	public void beginResultSet(int resultSetIndex) {
		super.beginResultSet(resultSetIndex);
		String layoutClass = getGuruLayoutClass();
		prln("<table class=\"guruReport "+layoutClass+"\"  onkeydown=\"if (document.all) handler();\">");
	}
	
	
	public void printLabel() {
		// No label is written while paging.
		if (isPaging()) return;
		String label = getGuruLabel();
		String layoutClass = getGuruLayoutClass();
		if (label != null && label.length() > 0) {
	        prln("<span class=\"guruReport "+layoutClass+"\">"+label+"</span>");
		}
	}
	
	
	public void begin() { 
		if (isHtmlResponse()) printF2div();
		prln("${!guruStyle}");
		prln("<div id=\"guruReport\" >");
	}

	
	public void end() {
		prln("</div>");
	}

}
