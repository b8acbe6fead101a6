/*
 * Builds an .xlsx workbook in memory with Apache POI and streams it as the response. begin creates
 * the workbook and the shared styles, so it must run before any other call. beginResultSet picks
 * or creates the sheet and sets currentSheet and currentSheetRow, which columnHeader, rowBegin,
 * field and doRowCount all use. Headers are bold, data cells are typed by SQL type, and summary
 * rows are italic. end serializes the finished workbook.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ResultSetXLSXViewer extends AbstractResultSetViewer implements ResultSetViewer {

	private XSSFWorkbook workbook = null;
	private XSSFSheet currentSheet = null;
	/**
	 * Zero-based index of the last row created in currentSheet; each call to rowBegin, and each
	 * summary line written by doRowCount, moves it down by one.
	 */
	private int currentRow = 0;
	private boolean dataFound = false;
	/**
	 * The row that columnHeader and field write their cells into.
	 */
	private XSSFRow currentSheetRow = null;
	private XSSFCellStyle headerCellStyle = null;
	private XSSFCellStyle trailerCellStyle = null;
	private XSSFCellStyle dateCellStyle = null;
	private XSSFCellStyle dateTimeCellStyle = null;

	private static Logger logger = Logger.getLogger(ResultSetXLSXViewer.class);

	public ResultSetXLSXViewer() {

	}

	public ResultSetXLSXViewer(PrintStreamTranslator w, ResultSet r, ResultSetMetaData m) {
		super(w, r, m);
	}

	public String getContentType() {
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	}

	public String getContentDisposition() {
		return "attachment; filename=result.xlsx";
	}

	public boolean isHtmlResponse() {
		return false;
	}

	/**
	 * Appends the summary below the last row. With a header at row 0 and three records at rows 1
	 * to 3, the count goes to row 4 and the elapsed time to row 5, the latter only when
	 * isDisplayElapsedTime is true.
	 */
	public void doRowCount(int rows, String title) {

		String dateDiffStr = getElapsedInfo();

		// create a new row
		currentRow++;
		currentSheetRow = currentSheet.createRow(currentRow);

		// Create a column
		XSSFCell cell = currentSheetRow.createCell(0);
		cell.setCellValue(rows + " row(s) " + title + getMaxResultSetDisplayMessage(rows, false));
		cell.setCellStyle(trailerCellStyle);

		if (isDisplayElapsedTime()) {
			currentRow++;
			currentSheetRow = currentSheet.createRow(currentRow);

			// Create a column
			XSSFCell cell2 = currentSheetRow.createCell(0);
			cell2.setCellValue("Elapsed Runtime: " + dateDiffStr);
			cell2.setCellStyle(trailerCellStyle);
		}
	}

	/**
	 * The styles are created once here and reused for every cell, rather than created per cell.
	 */
	public void begin() {
		logger.debug("XLSX: Create Workbook");
		// Create workbook
		workbook = new XSSFWorkbook();

		// dont create sheet here. postpone it until the label is set
		// Create bold font
		XSSFFont font = workbook.createFont();
		font.setBold(true);

		// Create bold font cell style
		headerCellStyle = workbook.createCellStyle();
		headerCellStyle.setFont(font);
		
		XSSFFont fontTrailer = workbook.createFont();
		fontTrailer.setItalic(true);

		// Create italic font cell style
		trailerCellStyle = workbook.createCellStyle();
		trailerCellStyle.setFont(fontTrailer);
		// create format for date cells
		CreationHelper createHelper = workbook.getCreationHelper();
		dateCellStyle = workbook.createCellStyle();
		// DATE cells show as yyyy-MM-dd; TIMESTAMP cells use the date-time format below.
		short dateFormat = createHelper.createDataFormat().getFormat("yyyy-MM-dd");
		dateCellStyle.setDataFormat(dateFormat);

		// create format for date-time cells
		dateTimeCellStyle = workbook.createCellStyle();
		short dateTimeFormat = createHelper.createDataFormat().getFormat("MM/dd/yyyy hh:mm:ss");
		dateTimeCellStyle.setDataFormat(dateTimeFormat);
	}

	public void beginResultSet(int i) {
		dataFound = true;
		String label = this.getGuruLabel();
		// With no guru label, sheets are named by result set number, for example "Result-2".
		if (label == null || label.length() == 0)
			label = "Result-" + i;

		// Remove characters that are invalid in worksheet names
		label = label.replaceAll("[*:?]", " ");
		label = label.replaceAll("\\[", " ");
		label = label.replaceAll("\\]", " ");
		label = label.replaceAll("/", " ");
		label = label.replaceAll("\\\\", " ");
		// also only allow 31 characters (max allowed for tab names)
		if (label != null && label.length() > 31)
			label = label.substring(0, Math.min(label.length(), 31));

		// When the sheet already exists, the new result set continues below its last row, starting
		// with a fresh header row.
		currentSheet = workbook.getSheet(label);
		// if there is no sheet with this label yet
		if (currentSheet == null) {
			currentSheet = workbook.createSheet(label);

			// Create a row and put some cells in it. Rows are 0 based.
			currentRow = 0;
			currentSheetRow = currentSheet.createRow(currentRow);
		} else {
			// if the sheet already exists use the next row
			currentRow = currentSheet.getLastRowNum() + 1;
			currentSheetRow = currentSheet.createRow(currentRow);
		}

	}

	public void endResultSet() {
	}

	/**
	 * Writes the workbook twice: first to a temp file, which is then deleted, with deleteOnExit as
	 * a fallback if that delete fails, and then to the writer's underlying output stream.
	 */
	public void end() {
		try {
			File tempFile;
			// save the workbook to a temp file
			String OS = (System.getProperty("os.name")).toLowerCase();
			if (OS.indexOf("windows") > -1)
				tempFile = File.createTempFile("JavaBooks-", ".xlsx", new File("C:\\Windows\\Temp"));
			else
				tempFile = File.createTempFile("JavaBooks-", ".xlsx");

			logger.debug("os=" + OS + " tempfile=" + tempFile.getAbsolutePath());

			tempFile.deleteOnExit();

			FileOutputStream outputStream = new FileOutputStream(tempFile);
			workbook.write(outputStream);
			outputStream.close();

			// Flushes pending writer output before raw workbook bytes go to the underlying stream,
			// so the two do not interleave.
			getWriter().print("");
			getWriter().flush();
			workbook.write(getWriter().getOutputStream());
			getWriter().getOutputStream().flush();

			// delete the temporary file
			if (tempFile.delete()) {
				logger.debug("File was successfully deleted - tempFile=" + tempFile);
			} else {
				logger.debug("File was not deleted - tempFile=" + tempFile);
			}

		} catch (IOException e) {
			logger.error(e);
		}
	}

	public void columnHeaderBegin() {

	}

	public void columnHeaderEnd() {

	}

	/**
	 * pColumn is 1-based and POI cell indexes are 0-based, so pColumn 1 fills column A.
	 */
	public void columnHeader(int column, int pColumn) {

		try {
			// create a column
			// subtract 1 from column position since we only increment when
			// adding a column/cel
			XSSFCell cell = currentSheetRow.createCell(pColumn - 1);
			cell.setCellValue(getMetaData().getColumnName(column));
			cell.setCellStyle(headerCellStyle);
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	public void rowBegin() {

		// create a new row
		currentRow++;
		currentSheetRow = currentSheet.createRow(currentRow);
	}

	public void rowEnd() {

	}

	public void field(int displayColumn, int rsColumn, int printColumn) {

		try {
			// A NULL value creates no cell, so it appears as a blank in the sheet.
			if (getResultSet().getString(rsColumn) != null) {

				// Create a column
				XSSFCell cell = currentSheetRow.createCell(printColumn - 1);

				// The type is taken from the result set's own metadata for rsColumn.
				int colType = getResultSet().getMetaData().getColumnType(rsColumn);
				switch (colType) {
				// POI keeps every numeric cell as a double, so a BIGINT above 2^53 is stored
				// rounded.
				case java.sql.Types.TINYINT:
				case java.sql.Types.SMALLINT:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(getResultSet().getShort(rsColumn));
					break;
				case java.sql.Types.INTEGER:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(getResultSet().getInt(rsColumn));
					break;
				case java.sql.Types.BIGINT:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(getResultSet().getLong(rsColumn));
					break;
				case java.sql.Types.FLOAT:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(getResultSet().getDouble(rsColumn));
					break;
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(getResultSet().getDouble(rsColumn));
					break;
				case java.sql.Types.DATE:
				case java.sql.Types.TIMESTAMP:
					// Both types are stored as Excel date values; only the display format differs,
					// date-only for DATE and date-time for TIMESTAMP.
					CellStyle cellStyle = dateCellStyle;
					if (colType == java.sql.Types.TIMESTAMP)
						cellStyle = dateTimeCellStyle;
					// format in this way
					cell.setCellStyle(cellStyle);
					cell.setCellValue(colType == java.sql.Types.TIMESTAMP ? getResultSet().getTimestamp(rsColumn) : getResultSet().getDate(rsColumn));
					
					break;
				default:
					// All other types, TIME and character types among them, are stored as text.
					cell.setCellValue(getResultSet().getString(rsColumn));
				}
			}
		} catch (SQLException e) {
			logger.error("SQLException in field method");
			logger.error(e);
		}
	}

	public void error(String err) {
		// Errors go to standard error and never into the workbook.
		System.err.println(err);
	}

}
