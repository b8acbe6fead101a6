/*
 * Pipe-delimited viewer whose parent gets the flags true, false, which differs from the BCP-plus
 * viewer only in the last flag. Its output is served as a plain-text download named
 * karmadbidata.bcp.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetBCPViewer extends ResultSetDelimitedViewer
		implements
			ResultSetViewer {

	public ResultSetBCPViewer() {
		super('|', true, false);
	}

	public ResultSetBCPViewer(PrintStreamTranslator writer, ResultSet rs, ResultSetMetaData rsMeta) {
		super(writer, rs, rsMeta, '|', true, false);
	}

	public String getContentType() {
		return "text/plain";
	}

	public String getContentDisposition() {
		return "attachment;filename=" + "karmadbidata.bcp";
	}
}
