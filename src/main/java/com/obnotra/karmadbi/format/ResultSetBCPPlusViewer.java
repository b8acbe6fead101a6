/*
 * Pipe-delimited viewer whose parent gets the flags true, true, which differs from the plain BCP
 * viewer only in the last flag. Its output is served as a plain-text download named
 * karmadbidata.bcp.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetBCPPlusViewer extends ResultSetDelimitedViewer
		implements
			ResultSetViewer {

	public ResultSetBCPPlusViewer() {
		super('|', true, true);
	}

	public ResultSetBCPPlusViewer(PrintStreamTranslator writer, ResultSet rs, ResultSetMetaData rsMeta) {
		super(writer, rs, rsMeta, '|', true, true);
	}

	public String getContentType() {
		return "text/plain";
	}

	public String getContentDisposition() {
		return "attachment;filename=" + "karmadbidata.bcp";
	}
}
