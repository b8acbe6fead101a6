package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * This class is a ResultSetViwer that outputs the result in an MS Word Format
 *   it is based off of the ResultSetHtmlTableViewer
 * */
public class ResultSetMSWordViewer extends ResultSetHtmlTableViewer implements
		ResultSetViewer {
	
	public ResultSetMSWordViewer() {
		super();
	}

	public ResultSetMSWordViewer(PrintStreamTranslator writer,
			ResultSet resultSet, ResultSetMetaData metaData) {
		
		super(writer, resultSet, metaData);
	}

	public String getContentType() {
		return "application/msword";
	}
	
	public String getContentDisposition() {
		return "attachment;filename=karmadbidata.doc";
	}

	public boolean isHtmlResponse() {
		return false;
	}
	
	
	
	
	public void begin(){
		//create body, colors; 
	    prln("<body>");
		prln("<style type='text/css'>");
		prln(".rsodd {background-color: #FFFFFF;}");
		prln(".rseven {background-color: #99CCFF;}");
		prln(".rsheader {background-color: #C0C0C0;}");
		prln("</style>");
	}

}
