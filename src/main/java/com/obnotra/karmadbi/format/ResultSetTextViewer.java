/*
 * Writes result sets as a plain-text download. Every column header and field is preceded by a
 * space and padded by Format.pad to the column's display width, one line per row, followed by a
 * row-count line and an elapsed-runtime line. Result set boundaries print nothing, and the label
 * from printLabel goes on its own line after a blank line, only when it is non-empty.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.karmadbi.format.util.Format;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetTextViewer extends AbstractResultSetViewer implements ResultSetViewer {
	private static Logger logger = Logger.getLogger(ResultSetTextViewer.class);

	public ResultSetTextViewer() {

	}

	public ResultSetTextViewer(PrintStreamTranslator w, ResultSet r, ResultSetMetaData m) {
		super(w, r, m);
	}

	public void output() {
		pr("");
	}

	public boolean isHtmlResponse() {
		return false;
	}

	public void printLabel() {
		String l = getGuruLabel();
		if (l != null && l.length() > 0)
			prln("\n" + l);
	}

	public String getContentType() {
		return "text/plain";
	}

	public String getContentDisposition() {
		return "attachment;filename=karmadbidata.txt";
	}

	public void begin() {
		pr("");
	}

	public void end() {
	}

	public void beginResultSet(int i) {
	}

	public void endResultSet() {

	}

	public void columnHeaderBegin() {
	}

	public void columnHeaderEnd() {
		prln("");
	}

	/**
	 * The header is padded with alignment code 1 to getColumnDisplayWidth.
	 */
	public void columnHeader(int column, int pColumn) {
		try {
			String columnName = getMetaData().getColumnName(column);
			int columnSize = getColumnDisplayWidth(column);

			pr(" ");
			pr(Format.pad(columnName, (short) 1, columnSize, ' '));
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	public void rowBegin() {
	}

	public void rowEnd() {
		prln("");
	}

	public void field(int displayColumn, int rsColumn, int printColumn) {
		try {
			int dsize = getColumnDisplayWidth(displayColumn);
			// Widens the cell to the column name when the declared display size is shorter; a size
			// of 2 for "STATUS" gives 6.
			if (getMetaData().getColumnDisplaySize(displayColumn) < getMetaData().getColumnName(displayColumn).length())
				dsize = getMetaData().getColumnName(displayColumn).length();
			// Newlines are removed so each record stays on one line. NULL is padded as an empty
			// string, so the following columns keep their positions.
			if (getResultSet().getString(rsColumn) != null)
				pr(" " + Format.pad(getResultSet().getString(rsColumn).replaceAll("\n", ""),
						(short) fieldAlignment(displayColumn), dsize, ' '));
			else
				pr(" " + Format.pad("", (short) fieldAlignment(displayColumn), dsize, ' '));
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	public void doRowCount(int rows, String title) {
		prln(rows + " row(s) " + title + getMaxResultSetDisplayMessage(rows, false));
		prln("Elapsed Runtime:" + getElapsedInfo());
	}

	public void error(String msg) {
		prln("");
		prln(msg);
	}

}
