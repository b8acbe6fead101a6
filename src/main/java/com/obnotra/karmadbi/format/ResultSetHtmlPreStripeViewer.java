/*
 * Extends the preformatted text viewer with row striping. Each row is wrapped in a span whose
 * class alternates with the parity of the row, and each cell's guru link uses a matching class.
 * Headers get an rsheader span, while padding and the opening and closing of each result set come
 * from the parent.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetHtmlPreStripeViewer extends ResultSetHtmlPreViewer implements ResultSetViewer {

	public ResultSetHtmlPreStripeViewer() { }

	public ResultSetHtmlPreStripeViewer(PrintStreamTranslator out,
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
		// Even rows use rsevenp for the link class here and rseven for the row span in rowBegin.
		String styCls = (getCurrentRow() % 2 == 0) ? "rsevenp" : "rsoddp";
		String bgcolor = cellConditionColor(displayColumn, rsColumn, this);
		String openLink = formatGuruLink(displayColumn, styCls, this);
		if (displayColumn == 1) pr(" ");
		if (!openLink.equals("")) pr(openLink);
		if (!bgcolor.equals("")) pr(bgcolor);


		pr(String.valueOf(formatToString(displayColumn, rsColumn)) + " ");

		
		if (!bgcolor.equals("")) pr("</span>");
		if (!openLink.equals("")) pr("</a>");
	}


	public void rowBegin() { 
		String styCls = (getCurrentRow() % 2 == 0) ? "rseven" : "rsodd";
		pr("<span class=" + styCls + ">");
	}


	public void rowEnd() {
		prln("</span>");
	}


}
