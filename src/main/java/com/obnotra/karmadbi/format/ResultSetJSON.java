/*
 * Collects query results in memory and writes them as one JSON document once the output is
 * complete. begin creates the list of result sets, and beginResultSet starts a new RestResultSet.
 * columnHeader adds a field descriptor for each column, and the row callbacks build one map per
 * row keyed by column name. endResultSet appends the current set to the list, so begin must come
 * first. end serializes {"resultSets": [...], "formatType": "grid"} with Gson, then flushes and
 * closes the writer.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.karmadbi.rest.resultSet.RestResultSet;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;
import com.google.gson.Gson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a ResultSetViwer that outputs the result in RestResultSet json format
 * */
public class ResultSetJSON extends AbstractResultSetViewer implements
		ResultSetViewer {

	/**
	 * Created by begin and filled by endResultSet; serialized by end.
	 */
	private ArrayList<RestResultSet> resultSets = null;
	/**
	 * The result set that the header and row callbacks are adding to; replaced by each
	 * beginResultSet.
	 */
	private RestResultSet currentRestResultSet = null;
	/**
	 * The row being filled between rowBegin and rowEnd.
	 */
	private HashMap<String,String> currentRow = null;
	private static Logger logger = Logger.getLogger(ResultSetJSON.class);
	
	public ResultSetJSON() {
		super();

	}
	
	public ResultSetJSON(PrintStreamTranslator writer, ResultSet resultSet,
			ResultSetMetaData metaData) {
		super(writer, resultSet, metaData);

	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	
	@Override
	public boolean isHtmlResponse() {
		return false;
	}

	/**
	 * Row counts are not part of the JSON output.
	 */
	@Override
	public void doRowCount(int rows, String title) {
		
	}

	@Override
	public void begin() {
		logger.debug("RestResultSet: create new");
		this.resultSets = new ArrayList<RestResultSet>();
	}

	@Override
	public void beginResultSet(int resultSetIndex) {
		this.currentRestResultSet = new RestResultSet();
	}

	@Override
	public void endResultSet() {
		resultSets.add(currentRestResultSet);
	}

	@Override
	public void end() {
		logger.debug("RestResultSet End");

		try {
			// HashMap does not fix key order, so the order of the two top-level keys in the JSON
			// can vary.
			HashMap<String,Object> output = new HashMap<String,Object>();

			output.put("resultSets", this.resultSets);
			output.put("formatType", "grid");
			Gson gson = new Gson();
			String jsonOutput = gson.toJson(output);
			this.getWriter().print(jsonOutput);
			this.getWriter().getOutputStream().flush();
			// The writer is closed here, so nothing can be written after end.
			this.getWriter().close();

		} catch (IOException e) {
			logger.error(e);
		}
		
	}

	@Override
	public void columnHeaderBegin() {
		//no op
	}

	@Override
	public void columnHeaderEnd() {
		//no op
	}

	@Override
	public void columnHeader(int column, int pColumn) {
		logger.debug("RestResultSet columnHeader");
		
		try {
			// Numeric JDBC types get right alignment and all others left; type stays "text" for
			// every column.
			int colType = this.getResultSet().getMetaData().getColumnType(pColumn);
			  String type = "text";
			  String align = "left";
				// numeric columns are right aligned
				switch (colType) {
				case Types.TINYINT:
				case Types.SMALLINT:
					align = "right";
					break;
				case Types.BIGINT:
					align = "right";
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.REAL:
				case Types.DOUBLE:
					align = "right";
					break;
				case Types.INTEGER:
					align = "right";
					break;
				case Types.FLOAT:
					align = "right";
					break;
				default:
					break;
				}
				
			HashMap<String,String> field = new HashMap<String,String>();
			field.put("name", this.getMetaData().getColumnName(column));
			field.put("type", type);
			field.put("align", align);
			currentRestResultSet.addField(field);
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	@Override
	public void rowBegin() {
		logger.debug("RestResultSet rowBegin");
		
		currentRow = new HashMap<String, String>();
	}

	@Override
	public void rowEnd() {
		logger.debug("RestResultSet rowEnd");

		this.currentRestResultSet.addRow(currentRow);
		
	}

	@Override
	public void field(int displayColumn, int rsColumn, int printColumn) {
		logger.debug("RestResultSet field "+displayColumn+" "+rsColumn+" "+printColumn);
		try {
				// null values are left out of the row
				if (this.getResultSet().getString(rsColumn) != null) {
					String colName = this.getResultSet().getMetaData().getColumnName(rsColumn);
					String colValue = this.getResultSet().getString(rsColumn);
					 this.currentRow.put(colName, colValue);
					logger.debug("RestResultSet Format JSON: name -"+ colName +" value = "+ colValue );		
				}
			
		} catch (SQLException e) {
			// Failures are logged only at debug level, and the field is skipped.
			logger.debug("SQLException in field method");
			logger.debug(e);
		}
	}

	/**
	 * Error messages do not reach the JSON output.
	 */
	@Override
	public void error(String string) {
		//TODO: test how error works

		
	}

}
