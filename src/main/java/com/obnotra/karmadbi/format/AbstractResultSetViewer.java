/*
 * Base viewer that turns the current row of a JDBC result set into padded, HTML-escaped text cells
 * and writes them through a character-counting print wrapper. Writer, result set and metadata are
 * set through the constructor or setters, and must be in place before any formatting or printing.
 * getColumnDisplayWidth and fieldAlignment derive each column's width and alignment from the
 * metadata. formatToString uses that width to render one value, and for guru runs getFormatString
 * lets the guru view override the number or date pattern. When the response is HTML and the run
 * type is guru, cellConditionColor and formatGuruLink build opening span and anchor markup from
 * per-field settings and the request parameters in paramHT. The row counter, the update count, the
 * display limit and the start time are kept here for callers, which also use them to build status
 * text.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.entities.guru.Chart;
import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.View;
import com.obnotra.guru.factory.html.GuruHtmlUtil;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.format.util.Format;
import com.obnotra.karmadbi.util.QueryUtil;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * The class is not declared abstract and can be created directly; printLabel and
 * getContentDisposition are empty defaults that do nothing or return an empty string.
 */
public class AbstractResultSetViewer {

    private static Logger logger = Logger.getLogger(AbstractResultSetViewer.class);

    /**
     * Request parameters by name. They resolve the operands of cell conditions and the parameters
     * of guru links; in formatGuruLink a null table throws inside its try block, so the link is
     * built with no encoded parameters.
     */
    Hashtable<String, String> paramHT = null;
    ResultSet resultSet = null;
    PrintStreamTranslator printStream = null;
    ResultSetMetaData metaData = null;
    String sql = null;
    /**
     * Only a value above zero counts as a limit in getMaxResultSetDisplayMessage, so -1 or 0 never
     * produce a "Limited" message.
     */
    int maxResultSetDisplay = -1;     // (-1) no limit on maximum flag
    int updateCount = -1;           // (-1) no flag
    /**
     * One-based row pointer; resetCurrentRow puts it back to 1 and incrementCurrentRow advances it
     * by one.
     */
    int currentRow = 1;               // current row of resultset to be displayed
    /**
     * Running total of characters passed through pr and prln, with one extra per line break;
     * setDataWritten can reset it.
     */
    int dataWritten = 0;
    /**
     * Start time read by getElapsedInfo; it stays null until setStarted is called.
     */
    private GregorianCalendar started = null;

    public static final String NAN_DISPLAY = "NaN";
    public static final String NULL_STR = "null";
    public static final String DEFAULT_DATEIN_FORMAT = "MM/dd/yyyy";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSSSSS";
    /**
     * Longest LOB or non-character text shown before truncation; with TRUNCATE_MSG appended, a
     * truncated cell is 500 + 14 = 514 characters wide.
     */
    public static final int BLOB_MAX = 500;
    public static final String TRUNCATE_MSG = " .../trunc/...";
    String dateFormat = DEFAULT_DATE_FORMAT;
    String timeFormat = DEFAULT_TIME_FORMAT;
    String timeStampFormat = DEFAULT_TIMESTAMP_FORMAT;

    public static final int DEFAULT_DOUBLE_PRECISION = 6;
    public static final int DEFAULT_FLOAT_PRECISION = 2;

    /**
     * isGuru and isSQL compare this exactly and case-sensitively, so any other value such as
     * "GURU" makes both return false.
     */
    String runType = "sql";  // default to sql (guru or sql)
    View guruView = null;
    Chart guruChart = null;
    private String guruLabel = null;
    private String guruLayoutClass = null;
    ArrayList<Parameter> guruParameters = null;
    boolean output_paging = false;
    boolean displayElapsedTime = false;

    public static final char QUOTE_START_CHAR = '=';
    public static final char QUOTE_CHAR = '\"';
    public static final char SINGLE_QUOTE_CHAR = '\'';
    public static final String ZLEN_STR = "";


    public AbstractResultSetViewer() {
    }

    /**
     * The order of the three setters does not matter; nothing is read until a format or print
     * method runs.
     */
    public AbstractResultSetViewer(PrintStreamTranslator writer, ResultSet resultSet, ResultSetMetaData metaData) {
        this.setWriter(writer);
        this.setResultSet(resultSet);
        this.setMetaData(metaData);
    }

    public void setParamHT(Hashtable<String, String> paramHT) {
        this.paramHT = paramHT;
    }

    public Hashtable<String, String> getParamHT() {
        return paramHT;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return this.resultSet;
    }

    public void setMetaData(ResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public ResultSetMetaData getMetaData() {
        return this.metaData;
    }

    public void setWriter(PrintStreamTranslator writer) {
        this.printStream = writer;
    }

    public PrintStreamTranslator getWriter() {
        return printStream;
    }

    public void setSql(String s) {
        sql = s;
    }

    public String getSql() {
        return this.sql;
    }

    /**
     * Every output path goes through these four methods so that dataWritten stays in step with
     * what was sent to the writer.
     */
    public void pr(String s) {
        getWriter().print(s);
        this.dataWritten += s.length();
    }

    public void pr(char c) {
        getWriter().print(c);
        this.dataWritten += 1;
    }

    public void prln(String s) {
        getWriter().println(s);
        // Counts the string plus one character for the line break.
        this.dataWritten += s.length() + 1;
    }

    public void prln(char c) {
        getWriter().println(c);
        // Counts the single character plus one for the line break, hence 2.
        this.dataWritten += 2;
    }

    /**
     * Hook for viewers that print a heading; the default writes nothing.
     */
    public void printLabel() {
        return;
    }

    /*
    ** Format a time to a string.
     */
    public String dateFormat(Time d, String format) {
        // A null value (SQL NULL) renders as the empty string, not as "null".
        if (d == null) {
            return ZLEN_STR;
        }
        // Create a date from the time's milliseconds.
        java.util.Date date = new java.util.Date(d.getTime());
        // A fresh SimpleDateFormat is built on each call, because that class keeps mutable state
        // and is not safe to share between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /*
    ** Format a date to a string.
     */
    public String dateFormat(java.sql.Date d, String format) {
        if (d == null) {
            return ZLEN_STR;
        }
        java.util.Date date = new java.util.Date(d.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /*
    ** Format a time stamp to a string.
     */
    public String dateFormat(Timestamp d, String format) {
        if (d == null) {
            return ZLEN_STR;
        }
        java.util.Date date = new java.util.Date(d.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);

    }

    /**
     * Width of a date cell equals the pattern length, e.g. "yyyy-MM-dd" gives 10.
     */
    public int getDateFieldLength() {
        return this.getDateFormat().length();
    }
    /*
    ** Get the format used for date columns.
     */

    public String getDateFormat() {
        return this.dateFormat;
    }

    public void setDateFormat(String s) {
        this.dateFormat = s;
    }

    public boolean isGuru() {
        // Guru mode switches on the view-driven format strings, cell colours and links further
        // down.
        return this.getRunType().equals("guru");
    }

    public boolean isSQL() {
        return this.getRunType().equals("sql");
    }

    public boolean isPaging() {
        return this.output_paging;
    }

    public void setPaging(boolean b) {
        this.output_paging = b;
    }

    public void setRunType(String s) {
        this.runType = s;
    }

    public String getRunType() {
        // sql or guru
        return this.runType;
    }

    public void setGuruLabel(String s) {
        this.guruLabel = s;
    }

    public String getGuruLabel() {
        return this.guruLabel;
    }

    public void setGuruLayoutClass(String s) {
        this.guruLayoutClass = s;
    }

    public String getGuruLayoutClass() {
        return this.guruLayoutClass;
    }

    public void setGuruView(View v) {
        this.guruView = v;
    }

    public View getGuruView() {
        return this.guruView;
    }

    public void setGuruChart(Chart c) {
        this.guruChart = c;
    }

    public Chart getGuruChart() {
        return this.guruChart;
    }

    public void setGuruParameters(ArrayList<Parameter> a) {
        this.guruParameters = a;
    }

    public ArrayList<Parameter> getGuruParameters() {
        return this.guruParameters;
    }

    /**
     * Returns the padding width for a one-based JDBC column; 20 is the fallback whenever the
     * metadata or the statement's connection cannot be reached.
     */
    public int getColumnDisplayWidth(int col_num) {

        int size = 20;
        int type;
        try {
            // A result set whose statement or connection is gone is treated as closed; checking
            // this first keeps the metadata calls below from failing midway.
            if (this.getMetaData() == null || this.getResultSet() == null || this.getResultSet().getStatement() == null || this.getResultSet().getStatement().getConnection() == null) {
                size = 20;
                logger.error("error-getColumnDisplayWidth - resultset is closed");
                return size;

            }
        } catch (SQLException sqle) {
            size = 20;
            logger.error("catch-getColumnDisplayWidth - resultset is closed");
            return size;

        }
        try {
            type = this.getMetaData().getColumnType(col_num);
            size = this.getMetaData().getColumnDisplaySize(col_num);
            // Dates and timestamps use the length of their display pattern (10 and 26 by default),
            // LOBs get a fixed 30, and any other type is capped at 100, so a VARCHAR reporting 255
            // is shown 100 wide.
            switch (type) {
                case java.sql.Types.DATE:
                    size = this.getDateFormat().length();
                    break;
                case java.sql.Types.TIMESTAMP:
                    size = this.getTimeStampFormat().length();
                    break;
                case java.sql.Types.BLOB:
                case java.sql.Types.CLOB:
                size = 30;
                break;
                default:
                    if (size > 100) {
                        size = 100;
                    }
                    break;
            }
            // Make sure the column is wide enough for the label.
            if (size < this.getMetaData().getColumnName(col_num).length()) {
                // The column name sets the minimum width, so a one-character column named STATUS
                // still gets width 6.
                size = this.getMetaData().getColumnName(col_num).length();
            }
        } catch (Exception e) {
            // Any metadata failure falls back to the same width of 20 as the closed case.
            logger.error(e);
            size = 20;
        }
        return size;
    }


    /*
    ** Return a format string from the GURU view (if there is one).
     */
    public String getFormatString(String format, int i, int col_num) {
        // The guru view list is zero-based while i is a one-based display column, hence i - 1;
        // col_num is not used. If the field has no format or an empty one, the caller's default
        // comes back unchanged.
        String localFormat = format;

        if (this.isGuru() && this.getGuruView() != null) {
            if (this.getGuruView().get(i - 1) != null) {
                // -1 since ArrayList starts at 0;
                // Guru format starts at 1 matching col_num.
                Field f = this.getGuruView().get((i - 1));
                // Supply the local variable (localformat) with the default
                // but change it if the Guru view as a format string.
                if ((f.getFormat() != null) && (f.getFormat().length() > 0)) {
                    localFormat = f.getFormat();
                }
            }
        }
        return localFormat;
    }

    /**
     * Converts the data at the specified column in the current row to a formatted string (based on the
     *  column type) or a question mark(s) if there's any problem.
     * @param displayColumn
     * @param col_num
     */
    public String formatToString(int displayColumn, int col_num) {

        // displayColumn drives the metadata lookups (type and width), while col_num selects the
        // value read from the row; they differ only when several tables are shown together.
        // Numbers are padded with code 2, the same value fieldAlignment returns for right
        // alignment, and everything else with code 1.
        String s = "";
        int type = 0;
        int size = 0;
        try {
            // size is still 0 here, so the closed-set result is a zero-length run of question
            // marks.
            if (this.getResultSet() == null || this.getResultSet().getStatement() == null || this.getResultSet().getStatement().getConnection() == null) {
                s = Format.replicate(size, '?');
                logger.error("error-formatToString - resultset is closed");
                return s;
            }
        } catch (SQLException sqle) {
            s = Format.replicate(size, '?');
            logger.error("catch-formatToString - resultset is closed");
            return s;
        }
        try {

            String dtStr = "";
            String fmtStr = "";
            String tmpStr = "";

            // columns start at 1 for jdbc
            type = this.getMetaData().getColumnType(displayColumn);
            // Width comes from getColumnDisplayWidth, so a truncated LOB below may widen it past
            // that value.
            size = this.getColumnDisplayWidth(displayColumn);
            switch (type) {
                case java.sql.Types.TINYINT:
                case java.sql.Types.BIGINT:
                case java.sql.Types.INTEGER:
                case java.sql.Types.SMALLINT:
                    // Integer types default to "" so that, unless the guru view supplies a
                    // pattern, the plain long value is printed.
                    fmtStr = this.getFormatString("", displayColumn, col_num);
                    if (!fmtStr.equals("")) {
                        DecimalFormat myFormatter = new DecimalFormat(fmtStr);
                        tmpStr = myFormatter.format(this.getResultSet().getLong(col_num));
                        // wasNull must be checked right after the getter: getLong returns 0 for
                        // SQL NULL, and this turns that 0 into "NaN".
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    } else {
                        tmpStr = "" + this.getResultSet().getLong(col_num);
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    }
                    break;

                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.REAL:
                    fmtStr = this.getFormatString("", displayColumn, col_num);
                    if (!fmtStr.equals("")) {
                        DecimalFormat myFormatter = new DecimalFormat(fmtStr);
                        java.math.BigDecimal value = this.getResultSet().getBigDecimal(col_num);
                        // The explicit null test keeps DecimalFormat from being handed a null
                        // BigDecimal; wasNull then forces "NaN" as well.
                        tmpStr = value != null ? myFormatter.format(value) : AbstractResultSetViewer.NAN_DISPLAY;
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    } else {
                        // Without a pattern, string concatenation would turn a null BigDecimal
                        // into "null"; the wasNull test that follows replaces it with "NaN".
                        tmpStr = "" + this.getResultSet().getBigDecimal(col_num);
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    }
                    break;

                case java.sql.Types.DOUBLE:
                case java.sql.Types.FLOAT:

                    fmtStr = this.getFormatString("", displayColumn, col_num);
                    if (!fmtStr.equals("")) {
                        DecimalFormat myFormatter = new DecimalFormat(fmtStr);
                        tmpStr = myFormatter.format(this.getResultSet().getDouble(col_num));
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    } else {
                        // Uses the default locale; DOUBLE keeps at least 6 fraction digits and
                        // FLOAT at least 2, so 3.5 prints as "3.500000" or "3.50", with locale
                        // grouping for large values.
                        NumberFormat nf = NumberFormat.getInstance();
                        if (type == java.sql.Types.DOUBLE) {
                            nf.setMinimumFractionDigits(AbstractResultSetViewer.DEFAULT_DOUBLE_PRECISION);
                        } else {
                            nf.setMinimumFractionDigits(AbstractResultSetViewer.DEFAULT_FLOAT_PRECISION);
                        }
                        tmpStr = "" + nf.format(this.getResultSet().getDouble(col_num));
                        if (this.getResultSet().wasNull()) {
                            tmpStr = AbstractResultSetViewer.NAN_DISPLAY;
                        }
                        s = Format.pad(tmpStr, (short) 2, size);
                    }
                    break;

                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                    // Each temporal type begins with its own pattern (timestamp, date or time) and
                    // the guru view may override it; a null value renders as the empty string
                    // through dateFormat.
                    if (type == java.sql.Types.TIMESTAMP) {
                        fmtStr = this.getFormatString(this.getTimeStampFormat(), displayColumn, col_num);
                        dtStr = this.dateFormat(this.getResultSet().getTimestamp(col_num), fmtStr);
                    } else if (type == java.sql.Types.DATE) {
                        fmtStr = this.getFormatString(this.getDateFormat(), displayColumn, col_num);
                        dtStr = this.dateFormat(this.getResultSet().getDate(col_num), fmtStr);
                    } else if (type == java.sql.Types.TIME) {
                        fmtStr = this.getFormatString(this.getTimeFormat(), displayColumn, col_num);
                        dtStr = this.dateFormat(this.getResultSet().getTime(col_num), fmtStr);
                    }
                    // Dates and times are padded with code 1, matching fieldAlignment's left
                    // alignment for non-numeric types.
                    s = Format.pad(dtStr, (short) 1, size);
                    break;
                case java.sql.Types.BLOB:
                case java.sql.Types.CLOB:
                case java.sql.Types.NCLOB:
                    // LOB text is HTML-encoded before truncation, so the 500-character limit
                    // counts encoded characters; an 800-character value becomes its first 500
                    // characters plus TRUNCATE_MSG, and the width grows to 514.
                    dtStr = ResultSetFormat.encodeHtml(this.getResultSet().getString(col_num));
                    //truncate BLOB
                    if (dtStr != null && dtStr.length() > BLOB_MAX) {
                        dtStr = dtStr.substring(0, BLOB_MAX);
                        dtStr = dtStr.concat(TRUNCATE_MSG);
                        size = BLOB_MAX + TRUNCATE_MSG.length();
                    }
                    s = Format.pad(dtStr, (short) 1, size);
                    break;
                default:
                    logger.debug("Abstract -- default --- ADAM");
                    // The value is read once to test for SQL NULL; a null skips all formatting and
                    // is padded as is.
                    String data = this.getResultSet().getString(col_num);
                    if (data != null) {
                        String coltypnam = null;
                        // If the type name cannot be read, the value is returned HTML-encoded,
                        // with no unicode handling or truncation.
                        try {
                            coltypnam = this.getMetaData().getColumnTypeName(col_num);
                        } catch (Exception e) {
                            logger.debug("Exception - coltypnam==" + coltypnam + " -- defaulting format to string");
                            return Format.pad(ResultSetFormat.encodeHtml(this.getResultSet().getString(col_num)), (short) 1, size);
                        }
                        // unichar and univarchar values are turned into numeric character
                        // references by formatUnicodeString; every other type is HTML-encoded.
                        if (this.getMetaData().getColumnTypeName(col_num).equalsIgnoreCase("unichar") || this.getMetaData().getColumnTypeName(col_num).equalsIgnoreCase("univarchar")) {
                            data = formatUnicodeString(this.getResultSet().getString(col_num));
                        } else {
                            data = ResultSetFormat.encodeHtml(this.getResultSet().getString(col_num));
                        }
                        //truncate BLOB
                        if (type != java.sql.Types.CHAR
                                && type != java.sql.Types.VARCHAR
                                && type != java.sql.Types.LONGNVARCHAR) {
                            // Truncation applies to every type reaching the default branch except
                            // CHAR, VARCHAR and LONGNVARCHAR, which are shown in full.
                            if (data != null && data.length() > BLOB_MAX) {
                                data = data.substring(0, BLOB_MAX);
                                data = data.concat(TRUNCATE_MSG);
                                size = BLOB_MAX + TRUNCATE_MSG.length();
                            }
                        }
                    }
                    logger.debug("Abstract -- default --- displaySize=" + size);
                    s = Format.pad(data, (short) 1, size);
                    break;

            }
            return s;
        } catch (Exception e) {
            // Any failure while reading or formatting yields question marks as wide as the width
            // found so far, e.g. 12 '?' for a 12-wide column.
            logger.error(e);
            s = Format.replicate(size, '?');
        }
        return s;
    }

    /*
    ** Return the field alignmentType (1 = left, 2 = right).
     */
    public int fieldAlignment(int displayColumn) {
        // Returns 1 (left) for every non-numeric type, for a closed result set and on any metadata
        // error; only the numeric JDBC types listed below return 2.
        int type = 0;
        try {
            if (this.getMetaData() == null || this.getResultSet() == null || this.getResultSet().getStatement() == null || this.getResultSet().getStatement().getConnection() == null) {

                logger.error("error-fieldAlignment - resultset is closed");
                return 1;

            }
        } catch (Exception sqle) {

            logger.error("catch-fieldAlignment - resultset is closed");
            return 1;

        }

        try {
            // columns start at 1 for jdbc
            type = this.getMetaData().getColumnType(displayColumn);
            switch (type) {
                case java.sql.Types.REAL:
                case java.sql.Types.INTEGER:
                case java.sql.Types.TINYINT:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.NUMERIC:
                case java.sql.Types.DOUBLE:
                case java.sql.Types.BIGINT:
                case java.sql.Types.FLOAT:
                    return 2;
                default:
                    return 1;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return 1;
    }

    /**
     * Return a String saying the maximum number of rows returned has been limited. If the number of rows
     * returned is greater than or equal to the maximum (and the maximum is greater than 0),
     * return a String saying it's been limited.
     * @param count
     * @param withFormat
     */
    public String getMaxResultSetDisplayMessage(int count, boolean withFormat) {
        String rc = "";
        // With a limit of 100, a count of 100 or more gives " (Limited: 100)", and a count of 99
        // gives ""; a limit of 0 or below never matches.
        if ((count >= this.getMaxResultSetDisplay()) && (this.getMaxResultSetDisplay() > 0)) {
            if (withFormat) {
                // The HTML form adds a red style and a leading non-breaking space for display in
                // the results page.
                rc = "<font style='color:red;'>&nbsp; (Limited: " + this.getMaxResultSetDisplay() + ")</font>";
            } else {
                rc = " (Limited: " + this.getMaxResultSetDisplay() + ")";
            }
        }
        return rc;
    }

    public boolean isDisplayElapsedTime() {
        return this.displayElapsedTime;
    }

    public void setDisplayElapsedTime(boolean b) {
        this.displayElapsedTime = b;
    }

    /**
     * Get the maximum number of records to be displayed from the SQL statement
     */
    public int getMaxResultSetDisplay() {
        return this.maxResultSetDisplay;
    }

    /**
     * Set the maximum number of records to be displayed from the SQL statement
     */
    public void setMaxResultSetDisplay(int i) {
        this.maxResultSetDisplay = i;
    }

    /**
     * Get the update count from a sql stmt.
     */
    public int getUpdateCount() {
        return this.updateCount;
    }

    /**
     * Set the update count from a sql stmt. If (-1), then no flag.
     */
    public void setUpdateCount(int i) {
        this.updateCount = i;
    }

    /**
     * Get the Time Stamp format.
     */
    public String getTimeStampFormat() {
        return this.timeStampFormat;
    }

    /**
     * Set the TimeStamp format.
     */
    public void setTimeStampFormat(String format) {
        this.timeStampFormat = format;
    }

    /**
     * Get the Time format.
     */
    public String getTimeFormat() {
        return this.timeFormat;
    }

    /**
     * Set the Time format.
     */
    public void setTimeFormat(String format) {
        this.timeFormat = format;
    }

    /**
     * Get the amount of data written.
     */
    public int getDataWritten() {
        return this.dataWritten;
    }

    /**
     * Set the amount of data written.
     */
    public void setDataWritten(int x) {
        this.dataWritten = x;
    }

    /**
     * Get the current row.
     */
    public int getCurrentRow() {
        return this.currentRow;
    }

    /**
     * Set the current row so as to be pointing to the resultset row.
     */
    public void setCurrentRow(int x) {
        this.currentRow = x;
    }

    /**
     * Reset the current row to the first row.
     */
    public void resetCurrentRow() {
        this.setCurrentRow(1);
    }

    /**
     * Reset the update count to -1.
     */
    public void resetUpdateCount() {
        this.setUpdateCount(-1);
    }

    /**
     * Advance the current row by one.
     */
    public void incrementCurrentRow() {
        this.setCurrentRow(this.getCurrentRow() + 1);
    }

    public String getContentDisposition() {
        return "";
    }

    /**
     * Null becomes the bare word null, unquoted; other values are trimmed and wrapped, so "  abc "
     * becomes 'abc'. Inner single quotes are not escaped.
     */
    public String singleQuote(String f) {
        if (f == null) {
            return NULL_STR;
        }
        return SINGLE_QUOTE_CHAR + f.trim() + SINGLE_QUOTE_CHAR;
    }

    /**
     * Print the hidden/invisible DIV for the f2 results.
     */
    public void printF2div() {

        // Empty hidden container with id f2_results, left for page scripts to fill and show.
        this.pr("<DIV ID=\"f2_results\" STYLE=position:absolute;visibility:hidden;background-color:white;layer-background-color:white;\"></DIV>");
    }

    /**
     * Print the prev/next buttons.
     */
    public void printPrevNextLinks(boolean includeBR) {

        //print buttons
        this.pr("<div id=\"hButtons\" style=\"position:absolute;\"></div>");
        // includeBR adds a line break after the absolutely positioned button container.
        if (includeBR) {
            this.pr("<br>");
        }
        // The script builds a small back and forward button table, whose links move two steps in
        // browser history, and keeps it pinned to the top-right corner of the page.
        this.pr("<script type='text/javascript'>");
        this.pr("var ie = document.all && navigator.userAgent.indexOf(\"Opera\")==-1;");
        // The container is looked up either through document.all or inside a frame named results
        // on the parent, so the page must be loaded in that frame layout.
        this.pr("var hButtonsObj = ie ? document.all.hButtons : parent.results.document.getElementById ? parent.results.document.getElementById(\"hButtons\") : parent.results.document.hButtons;");
        this.pr("function displayButtons(){");
        this.pr("  var buttstext=\"<table  border=0 cellspacing=0 cellpadding=0 bgcolor='#DDDDDD' class=buttons><tr class=buttons><td style='white-space: nowrap' class=buttons>\";");
        this.pr("  buttstext += \"<a href=# title='Results - Back' onClick=\\\"history.go(-2); return true;\\\">&lt;&lt;</a>&nbsp;\";");
        this.pr("  buttstext += \"<a href=# title='Results - Forward' onClick=\\\"history.go(+2); return true;\\\">&gt;&gt;</a>\";");
        this.pr("  buttstext += \"</td></tr></table>\";");
        this.pr("  hButtonsObj.innerHTML=buttstext;");
        this.pr("}");
        this.pr("function moveButtons(){");
        // Places the buttons 60 pixels left of the visible right edge and just above the visible
        // top, measured from the current scroll position.
        this.pr("  hButtonsObj.style.left=parseInt(document.body.scrollLeft)+parseInt(document.body.clientWidth)-60;");
        this.pr("  hButtonsObj.style.top=parseInt(document.body.scrollTop)-2;");
        this.pr("}");
        this.pr("function loadButtons(){");
        // Repositions the buttons every 50 milliseconds so they stay in place while the page
        // scrolls.
        this.pr("  setInterval(\"moveButtons()\",50);");
        this.pr("  displayButtons();");
        this.pr("}");
        this.pr("window.onload=loadButtons;");
        this.prln("</script>");
    }

    /**
     * Determine if there are any color-conditions that match for the specified column
     * @param col_num: column in resultset (not necessarily display column)
     * @param displayColumn: current display (which is same col_num unless F1 tables displayed together)
     * @return an opening span tag with the background color, or an empty string
     *
     * Note: $colorcond='(login1_hhac>0),=,1,purple,cyan';
     */
    public String cellConditionColor(int displayColumn, int col_num, ResultSetViewer viewer) {

        // Works only for HTML responses in guru mode with a non-empty view. The field's condition
        // string is split on commas into left, operator, right, colour on match and an optional
        // colour on no match.
        boolean match = false;

        if (viewer.isHtmlResponse()) {
            if (this.isGuru() && this.getGuruView() != null && this.getGuruView().size() > 0) {

                //must resort the columns based on the 'order number' in the <field number> **
                ArrayList<Field> fl = this.getGuruView().getList();
                // Fields are ordered with Field as the comparator, so displayColumn indexes fields
                // by their order number rather than their stored position.
                Collections.sort(fl, new Field());

                Field f = fl.get(displayColumn - 1);
                if (f != null) {

                    // An empty condition string means the field is not coloured.
                    if (!f.getGRcellConditions().equals(ZLEN_STR)) {

                        // left,condition,right,match_bg_color[,nomatch_bg_color]
                        String[] farr = f.getGRcellConditions().split(",");

                        //can have either dynamic or value
                        String[] left = QueryUtil.prepareQueryString(farr[0], this.getParamHT(), ZLEN_STR);
                        // Both operands are resolved against the request parameters, so either
                        // side can be a literal or a $ reference.
                        String[] right = QueryUtil.prepareQueryString(farr[2], this.getParamHT(), ZLEN_STR);

                        //number condition; a null column has no parameter entry, so its $ reference stays unresolved and does not match
                        if (left[0].indexOf('$') < 0 && right[0].indexOf('$') < 0 && (farr[1].equals(">") || farr[1].equals(">=") || farr[1].equals("<") || farr[1].equals("<=") || farr[1].equals("=") || farr[1].equals("==") || farr[1].equals("<>") || farr[1].equals("!="))) {

                            // Numeric comparison is used only when both resolved sides are free of
                            // '$' and the operator is one of the eight listed; if the resolved
                            // left is 150 and the right 100, ">" matches.
                            double nLeft = Double.parseDouble(left[0]);
                            double nRight = Double.parseDouble(right[0]);
                            if (farr[1].equals(">")) {
                                if (nLeft > nRight) {
                                    match = true;
                                }
                            } else if (farr[1].equals(">=")) {
                                if (nLeft >= nRight) {
                                    match = true;
                                }
                            } else if (farr[1].equals("<")) {
                                if (nLeft < nRight) {
                                    match = true;
                                }
                            } else if (farr[1].equals("<=")) {
                                if (nLeft <= nRight) {
                                    match = true;
                                }
                            } else if (farr[1].equals("<>") || farr[1].equals("!=")) {
                                if (nLeft != nRight) {
                                    match = true;
                                }
                            } else if (farr[1].equals("==") || farr[1].equals("=")) {
                                if (nLeft == nRight) {
                                    match = true;
                                }
                            }

                        } //string condition
                        else if (farr[1].equals("eq")) {
                            // "eq" compares the two resolved operands as trimmed strings; any
                            // other operator never matches.
                            logger.debug("cellConditionColor - string compare");

                            if (left[0].trim().equals(right[0].trim())) {
                                match = true;
                            }
                        }

                        // Only an opening span tag is returned; with "$x,>,100,red,green" a match
                        // gives red and no match gives green.
                        if (match) {
                            return "<span style='background-color:" + farr[3] + "'>";
                        } else if (farr.length > 4 && farr[4] != null) {
                            // Without a fifth element a failed condition adds no markup.
                            return "<span style='background-color:" + farr[4] + "'>";
                        }
                    }
                }
            }
        }
        // Every case that is not handled above, including non-HTML responses and sql runs, yields
        // the empty string.
        return ZLEN_STR;
    }

    public String formatGuruLink(int displayColumn, ResultSetViewer viewer) {
        // Same as the three-argument form with no CSS class.
        return formatGuruLink(displayColumn, "", viewer);
    }
    /**
     * Numbers the hidden fields so that each link built by this viewer gets its own pvalue id.
     */
    int pvalueNum = 0;

    /**
     * Returns only the opening anchor, preceded by a hidden input and a script that fills it;
     * empty unless this is an HTML guru run and the field has both a guru item and guru
     * parameters.
     */
    public String formatGuruLink(int displayColumn, String styCls, ResultSetViewer viewer) {

        String oc = "";

        if (viewer.isHtmlResponse() && this.isGuru() && this.getGuruView() != null && this.getGuruView().size() > 0) {

            ArrayList<Field> fl = this.getGuruView().getList();
            Collections.sort(fl, new Field());
            Field f = fl.get(displayColumn - 1);

            if (f != null && !f.getGRItem().equals(ZLEN_STR) && !f.getGRParams().equals(ZLEN_STR)) {

                String title = ZLEN_STR;
                if (f.getGRTitle() != null && f.getGRTitle().length() > 0) {
                    // The title text is inserted unescaped inside single quotes.
                    title = "title='" + f.getGRTitle() + "'";
                }

                Hashtable<String, String> encodedParams = new Hashtable<String, String>();

                try {
                    Hashtable<String, String> ht = this.getParamHT();
                    Enumeration e = ht.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();

                        // Each parameter value is URL-encoded with the configured encoding before
                        // it is put into the link parameters.
                        encodedParams.put(key, URLEncoder.encode(getParamHT().get(key), KarmaDBiProperties.getEncodingType()));
                        if(key.equals("exfilter_hhac")){
                            logger.debug("Parameter: Encoded " + key + " (" + getParamHT().get(key) + ") (" + URLEncoder.encode(getParamHT().get(key), KarmaDBiProperties.getEncodingType()) + ")");
                        }
                    }
                } catch (Exception e1) {
                    logger.error(e1);
                }

                // The field's comma-separated parameters are rejoined with '|' and resolved
                // against the encoded values.
                String[] guruparams = QueryUtil.prepareQueryString(f.getGRParams().replace(",", "|"), encodedParams, ZLEN_STR, true);
                String encodedGURUP = guruparams[0];
                // '=' becomes '~' before the whole string is URL-encoded again, so name=value
                // pairs pass through as a single opaque value.
                encodedGURUP = encodedGURUP.replace("=", "~");

                try {
                    // If the encoding is not supported the error is logged and the value is used
                    // as it was before this step.
                    encodedGURUP = URLEncoder.encode(encodedGURUP, KarmaDBiProperties.getEncodingType());
                } catch (UnsupportedEncodingException e) {
                    logger.error(e);
                }

                // hidden field holds the encoded guru parameters for the link
                pvalueNum++;

                 // The encoded parameters go into a hidden field filled by script through q,
                 // rather than being written inline into the onclick handler.
                 oc += ("<input type='hidden' id=pvalue"+pvalueNum +">");
                 oc += ("<script type='text/javascript'>parent.results.document.getElementById(\"pvalue"+ pvalueNum +"\").value = ");
                 oc += (q(encodedGURUP) );
                 oc += ("</script>");


                // An empty styCls adds no class attribute.
                oc += ("<a href=javascript:void(0); " + title + "onmouseover='window.status=\"\"; return true;' ");
                if (!styCls.equals(ZLEN_STR)) {
                    oc += "class=" + styCls;
                }
                oc += (" onclick=\"return parent.dbform.createGuruForm( ");

                //use running status of field if available
                    String ar="hotlink";
                    // GRAutorun equal to "no" in any case gives mode "refresh"; any other value,
                    // including none, gives "hotlink".
                    if(f.getGRAutorun()!=null && f.getGRAutorun().length()>0 && f.getGRAutorun().equalsIgnoreCase("no")){
                        ar="refresh";
                    }
                // The click hands the guru item, the hidden field's value and the mode to
                // createGuruForm in the parent's dbform frame.
                oc += ("   '" + f.getGRItem() + "', parent.results.document.getElementById('pvalue"+ pvalueNum +"').value , '"+ ar +"', ''); \">");
            }
        }
        return oc;
    }

    /*
     * Take an encoded Unicode string and translate it to HTML numeric
     * character references.
     *
     * The input string is encoded in the form of the following:
     *      0xAAAABBBBCCCC
     * where:   'AAAA' is the first unicode character code (4 hex characters)
     *          'BBBB' is the second unicode character code ...etc.
     *          'CCCC' is the third unicode character code ...etc.
     *
     * The string length is expected to be 2+4n characters.
     * No error handling is done for other lengths.
     * Strings not starting with "0x" give an empty string.
     */
    public static String formatUnicodeString(String s) {
        String rc = "";

        // Only input that starts with "0x" is converted, so any other value returns "".
        if (s.indexOf("0x") == 0) {

            int i;
            rc = "";
            // for the input given, hex characters will start in
            // the 2nd position of the string
            for (i = 2; i < (s.length() - 1); i += 4) {
                // Reads four hex digits per character from offset 2: "0x004100420043" gives
                // "&#x0041;&#x0042;&#x0043;".
                rc += "&#x" + s.substring(i, (i + 4)) + ";";
            }
        }

        return rc;
    }

    /**
     * Use Single-quote (escape method) wrapper on string
     */
    public static String q(String s) {
        // Delegates quoting and escaping to GuruHtmlUtil.q, so the value can be embedded in
        // generated script.
        return GuruHtmlUtil.q(s);
    }

    public GregorianCalendar getStarted() {
        return this.started;
    }

    public void setStarted(GregorianCalendar started) {
        this.started = started;
    }

    protected String getElapsedInfo() {
        GregorianCalendar now = new GregorianCalendar();
        // setStarted must be called before this; the difference is in milliseconds from the stored
        // start time.
        long etime = now.getTimeInMillis() - getStarted().getTimeInMillis();
        long etfMinutes = (etime / 1000 / 60);
        long etSeconds = ((etime / 1000) % 60);
        long etMilliseconds = etime % 1000;
        // Minutes are not wrapped into hours, so 125,450 ms prints as "02:05.450" and 3,700,000 ms
        // as "61:40.000".
        return String.format("%02d:%02d.%03d", etfMinutes, etSeconds, etMilliseconds);
    }
}
