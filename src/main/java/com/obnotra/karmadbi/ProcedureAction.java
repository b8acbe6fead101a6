/*
 * Reads a stored procedure name and connection from the request, looks up the procedure and its
 * parameter columns through database metadata, and then either writes an HTML form for the IN and
 * IN/OUT parameters or runs the procedure. action() is the entry point, and the form posts back
 * with runmode=Y so that the next request reaches run(). run() builds a JDBC call escape, binds
 * the submitted values, executes the call and writes every result set, update count, cursor and
 * parameter value. Form fields are named "pc_" plus getUsableName(column, 1-based position), so
 * createForm and run must number columns the same way for the submitted values to match up. If any
 * value fails to convert, run closes the statement and redraws the form with a message beside each
 * failing field.
 */
package com.obnotra.karmadbi;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.DbEntityFormater;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.ProcedureColumn;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.format.AbstractResultSetViewer;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.ResultSetFormat;
import com.obnotra.karmadbi.format.ResultSetViewer;
import com.obnotra.miniserver.util.Logger;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * Shows an entry form for the parameters of a stored procedure and runs the
 * procedure, printing its result sets, cursors and parameter values.
 */
public class ProcedureAction extends KarmaDBiTool {

	private static Logger logger = Logger.getLogger(ProcedureAction.class);
	/**
	 * Replaced with a new instance on each run() call; it formats every result set and update
	 * count that run() writes.
	 */
	private ResultSetFormat resultSetFormat = null;

	/**
	 * Set by action() for the metadata lookup; run() opens its own NDB to get the connection it
	 * calls through.
	 */
	private NDB ndb = null;

	/**
	 * Each *_INP_FORMAT is only a hint shown beside the input box, while the matching *_PRS_FORMAT
	 * is the SimpleDateFormat pattern that prefills defaults and parses the submitted text, so
	 * each pair must describe the same layout.
	 */
	private static String DATE_INP_FORMAT = "CCYY/MM/DD";
	private static String DATE_PRS_FORMAT = "yyyy/MM/dd";
	private static String TIME_INP_FORMAT = "HH:MM:SS";
	private static String TIME_PRS_FORMAT = "HH:mm:ss";
	private static String TIMESTAMP_INP_FORMAT = "CCYY/MM/DD HH:MM:SS.mmm";
	private static String TIMESTAMP_PRS_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	/**
	 * Creates a new tool for the given servlet.
	 * 
	 * @param thisTool is the karmadbi servlet class this tool works for.
	 */
	public ProcedureAction(KarmaDBi thisTool) {
		super(thisTool);
	}

	/**
	 * Writes the form for entering the procedure's IN and IN/OUT parameters.
	 * @param proc
	 * @param procCols
	 * @param connection
	 * @param submitErrors
	 */
	private void createForm(Procedure proc, ArrayList<ProcedureColumn> procCols, String connection, Hashtable<String, String> submitErrors) {
		// Holds the error message for the current field when the form is redrawn after a failed
		// submit.
		String estr = null;
		String format = "";
		String value = "";
		int inputSize = 0;
		String usableFieldName = null;
		String typString = null;
		int field = 0;
		
		include("xtm/stdHdr.xtm");
		prln( "Enter Procedure Parameters for: " + proc.getName() + "\n");

		prln("<form name=pform action='${CGI}' method=post target=results>");
		prln("<input type=hidden name=db_action value='PROCRUN'>");
		prln("<input type=hidden name=default_output value=''>");
		prln("<input type=hidden name=output_paging value=''>");
		prln("<input type=hidden name=db_limit value=''>");
		prln("<input type=hidden name=action value='run'>");
		prln("<input type=hidden name=Connection value='" + escapeHtml(connection) + "'>");
		prln("<input type=hidden name=isProc value=Y>");
		prln("<input type=hidden name=runmode value='Y'>");
		prln("<input type=hidden name=procnm value=\"" + proc.getName() + "\">");

		// When the page loads, this copies db_limit, output_paging and default_output from the
		// parent frame's db_info form into the hidden fields above, so the run request carries the
		// user's current output settings.
		pr("<script type='text/javascript'>document.pform.db_limit.value=parent.dbform.document.db_info.db_limit.value;");
		pr("        document.pform.output_paging.value=parent.dbform.document.db_info.output_paging.value;");
		prln("      document.pform.default_output.value=parent.dbform.document.db_info.default_output.value;</script>");

		prln("<table border=0>");
		field = 0;
		// Loop through the procedure columns pick out input and display form
		ListIterator<ProcedureColumn> j = procCols.listIterator();
		while (j.hasNext()) {
			// Incremented for every column, including OUT and return columns that get no input
			// box, so that the number matches the 1-based position run() uses to rebuild the same
			// pc_ field name.
			field++;
			ProcedureColumn pc = j.next();
			if (pc.getColumnType() == DatabaseMetaData.procedureColumnIn || pc.getColumnType() == DatabaseMetaData.procedureColumnInOut) {
				usableFieldName = getUsableName(pc, field);
				format = null;
				// On a redraw after errors this is the value the user submitted; on first display
				// the parameter is normally absent, so this is null.
				value = karmadbi.getRequest().getParameter("pc_"+usableFieldName);
				
				switch (pc.getDataType()) {
					case java.sql.Types.BOOLEAN :
						format = "true or false";
						break;
					case java.sql.Types.DATE :
						format = DATE_INP_FORMAT;
						// The current date or time is filled in only when nothing was submitted,
						// so a redrawn form keeps the user's own text.
						if (value == null ){
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_PRS_FORMAT);
							value = sdf.format(new Date());
						}
						break;
					case java.sql.Types.TIME :
						format = TIME_INP_FORMAT;
						if (value == null ){
							SimpleDateFormat sdf = new SimpleDateFormat(TIME_PRS_FORMAT);
							value = sdf.format(new Date());
						}
						break;
					case java.sql.Types.TIMESTAMP :
						format = TIMESTAMP_INP_FORMAT;
						if (value == null ){
							SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PRS_FORMAT);
							value = sdf.format(new Date());
						}
						break;
					default :
						break;
				}

				// The width is the column length capped at 25 and then widened to fit the value;
				// for example, length 100 with value "abc" gives 25, and length 10 with a
				// 19-character value gives 19.
				inputSize = Math.min(pc.getLength(), 25);
				if ( value!= null) {
					inputSize = Math.max(inputSize, value.length());
				} else {
					// Replacing null with an empty string keeps the value attribute from showing
					// the text "null".
					value = "";
				}
				typString = DbEntityFormater.describeProcedureColumn(pc, true);
				
				pr("<TR><TD class=runproc align=right>" + usableFieldName + "</td><td class=runprocsm>");
				pr("<input  class=runproc name=pc_"+usableFieldName);
				pr(" size=" + inputSize);
				pr(" value=\"" + escapeHtml(value) + "\">");
				pr("</td><td class=runproc>" + typString);
				if ( format != null && format.trim().length() > 0) {
					pr(" &nbsp; <i>("+format+")</i>");
				}
				
				// submitErrors is null on first display; its keys are usable names, the same keys
				// run() stores its errors under.
				if ( submitErrors != null) {
					if ( (estr = submitErrors.get(usableFieldName)) != null ){
						prln("<p class=formError>"+estr + "</p>");
					}
				}
				prln("</td></tr>\n");
			}
		}

		// Finish Table and form add buttons
		prln("<tr><td colspan=2  class=runproc><input class=runproc type=submit></td><td><input  class=runproc type=reset></td></tr>\n");
		prln("</table></form></html>");
	}

	/**
	 * Runs the procedure with the submitted parameters and prints its results.
	 * @param proc
	 * @param procCols
	 * @param ci
	 * @param runInBackground
	 * @throws SQLException 
	 */
	private void run(Procedure proc, ArrayList<ProcedureColumn> procCols, ConnectionInfo ci, boolean runInBackground) throws SQLException {
		String usableFieldName = null;
		boolean inColumn = false;
		boolean outColumn = false;

		// The content type and headers are sent before any body output, including the error-form
		// path below.
		karmadbi.getResponse().setContentType("text/html");
		outputHeaders();

		logger.debug("Running Procedure: " + proc.getName());
		OutputFormat of = getOutputFormat();
		resultSetFormat = new ResultSetFormat(karmadbi);

		// a function's return value comes first and takes the ? before "= call"
		boolean returnsValue = procCols.size() > 0 && procCols.get(0).getColumnType() == DatabaseMetaData.procedureColumnReturn;
		// For a function with two parameters, returnsValue is true and the loop covers i=1..2,
		// which gives "{? = call NAME(?, ?)}"; a procedure with two parameters loops over i=0..1
		// and gives "{call NAME(?, ?)}". The separator is added only while i is below size-1.
		StringBuffer cmd = new StringBuffer((returnsValue ? "{? = call " : "{call ") + proc.getName() + "(");
		ProcedureColumn pc = null;
		for (int i = returnsValue ? 1 : 0; i < procCols.size(); i++) {
			pc = procCols.get(i);
			usableFieldName = getUsableName(pc, i + 1);
			logger.debug("Column: " + pc.getColumnName() + " " + usableFieldName + " " + pc.getDataType() + "  ");
			cmd.append("?");
			if (i < procCols.size() - 1) {
				cmd.append(", ");
			}
		}
		cmd.append(")}");

		logger.debug("Prepare Procedure: " + cmd.toString());
		NDB ndbTmp = new NDB(karmadbi);
		// The statement is prepared outside the try block, so if prepareCall throws there is no
		// statement for the finally block to close.
		CallableStatement cstmt = ndbTmp.getConnection(ci, karmadbi).prepareCall(cmd.toString());
		try {
		// field is the JDBC parameter index: it starts at 1 and counts every column, so a return
		// column takes index 1, matching the leading ? of "{? = call".
		int field = 1;
		SimpleDateFormat sdf = null;
		Date dt = null;
		Hashtable<String,String> errors = new Hashtable<String,String>();
		ArrayList<Integer> cursorArray = new ArrayList<Integer>();

		// Set the IN and IN/OUT parameters
		field = 1;
		ListIterator<ProcedureColumn> j = procCols.listIterator();
		while (j.hasNext()) {
			pc = j.next();
			usableFieldName = getUsableName(pc, field);
			outColumn = false;
			inColumn = false;
			logger.debug(field+" Column: " + usableFieldName);
			// Columns of any other kind are treated as input only.
			switch (pc.getColumnType()) {
				case DatabaseMetaData.procedureColumnIn :
					inColumn = true;
					break;
				case DatabaseMetaData.procedureColumnInOut :
					outColumn = true;
					inColumn = true;
					break;
				case DatabaseMetaData.procedureColumnReturn :
				case DatabaseMetaData.procedureColumnOut :
					outColumn = true;
					break;
				default :
					inColumn = true;
					break;
			}

			// internal error if UNK set column as IN
			String parmVal = null;
			if (inColumn) {
				// If the parameter is missing, parmVal is null: the numeric, decimal and date
				// parsers then throw and the field is recorded as an error, setString binds null,
				// and Boolean.valueOf gives false.
				parmVal = karmadbi.getRequest().getParameter("pc_" + usableFieldName);
				logger.debug(field+" Column-Value: " + parmVal + "  pc.getDataType()="+ pc.getDataType());
				try {
					switch (pc.getDataType()) {
						case java.sql.Types.BIT :
						case java.sql.Types.BOOLEAN :
							cstmt.setBoolean(field, (Boolean.valueOf(parmVal)).booleanValue());
							break;
						case java.sql.Types.TINYINT: // -6
							// TINYINT values are parsed and bound as a short.
							cstmt.setShort(field,  Short.parseShort(parmVal) );
							break;
						case java.sql.Types.BIGINT: // -5
							cstmt.setLong(field, Long.parseLong(parmVal));
							break;
						case java.sql.Types.CHAR :
						case java.sql.Types.VARCHAR :
						case java.sql.Types.LONGVARCHAR :
							cstmt.setString(field, parmVal);
							break;
						case java.sql.Types.SMALLINT :
						case java.sql.Types.INTEGER :
							cstmt.setInt(field, Integer.parseInt(parmVal));
							break;
						case java.sql.Types.DECIMAL :
						case java.sql.Types.NUMERIC :
							cstmt.setBigDecimal(field, new BigDecimal(parmVal));
							break;
						case java.sql.Types.REAL :
							cstmt.setFloat(field, Float.parseFloat(parmVal));
							break;
						case java.sql.Types.FLOAT :
						case java.sql.Types.DOUBLE :
							cstmt.setDouble(field, Double.parseDouble(parmVal));
							break;
						case java.sql.Types.DATE :
							sdf = new SimpleDateFormat(DATE_PRS_FORMAT);
							dt = sdf.parse(parmVal);
							cstmt.setDate(field, new java.sql.Date(dt.getTime()));
							break;
						case java.sql.Types.TIME :
							sdf = new SimpleDateFormat(TIME_PRS_FORMAT);
							dt = sdf.parse(parmVal);
							cstmt.setTime(field, new Time( dt.getTime()) );
							break;
						case java.sql.Types.TIMESTAMP :
							sdf = new SimpleDateFormat(TIMESTAMP_PRS_FORMAT);
							dt = sdf.parse(parmVal);
							cstmt.setTimestamp(field, new Timestamp(dt.getTime()));
							break;
						default :
							prln("  UNKNOWN TYPE - DEFAULTING to String : " + usableFieldName +", pc.getDataType()=" +  pc.getDataType() + "=  pv(" + escapeHtml(parmVal)+ ")");
							cstmt.setString(field, parmVal);
					}
				} catch (Exception innerSe) {
					// Every conversion failure, whatever its type, stores this same text under the
					// field's usable name, so createForm prints it beside that input.
					errors.put(usableFieldName,"Invalid Decimal Format");
				}
			}

			// register the OUT and IN/OUT parameters
			if (outColumn) {
				logger.debug("  OUT Col/Data :: "+pc.getColumnType()+" / " + pc.getDataType());
				if ( pc.getDataType() == java.sql.Types.OTHER) {
					// -10 is the Oracle cursor type
					cstmt.registerOutParameter(field, -10);
					// The position is remembered so the cursor loop can read this parameter back
					// with getObject after execution.
					cursorArray.add(Integer.valueOf(field));
				} else {
					cstmt.registerOutParameter(field, pc.getDataType());
				}
			}
			field++;
		}

		// Nothing is executed when any value failed. createForm rereads the submitted values from
		// the request, so the redrawn form keeps the user's input alongside the messages.
		if ( errors.size() > 0 ) {
			cstmt.close();
			createForm(proc, procCols, ci.getTitle(), errors);
			return;
		}
		logger.debug("Executed - gettings results");
		// The viewer depends on the requested output format; when it is null the call is never
		// executed.
		ResultSetViewer rsv = getResultSetViewer(of);
		if (rsv == null) {
			cstmt.close();
			return;
		}
         
        // Date and timestamp display formats come from the driver info for this connection's type.
        rsv.setDateFormat(KarmaDBiFactory.getDriverInfo(ci.getType()).getDate());
        rsv.setTimeStampFormat(KarmaDBiFactory.getDriverInfo(ci.getType()).getDateTime());

        // The row limit for each displayed result set comes from the submitted db_limit setting.
        rsv.setMaxResultSetDisplay( getDbLimit() );
        
        karmadbi.getResponse().setContentType(rsv.getContentType());
        rsv.setWriter(karmadbi.getResponse().getWriter());
        rsv.setParamHT(new Hashtable<>());
        ((AbstractResultSetViewer)rsv).setStarted(new GregorianCalendar());

        logger.debug("Execute...");
		boolean moreResultSets = true;
		// execute() returns true when the first result is a result set; otherwise getUpdateCount()
		// gives a count, or -1 when there are no results at all.
		boolean rc = cstmt.execute();
		logger.debug("execute rc:" + rc);
		logger.debug("Executed - gettings results loop");
		ResultSet rs = null;
		
		int set = 1;
		// The loop is entered only when there is a first result, either a result set or an update
		// count.
		if (rc || cstmt.getUpdateCount() != -1) {
			try {
				rs = cstmt.getResultSet();
			} catch (SQLException e) {
				prln(e.getMessage());
				moreResultSets = false;
			}
			logger.debug("moreResultSets = "+moreResultSets);

			// Each pass writes one result: a null rs means the current result is an update count.
			// The loop also stops early once karmadbi.isStop() reports true.
			while (moreResultSets && !karmadbi.isStop()) {
				if (rs == null) {
					rsv.setUpdateCount(cstmt.getUpdateCount());
					resultSetFormat.formatUpdateCount(rsv);
				} else {
					rsv.setResultSet(rs);
					logger.debug("run: rs="+rs +"  "+rs.getFetchSize());
					rsv.setMetaData(rs.getMetaData());
					rsv.setUpdateCount(rsv.getUpdateCount());
					// set numbers the displayed result sets from 1 across both this loop and the
					// cursor loop below.
					resultSetFormat.format(rsv, set++, karmadbi.getRequest(), null, 0);
				}

				// By the JDBC rules, results are finished only when getMoreResults() is false and
				// the update count is -1; a false return with a count means the next result is an
				// update count.
				if (!cstmt.getMoreResults() && cstmt.getUpdateCount() == -1) {
					moreResultSets = false;
				} else {
					try {
						rs = cstmt.getResultSet();
					} catch (SQLException e) {
						prln(e.getMessage());
						moreResultSets = false;
					}
				}
			}

		}

		// print cursors
		moreResultSets = true;
		// Cursors are read only after all direct results have been written. A failure reading one
		// cursor prints its message and moves on to the next.
		for (int r = 0; r < cursorArray.size() && !karmadbi.isStop();r++) {
			try {
				int i = cursorArray.get(r).intValue();
				logger.debug("cursorArray i="+i);
				rs = (ResultSet) cstmt.getObject(i);
				logger.debug("Class of first result is:"+rs );
			} catch (SQLException e) {
				logger.debug("run-Callable - SQLException = " +e);
				e.printStackTrace();
				prln(e.getMessage());
				continue;
			}
			if (rs == null) {
				rsv.setUpdateCount(cstmt.getUpdateCount());
				resultSetFormat.formatUpdateCount(rsv);
			} else {
				rsv.setResultSet(rs);
				logger.debug("run: rs="+rs +"  "+rs.getFetchSize());
				rsv.setMetaData(rs.getMetaData());
				rsv.setUpdateCount(rsv.getUpdateCount());
				resultSetFormat.format(rsv, set++, karmadbi.getRequest(), null, 0);
			}
		}

		// The parameter table and the call string are written only for foreground runs; action()
		// always passes false.
		if (!runInBackground) {
			String callString = "call " + proc.getName() + " (";
			// firstParam decides whether a comma goes before the next value in the call string.
			Boolean firstParam = true;
			Boolean quoteParam = true;
			String retVal = "";
			String inout = "UNK";
			// Print every parameter with its value and build the call string
			logger.debug("printing sproc outparms");
			prln("<br><br><table boder=0>");
			prln("<tr><td class=runproc ><b>Field</b></td><td class=runproc ><b>Parameter Name</b></td><td class=runproc ><b>In/Out</b></td><td class=runproc ><b>Value</b></td></tr>");
			field = 1;
			j = procCols.listIterator();
			while (j.hasNext()) {
				pc = j.next();
				usableFieldName = getUsableName(pc, field);
				outColumn = false;
				inColumn = false;
				
				switch (pc.getColumnType()) {
					case DatabaseMetaData.procedureColumnIn:
						inColumn = true;
						inout = "IN";
						break;
					case DatabaseMetaData.procedureColumnInOut:
						outColumn = true;
						inColumn = true;
						inout = "IN/OUT";
						break;
					case DatabaseMetaData.procedureColumnReturn:
					case DatabaseMetaData.procedureColumnOut:
						outColumn = true;
						inout = "OUT";
						break;
					default:
						inout = "UNK";
						break;
				}
				quoteParam = true;
				retVal = "";

				// For IN and unknown columns, the value shown is the submitted text, and this
				// switch only decides quoting. For example, an INTEGER value 5 followed by a
				// VARCHAR value abc gives "call P (5,'abc')".
				if ( !outColumn) { 
					retVal = karmadbi.getRequest().getParameter("pc_" + usableFieldName);
					try {
						switch (pc.getDataType()) {
							case java.sql.Types.ARRAY :
							case java.sql.Types.BINARY :
							case java.sql.Types.BLOB :
							case java.sql.Types.CLOB :
							case java.sql.Types.LONGVARBINARY :
								break;
							case java.sql.Types.BIT :
								break;
							case java.sql.Types.BIGINT: // -5
							case java.sql.Types.INTEGER :
							case java.sql.Types.TINYINT: // -6
							case java.sql.Types.SMALLINT :
							case java.sql.Types.DECIMAL :
							case java.sql.Types.DOUBLE :
							case java.sql.Types.FLOAT :
								quoteParam = false;
								break;
							case java.sql.Types.CHAR :
							case java.sql.Types.VARCHAR :
							case java.sql.Types.LONGVARCHAR :
							case java.sql.Types.NULL :
								break;
							case java.sql.Types.REAL :

								break;
							case java.sql.Types.DATE :
							case java.sql.Types.TIME :
							case java.sql.Types.TIMESTAMP :
								break;
							case java.sql.Types.BOOLEAN :
								quoteParam = false;
								break;
							default :
								break;
						}
					} catch (Exception innerSe) {
						retVal = "Error: ??";
					}
				} else {
					// Output values are read back by the same position they were registered at.
					// Types not listed show "???", and a read failure shows "Error: ??". For
					// IN/OUT columns this returned value goes into the call string and is always
					// quoted.
					try {
						switch (pc.getDataType()) {
							case java.sql.Types.TINYINT: // -6
								retVal =  String.valueOf(cstmt.getShort(field));
								break;
							case java.sql.Types.BIGINT: // -5
								retVal =  String.valueOf(cstmt.getBigDecimal(field));
								break;
							case java.sql.Types.INTEGER :
								retVal =  String.valueOf(cstmt.getInt(field));
								break;
							case java.sql.Types.DECIMAL :
							case java.sql.Types.NUMERIC :
								retVal =  String.valueOf(cstmt.getBigDecimal(field));
								break;
							case java.sql.Types.SMALLINT :
								retVal =  String.valueOf(cstmt.getShort(field));
								break;
							case java.sql.Types.REAL :
								retVal =  String.valueOf(cstmt.getFloat(field));
								break;
							case java.sql.Types.FLOAT :
							case java.sql.Types.DOUBLE :
								retVal =  String.valueOf(cstmt.getDouble(field));
								break;
							case java.sql.Types.CHAR :
							case java.sql.Types.VARCHAR :
							case java.sql.Types.LONGVARCHAR :
								retVal = String.valueOf(cstmt.getString(field));
								break;
							case java.sql.Types.DATE :
								retVal =  String.valueOf(cstmt.getDate(field));
								break;
							case java.sql.Types.TIME :
								retVal =  String.valueOf(cstmt.getTime(field));
								break;
							case java.sql.Types.TIMESTAMP :
								retVal =  String.valueOf(cstmt.getTimestamp(field));
								break;
							case java.sql.Types.BOOLEAN :
								retVal = String.valueOf(cstmt.getBoolean(field));
								break;
							default :
								retVal = "???";
								break;
						}
					} catch (Exception innerSe) {
						retVal = "Error: ??";
					}
				}
				logger.debug(field+" Field: " + usableFieldName +" "+ inout+" = "+retVal + "pc.getDataType()="+  pc.getDataType()+ " quoteParam="+quoteParam+"="+(quoteParam.booleanValue()?"'":"")+"=");
				// Both the name and the value are escaped because they come from metadata, the
				// request or the database.
				prln("<tr><td class=runproc >"+field+"</td><td class=runproc >"+ escapeHtml(usableFieldName) + "</td><td class=runproc >"+ inout+"</td><td class=runproc >"+ escapeHtml(retVal)+"</td></tr>");
				if ( inColumn) 	{
					if ( !firstParam ) {
						callString += ",";
					}
					firstParam = false;
					callString += (quoteParam.booleanValue()?"'":"") + retVal + (quoteParam.booleanValue()?"'":"");
				}
				field++;
			}

			prln("</table>");
			callString += ")";
			prln("<br/><pre>"+escapeHtml(callString)+"</pre>");
		} 

		} finally {
			// The statement is closed on every path after preparation, including the early returns
			// for form errors and for a missing viewer.
			if (cstmt != null)
				cstmt.close();
		}
	}

	/**
	 * Replaces &, <, >, " and ' with HTML entities so that text can sit inside attributes and
	 * table cells; for example, a<"b" becomes a&lt;&quot;b&quot;. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the column name, or the field number when the column has no name.
	 * @param pc
	 * @param fieldNo
	 * @return the name used for the parameter's form field
	 */
	public String getUsableName(ProcedureColumn pc, int fieldNo) {
		// A missing or blank name falls back to the position, so an unnamed third column is
		// submitted as pc_3.
		if (pc == null)
			return String.valueOf(fieldNo);
		if (pc.getColumnName() == null)
			return String.valueOf(fieldNo);
		if (pc.getColumnName().trim().length() == 0)
			return String.valueOf(fieldNo);
		return pc.getColumnName();
	}

	/**
	 * Looks up the requested procedure and either shows its parameter form or
	 * runs it, depending on the runmode request parameter.
	 */
	public void action() {
		// The opening html tag is written before any error or form output.
		prln("\n\n<html>");
		String connection = karmadbi.getRequest().getParameter("Connection");
		// The connection is looked up by its title within the current user's connections, and its
		// type selects the driver info.
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());

		String mode = karmadbi.getRequest().getParameter("runmode");
		// Are we parsing the fields or running the procedure
		boolean runMode = false;
		// Only the exact value "Y" runs the procedure; the form written by createForm posts
		// runmode=Y.
		if (mode != null && mode.equals("Y"))
			runMode = true;

		String procNm = karmadbi.getRequest().getParameter("procnm");
		if (procNm == null || procNm.trim().length() == 0) {
			prerror("No Procedure Name Found.");
			return;
		}
		// When the lookup returns several procedures, the first match is used.
		TableTag procTag = new TableTag(procNm);

         ndb = new NDB(ci,  karmadbi);
         DBMetaData meta = null;
         ArrayList<Procedure> procs = null;
         ArrayList<ProcedureColumn> procCols = null;
         Procedure proc = null;
        try {
    		meta = ndb.getDBMetaData(ci, di);
    		procs = meta.getProcedures(procTag, karmadbi);
    		if (procs == null || procs.size() < 1) {
    			prerror("Procedure " + procNm + " Not Found.");
    			return;
    		}
    		proc = procs.get(0);
    		if (proc == null) {
    			prerror("Procedure " + procNm + " Can Not be Found.");
    			return;
    		}
    		procCols = meta.getProcedureColumns(proc, karmadbi);
    		if (procCols == null) {
    			prerror("Procedure Columns for " + procNm + " Not Found.");
    			return;
    		}
        } catch (SQLException e1) {
        	logger.error(e1);
        	prerror(e1);
        	// The metadata object is closed on this error path.
        	if (meta != null)
        		meta.close();
        	return;
        }
		if (runMode) {
			// Handle Exceptions here
			try {
				// Any exception from run, including a failure to prepare or execute the call, is
				// reported through prerror instead of being passed on.
				run(proc, procCols, ci, false);
			} catch (Exception e) {
				prerror(e);
			}
		} else {
			// The form is drawn with no errors; the raw connection title is escaped where
			// createForm writes it into the hidden field.
			createForm(proc, procCols, connection, null);
		}
	}
}
