package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetInsertMakerCompactText extends ResultSetInsertMaker implements ResultSetViewer {

	/**
	 * Automatically sets compact mode to true, and is a fileoutput
	 */
	public ResultSetInsertMakerCompactText() {
		super (true, true);
	}

	/**
	 * Automatically sets compact mode to true, and is a fileoutput
	 */
	public ResultSetInsertMakerCompactText(PrintStreamTranslator writer,
			ResultSet resultSet, ResultSetMetaData metaData) {
		super(writer, resultSet, metaData, true, true);
	}
}
