package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetInsertMakerCompact extends ResultSetInsertMaker implements ResultSetViewer {

	/**
	 * Automatically sets compact mode to true
	 */
	public ResultSetInsertMakerCompact() {
		super (true);
	}

	/**
	 * Automatically sets compact mode to true
	 */
	public ResultSetInsertMakerCompact(PrintStreamTranslator writer,
			ResultSet resultSet, ResultSetMetaData metaData) {
		super(writer, resultSet, metaData, true);
	}
}
