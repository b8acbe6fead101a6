/*
 * Extends the preformatted text viewer with column striping. Each cell is wrapped in a span whose
 * class alternates by display column, so column 3 gets rsodd and column 4 gets rseven. Headers are
 * wrapped in an rsheader span, and all other output comes from the parent.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetHtmlPreVerticalStripeViewer extends ResultSetHtmlPreViewer implements ResultSetViewer {

	public ResultSetHtmlPreVerticalStripeViewer() { }

	public ResultSetHtmlPreVerticalStripeViewer(PrintStreamTranslator out,
			ResultSet resultSet, ResultSetMetaData metaData) {
		super(out, resultSet, metaData);
	}


	public void columnHeaderBegin() { 
		pr("<span class=rsheader>");
	}
	
	
	public void columnHeaderEnd() {
		prln("</span>");
	}
	

	public void field(int displayColumn, int rsColumn, int printColumn) {
		String styCls = (displayColumn % 2 == 0) ? "rseven" : "rsodd";
		String openLink = formatGuruLink(displayColumn, this);
		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);
		
		// The guru link wraps the stripe span, which in turn wraps the colour span, and each
		// closes in reverse order.
		if (!openLink.equals("")) pr(openLink);
		pr("<span class=" + styCls + ">");
		if (!bgcolor.equals("")) pr(bgcolor);
		if (displayColumn == 1) pr(" ");
		pr(String.valueOf(formatToString(displayColumn, rsColumn)) + " ");
		if (!bgcolor.equals("")) pr("</span>");
		pr("</span>");
		
		if (!openLink.equals("")) pr("</a>");
	}

}
