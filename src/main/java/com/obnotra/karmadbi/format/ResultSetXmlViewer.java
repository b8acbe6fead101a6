/*
 * Emits results as XML-style markup wrapped in body, pre and xmp tags and served as text/html, so
 * a browser shows the tags as text. A dataset holds one resultSet per result, each with a columns
 * list, datarow elements whose field elements are named by column, and a rowCount element. Column
 * names pass through escapeXml, and values are formatted by formatToString.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetXmlViewer extends AbstractResultSetViewer implements ResultSetViewer {

	private static Logger logger = Logger.getLogger(ResultSetXmlViewer.class);

	public ResultSetXmlViewer() {

	}

	public ResultSetXmlViewer(PrintStreamTranslator w, ResultSet r, ResultSetMetaData m) {

		super(w, r, m);
	}

	public boolean isHtmlResponse() {
		return false;
	}

	public String getContentType() {
		return "text/html";
	}

	public void begin() {
		prln("<body><pre><xmp>" + "<dataset>");
	}

	public void end() {
		prln("</dataset></xmp></pre></body>");
	}

	public void beginResultSet(int i) {
		// The id comes from the result set number, so i = 2 gives id="rs2".
		prln("<resultSet id=\"rs" + i + "\">");
	}

	public void endResultSet() {
		prln("</resultSet>");
	}

	public void columnHeaderBegin() {
		pr("<columns>");
	}

	public void columnHeaderEnd() {
		prln("</columns>");
	}

	public void columnHeader(int column, int pColumn) {
		try {
			pr("<column>");
			pr(escapeXml(getMetaData().getColumnName(column)));
			pr("</column>");
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	public void rowBegin() {
		pr("<datarow>");
	}

	public void rowEnd() {
		prln("</datarow>");
	}

	public void field(int displayColumn, int rsColumn, int printColumn) {
		try {
			pr("<field " + "name=\"" + escapeXml(getMetaData().getColumnName(displayColumn)) + "\">");
			// A NULL value leaves an empty element such as <field name="X"></field>.
			if (getResultSet().getString(rsColumn) != null) {
				pr(formatToString(displayColumn, rsColumn));
			}
			pr("</field>");
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	/**
	 * Escapes each char on its own, so input that is already escaped is escaped again: "&lt;"
	 * becomes "&amp;lt;". Apostrophes are kept, which is enough inside the double-quoted name
	 * attribute.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void doRowCount(int rows, String title) {
		// Written without a trailing newline, unlike most other elements.
		pr("<rowCount " + "type=\"" + title + "\">" + rows + "</rowCount>");
	}

	public void error(String msg) {
		prln("");
		prln("<Error>" + msg + "</Error>");
	}

}
