/*
 * Defines the contract a result formatter must meet. Callers give it a writer, a result set, its
 * metadata and display options such as date formats, paging, row limit and guru view data. They
 * then drive output through begin/end, beginResultSet/endResultSet, the column-header callbacks,
 * rowBegin/field/rowEnd and doRowCount. The implementations in this package choose the output
 * format: HTML, plain text, XLSX or XML. They differ in which callbacks do any work.
 * getContentType and getContentDisposition report how the response should be labelled.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Chart;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.View;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;

public interface ResultSetViewer {

	public void setWriter(PrintStreamTranslator w);

	public PrintStreamTranslator getWriter();

	public void setResultSet(ResultSet r);

	public ResultSet getResultSet();

	public void setSql(String sql);

	public String getSql();

	public void setParamHT(Hashtable<String, String> paramHT);

	public Hashtable<String, String> getParamHT();

	public void printLabel();

	public void setMetaData(ResultSetMetaData m);

	public ResultSetMetaData getMetaData();

	public void setMaxResultSetDisplay(int m);

	public int getMaxResultSetDisplay();

	public void setDisplayElapsedTime(boolean isDisplayTime);

	public boolean isDisplayElapsedTime();

	public void setDateFormat(String d);

	public void setTimeStampFormat(String t);

	public void setPaging(boolean paging);

	public void setRunType(String rt);

	public void setGuruView(View view);

	public View getGuruView();

	public void setGuruParameters(ArrayList<Parameter> guruParameters);

	public ArrayList<Parameter> getGuruParameters();

	public String getRunType();

	public void setGuruLabel(String label);
	
	public void setGuruLayoutClass(String cl);

	public String getGuruLabel();

	public void setGuruChart(Chart c);

	public Chart getGuruChart();

	public boolean isPaging();

	/**
	 * Do we format in html or text
	 */
	public boolean isHtmlResponse();

	public boolean isGuru();

	public boolean isSQL();

	/**
	 * MIME type the formatter's output should be sent with.
	 */
	public String getContentType();

	/**
	 * Value for the response's Content-Disposition; the file-producing formatters use it to name a
	 * download.
	 */
	public String getContentDisposition();

	/**
	 * i numbers the result set. The implementations treat 1 as the first: the HTML formatter
	 * prints navigation links only then, and XLSX names an unlabelled sheet "Result-" + i.
	 */
	public void beginResultSet(int i);

	public void endResultSet();

	public void begin();

	public void end();

	public void columnHeaderBegin();

	public void columnHeaderEnd();

	/**
	 * column is the metadata index used for the name; pColumn is the 1-based output position,
	 * which the XLSX formatter turns into cell pColumn - 1.
	 */
	public void columnHeader(int column, int pColumn);

	public void rowBegin();

	public void rowEnd();

	/**
	 * displayColumn indexes the metadata, rsColumn is where the value is read, and printColumn is
	 * the 1-based output position; the three may differ.
	 */
	public void field(int displayColumn, int rsColumn, int printColumn);

	/**
	 * rows is the count to report and title is appended after "row(s)".
	 */
	public void doRowCount(int rows, String title);

	public int getUpdateCount();

	public void setUpdateCount(int updateCount);

	public void resetUpdateCount();

	public void resetCurrentRow();

	public void incrementCurrentRow();

	public int getCurrentRow();

	public int getDataWritten();

	public void setDataWritten(int dataWritten);

	public void error(String msg);

	/**
	 * Return the justification type for the given column
	 */
	public int fieldAlignment(int x);


	/**
	 * Writes text to the formatter's writer; the prln variants end the line.
	 */
	public void pr(String text);

	public void pr(char ch);

	public void prln(String text);

	public void prln(char ch);

}
