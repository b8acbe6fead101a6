/*
 * Sends the HTML table built by ResultSetHtmlTableViewer as a spreadsheet download, with an Excel
 * content type and an attachment file name.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

//table viewer
public class ResultSetExcelViewer extends ResultSetHtmlTableViewer implements ResultSetViewer {

	public ResultSetExcelViewer(){
	}

	public ResultSetExcelViewer(PrintStreamTranslator writer,ResultSet resultSet, ResultSetMetaData metaData) {
		super(writer,resultSet,metaData);
	}

	public String getContentType(){
		return "application/vnd.ms-excel";
	}

	public String getContentDisposition(){
		return "attachment;filename=karmadbidata.xls";
	}

	/**
	 * Returning false keeps format in ResultSetFormat from drawing a chart or enforcing the
	 * data-size limit for this download.
	 */
	public boolean isHtmlResponse(){		//default
		return false;
	}
	
	/**
	 * When the parent has not opened a table (printedTableStarted), the row-count, elapsed-time
	 * and blank rows get a table of their own around them.
	 */
	public void doRowCount(int rows, String title){
		//do end of table
		if(!printedTableStarted){
			prln("<table cellpadding=1 cellspacing=1 border=0>");		//print table start if not done
		}
		prln("<tr><td class=\"rsrowcount\">" + rows + " row(s) " + title + "" + getMaxResultSetDisplayMessage(rows,true) + "</td></tr>");
		//do elapsed time
		String dateDiffStr = this.getElapsedInfo();
		prln("<tr><td class=\"rsrowcount\" style=\"font-style:italic;font-weight:normal;font-size:7pt\">Elapsed Runtime: " + "&nbsp;" + dateDiffStr + "</td></tr>");
		//do blank line
		prln("<tr><td class=\"rsrowcount\">&nbsp;</td></tr>");
		//do end of table
		if(!printedTableStarted){
			prln("</table>");		//print table end if not done
		}
	}
	
	/**
	 * Defines the rsodd, rseven and rsheader classes for the table markup. The body tag is opened
	 * here and not closed.
	 */
	public void begin() {
        prln("<body>");
        prln("<style type='text/css'>");
        prln(".rsodd {background-color: #FFFFFF;}");
        prln(".rseven {background-color: #99CCFF;}");
        prln(".rsheader {background-color: #C0C0C0;}");
        prln("</style>");		
	}
}
