/*
 * Carries out one request's database action and writes the result to the response. doAction reads
 * the db_action parameter, decodes it to an integer code kept in dbIAction, and dispatches to one
 * of several paths: the user's saved SQL history (save_db_data), ad hoc SQL (runSql), a guru
 * item's data sets (runGuru), drop-down options for a guru parameter (runSqlOptions), or catalog
 * browsing (listObject, listSchema and the procedure displays). runSql and runGuru split SQL into
 * statements with QueryUtil.prepareQueryString and pass each statement to runFormat, which renders
 * every result set and update count through ResultSetFormat. The open NDB and the current
 * ResultSetFormat are held in fields so that stop() can cancel a statement that is still running
 * and halt its formatting.
 */
package com.obnotra.karmadbi;

import com.obnotra.guru.GuruProfileEditor;
import com.obnotra.guru.db.GuruProfileInfo;
import com.obnotra.guru.db.GuruResultSetMetaData;
import com.obnotra.guru.entities.guru.DataSet;
import com.obnotra.guru.entities.guru.EnvironmentList;
import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Option;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.Query;
import com.obnotra.guru.entities.menu.GuruListItem;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.SqlStatement;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.db.UserProfileInfo;
import com.obnotra.karmadbi.db.entities.Column;
import com.obnotra.karmadbi.db.entities.ColumnComparator;
import com.obnotra.karmadbi.db.entities.DbEntityFormater;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.Schema;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.db.entities.TableTagComparator;
import com.obnotra.karmadbi.format.AbstractResultSetViewer;
import com.obnotra.karmadbi.format.IndexedPrintWriter;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.ResultSetFormat;
import com.obnotra.karmadbi.format.ResultSetViewer;
import com.obnotra.karmadbi.util.QueryUtil;
import com.obnotra.miniserver.server.MiniServerConfig;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Inherits the request and response accessors and the pr, prln, prerror, outputHeaders and
 * outputTrailers writers that every method here uses unqualified.
 */
public class DBAction extends KarmaDBiTool {

	private static Logger logger = Logger.getLogger(DBAction.class);
	/**
	 * Set to /xtm/list_sql.xtm by the history actions and read back through getForwardPage; it
	 * stays null for actions that write their own response.
	 */
	private String forwardPage = null;
	/**
	 * Decoded action code; listObject reads it again to decide which of its table, field and
	 * procedure sections to print.
	 */
	private int dbIAction = 0;

	/**
	 * The next three codes tell save_db_data whether to update, add or delete a history entry.
	 */
	private static final String UPDATE = "U";
	private static final String ADD = "A";
	private static final String DELETE = "D";
	/**
	 * Value of the "-- All --" option that createSelect writes; listObject treats it the same as
	 * an empty filter.
	 */
	private static final String ALL = "_ALL_";
	/**
	 * A new instance is made for each statement in runFormat; it is kept in a field only so that
	 * stop() can reach the one in use.
	 */
	private ResultSetFormat resultSetFormat = null;
	/**
	 * Set while a statement runs and reset to null after closing, so stop() cancels only a live
	 * connection.
	 */
	private NDB database = null;
	public DBAction(KarmaDBi karmadbi) {
		super(karmadbi);
		// KarmaDBi.stop() cancels the action built on it, also where a REST route builds it.
		karmadbi.dbAction = this;
	}

	 
	/**
	 * Returns without setting a forward page when db_action is missing or does not decode to a
	 * known code.
	 */
	public void doAction() {

		String db_action = getRequest().getParameter("db_action");
		if (db_action == null)
			return;
		
		Decode dec = KarmaDBiConstants.getDecode(db_action);
		if (dec == null)
			return;
		setDbIAction(dec.getValue());

		switch (getDbIAction()) {
		case KarmaDBiConstants.DBACTION_RUN_SQL:
			// The text is recorded as ADD before running, so a repeated query moves to the front
			// of the history instead of being stored twice.
			save_db_data(false, null, ADD);
			runSql();
			break;
		case KarmaDBiConstants.DBACTION_LOCK:
			// LOCK passes true and UNLOCK passes false; with a null name both locate the entry by
			// its SQL text.
			save_db_data(true, null, UPDATE);
			setForwardPage("/xtm/list_sql.xtm");
			break;
		case KarmaDBiConstants.DBACTION_UNLOCK:
			save_db_data(false, null, UPDATE);
			setForwardPage("/xtm/list_sql.xtm");
			break;
		case KarmaDBiConstants.DBACTION_LIST_SQL:
		case KarmaDBiConstants.DBACTION_LIST_SQL10:
		case KarmaDBiConstants.DBACTION_LIST_SQL100:
		case KarmaDBiConstants.DBACTION_LIST_SQL500:
		case KarmaDBiConstants.DBACTION_LIST_SQLLHO:
		case KarmaDBiConstants.DBACTION_LIST_SQLNSQ:
			setForwardPage("/xtm/list_sql.xtm");
			break;
		case KarmaDBiConstants.DBACTION_FIND_FIELD:
		case KarmaDBiConstants.DBACTION_FIND_OBJECT:
		case KarmaDBiConstants.DBACTION_FIND_TABLE:
		case KarmaDBiConstants.DBACTION_FIND_VIEW:
		case KarmaDBiConstants.DBACTION_FIND_PROC:
			listObject();
			break;
		case KarmaDBiConstants.DBACTION_SCHEMA:
			// listSchema returns false when it finds no table or when the name contains '%', so a
			// procedure name, or a wildcard, also gets the procedure implementation view.
			if (listSchema() == false) {
				displayProcedureImplementation(); 
			}
			break;
		case KarmaDBiConstants.DBACTION_PROC_DEF:
			displayProcedureDefinition();
			break;
		case KarmaDBiConstants.DBACTION_PROC_INP:
			displayProcedureImplementation();
			break;
		case KarmaDBiConstants.DBACTION_DELETE:
			save_db_data(false, null, DELETE);
			setForwardPage("/xtm/list_sql.xtm");
			break;
		case KarmaDBiConstants.DBACTION_UPDATE_SQL:
			// A db_sql_add_del value of "1" updates, that is renames, the entry; any other value
			// deletes it.
			String add_del = getRequest().getParameter("db_sql_add_del");
			String action = DELETE;
			if (add_del.equals("1"))
				action = UPDATE;
			String db_sql_name = getRequest().getParameter("db_sql_name");
			save_db_data(false, db_sql_name, action);
			setForwardPage("/xtm/list_sql.xtm");
			break;
		case KarmaDBiConstants.DBACTION_PROC_RUN:
			// Running a procedure is handled by ProcedureAction, which is built on the same
			// KarmaDBi.
			ProcedureAction pa = new ProcedureAction(karmadbi);
			pa.action();
			break;
		case KarmaDBiConstants.DBACTION_RUN_GURU:
			// The hotlink form takes its parameter values from the encoded guruparams string
			// rather than from form fields.
			runGuru(false);
			break;
		case KarmaDBiConstants.DBACTION_RUN_GURUH:
			runGuru(true);
			break;
			
			
		default:

		}
	}
	
	/**
	 * Runs the options query q of a guru parameter and turns each row into an Option, with column
	 * 1 as label and column 2 as value. It returns a one-entry placeholder list when no
	 * environment is chosen or no profile is assigned, an empty list when the guru id is blank or
	 * the database reports an error, and null when running the query throws.
	 */
	public ArrayList<Option> runSqlOptions(Parameter parm, Query q) {
		 
		ArrayList<Option> pl = new ArrayList<Option>();
		logger.debug("runSqlOptions: q==" + q);
			GuruListItem guruLi = null;
			Guru guru = null;
			
			// Here the Connection parameter carries the guru id, not a connection name.
			String guruid = karmadbi.getRequest().getParameter("Connection");
			
			if (guruid==null || guruid.trim().length()==0) {
				logger.error("runSqlOptions: The guruid is null.");
				return pl;
			}  
			
			guruLi = KarmaDBiFactory.getGuruLitem(guruid);
			logger.debug("runSqlOptions: guruid==" + guruid + "  guruLi==" + guruLi);
			String guru_credopt= guruLi.getCredopt();
			

			String env = karmadbi.getRequest().getParameter("env");
			logger.debug("runSqlOptions:env=" + env + "=");
			
			// "-Environment-" is the label of the unselected environment entry and counts as no
			// selection.
			if (env == null || env.equals("") || env.equals("-Environment-")) {
				Option optE = new Option();
				optE.setValue("");
				optE.setLabel("--Must Select Environment First");
				optE.setDefault(true);
				pl.add(optE);
				return pl;				
			} 
			guru= GuruReader.crGuru(KarmaDBiProperties.getGuruDir(guruLi.getMenuFile()));
			EnvironmentList guruel = guru.getEnvironmentList();
 
			logger.debug("runSqlOptions:gurui.getQuery().getConnectionId()=" + q.getConnectionId() + "=");
			String connection = "";
			// The environment whose label equals env maps the query's logical connection id to a
			// connection title; if none matches, connection stays "" and normally no
			// ConnectionInfo is found.
			for (int i = 0; i < guruel.size(); i++) {
				if (guruel.get(i).getLabel().equals(env)) {
					guruel.get(i).printConnectionMap();
					connection = guruel.get(i).getConnectionMap(q.getConnectionId());
					break;
				}
			}
			logger.debug("runSqlOptions:connection=" + connection + "=");
			ConnectionList cel = guru.getConnectionList();
			ConnectionInfo guruci = null;
			if (cel != null) {
				List<ConnectionInfo> cList = cel.getConnectionInfo();
				ListIterator<ConnectionInfo> i = cList.listIterator();
				// The loop does not break, so when several entries share the title the last one is
				// used.
				while (i.hasNext()) {
					ConnectionInfo ci = i.next();
					if (ci.getTitle().equals(connection)) {
						guruci = ci;
					} 
				}
			}
			logger.debug("runSqlOptions:guruci1=" + guruci + "=");
			// With credential option Profile, the account and password come from the user profile
			// assigned to this guru, environment and connection id, replacing those on the
			// connection entry.
			if (guru_credopt != null && guru_credopt.equalsIgnoreCase("Profile")) {
	
				logger.debug("runSqlOptions: guruid=" + guruid + " env=" + env + " q.getConnectionId()=" + q.getConnectionId());
				new GuruProfileEditor(karmadbi);
				GuruProfileInfo gpi = GuruProfileEditor.findGuruProfileByGuruEnvConn(guruid,env,q.getConnectionId(),karmadbi.getUser());
				logger.debug("runSqlOptions: gpi=" + gpi + " =" );
				if (gpi == null) {
					logger.debug("runSqlOptions: gpi-null=" + gpi + " =" );
					Option optE = new Option();
					optE.setValue("");
					optE.setLabel("--Missing Guru Profile Assignment");
					optE.setDefault(true);
					pl.add(optE);
					return pl;				
				}
				UserProfileInfo upi = UserProfileEditor.findUserProfileByName(gpi.getProfile(),
						karmadbi.getUser());
				guruci.setAccount(upi.getAccount());
				guruci.setPassword(upi.getPassword());
				
			}
			logger.debug("runSqlOptions:guruci2=" + guruci + "=");
			 
			// Example: query "select name, id from dept", orderby "name" and append "fetch first
			// 50 rows only" give "select name, id from dept order by name fetch first 50 rows
			// only".
			String fullQueryString = q.getQueryString().trim();
			if (q.getOrderby() != null && q.getOrderby().length() > 0)  {
				 
				fullQueryString = fullQueryString + " order by " + q.getOrderby().trim();
			}
			
			if (q.getQueryAppend() != null && q.getQueryAppend().length() > 0) 
				fullQueryString = fullQueryString + " " + q.getQueryAppend().trim();
				
			if (fullQueryString != null && fullQueryString.trim().length() > 0) {
				 
				database = new NDB(guruci, karmadbi);
				// Option queries use the guru time limit, not the ordinary query limit that runSql
				// uses.
				database.setTimeout(KarmaDBiProperties.getMaxGuruTime());
				
				Hashtable<String, String> params = new Hashtable<String, String>();

				String guruitem = karmadbi.getRequest().getParameter("guruitem");
				
				GuruItem gurui = null;
				
				if (guruitem!=null && guruitem.length() > 0 && !guruitem.equals("menu")) {
					gurui = KarmaDBiFactory.getGuruEntry(guruitem, guruLi.getMenuDir());
				}
				ArrayList<Parameter> qpl = gurui.getParameterList();
				// Each named parameter becomes a quoted SQL literal with single quotes doubled, so
				// O'Brien becomes 'O''Brien'; a missing or empty value becomes '%' so LIKE filters
				// match everything.
				for (int i = 0; i < qpl.size(); i++) {
					String p = qpl.get(i).getName();
					if (p != null) {
						String pv = karmadbi.getRequest().getParameter(p);
						if (pv != null && !pv.equals(""))
							params.put(p, "'" + pv.replace("'", "''") + "'");
						else
							params.put(p, "'%'");
					}
				}

				ResultSet rs = null;

				try {  
					 
					// Only the first statement of the prepared list is run for an options query.
					String[] qs = QueryUtil.prepareQueryString(fullQueryString,
							params, getUser());
					
					rs = database.runSql(qs[0], null,null);

				} catch (Exception e) {
					// On failure the message names the driver type and URL and adds the decrypted
					// account as a hint, then the method returns null instead of the list.
					if (database != null && database.getConnectionInfo() != null) {
						String addlMsg = "JDBC-Driver: for: "
								+ database.getConnectionInfo().getType();
						addlMsg = addlMsg + "<br>JDBC-URL: "
								+ database.getConnectionInfo().getUrl();
						prerror(e, addlMsg);
						prln("<h3>Check connectivity to DB ("
								+ database.getConnectionInfo().getUrl()
								+ ") or Authorization for Account ("
								+ KarmaDBiTool.decrypt(database
										.getConnectionInfo().getAccount())
								+ ")</h3>");
					} else if (database != null) {
						prerror(e,
								"JDBC-Driver: Can not find driver for database ("
										+ database + ") connection");
					} else {
						prerror(e,
								"JDBC-Driver: Can not find driver for null database connection");
					}

					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ex) {

						}
						rs = null;
					}
					return null;
				}

				if (database.getLastError() != null) {
					prerror(database.getLastError());
					return pl;					
				} 
				
				boolean moreResultSets = true;
				
				// The leading "--Select--" entry carries the parameter's default value, or "" when
				// there is none, and is marked as the default.
				Option optS = new Option();
				String pDef = parm.getDefault();
				logger.debug("runSqlOptions:pDef=" + pDef + "=");
				if (pDef != null && pDef.length() > 0) {
					optS.setValue(pDef);	
				} else {
					optS.setValue("");		
				}
				optS.setLabel("--Select--");
				optS.setDefault(true);
				pl.add(optS);
				 
				String parmValue = karmadbi.getRequest().getParameter(parm.getName());
				try {
					// Reads every result set the statement returns until no results remain or the
					// request is stopped.
					while (moreResultSets && karmadbi.isStop()==false) {
						
						if (rs != null) {
							
							
						while (rs.next()) {
							Option opt = new Option();
							opt.setLabel(rs.getString(1));
							opt.setValue(rs.getString(2));
							
							// An option is preselected when its trimmed value equals the trimmed
							// value the request already holds for this parameter, which keeps the
							// choice across page reloads.
							if (rs!=null && rs.getString(2)!=null && parmValue!=null && rs.getString(2).trim().equals(parmValue.trim())) {
								opt.setSelected(true);
							} else {
								opt.setSelected(false);
							}
 							pl.add(opt);
						}

					}

						// By the JDBC convention, getMoreResults returning false together with an
						// update count of -1 means no results are left.
						if (!database.getMoreResults()
								&& database.getUpdateCount() == -1) {
							moreResultSets = false;
							break;
						}
						rs = database.getResultSet();
						if (database.getLastError() != null) {
							prln(database.getLastError());
							moreResultSets = false;
						}
					}
				} catch (Exception e) {
					prerror(e);
					logger.error(e);
				}
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
				}
				rs = null;

				// Closing here and clearing the field keeps stop() from cancelling a connection
				// that has finished.
				if (database != null) {
					database.close();
				}
				database = null; 
			}			
		

		return pl;
	}
	
	/**
	 * Splits line on delim, keeping empty fields between or before delimiters but not an empty
	 * trailing one: "a||b|" gives [a, "", b], "|a" gives ["", a], and "" gives an empty list.
	 */
	public ArrayList<String>parseList(char delim, String line) {
		
		StringBuffer sb = new StringBuffer();
		ArrayList<String> al = new ArrayList<String>();
		
		for (int i =0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == delim) {
				al.add(sb.toString());
				sb = new StringBuffer();
			} else {
				sb.append(Character.toString(c));
			}
		}
		if (sb.length() > 0)
			al.add(sb.toString());
		
		return al;
		
	}
	/**
	 * Orders data sets by ascending sequence number.
	 */
	public class listSorter implements Comparator {

		public int compare(Object obj1, Object obj2) {

			return ((DataSet) obj1).getSequence() - ((DataSet) obj2).getSequence();
 
		}
	}
	
	/**
	 * Runs every data set of the guru item named by the guruitem parameter, writing each either
	 * straight to the response or, when paging, into an indexed file per data set. Lombok's
	 * SneakyThrows lets checked exceptions from the writers escape without being declared.
	 */
	@SneakyThrows
	public void runGuru(boolean fromHotlink) {
		
		OutputFormat of = getOutputFormat();
		int limit = getDbLimit();

		ResultSetViewer rsv = getResultSetViewer(of);
		if (rsv == null) {
			return;
		}
		GuruListItem guruli= null;
		GuruItem gurui = null;
		Guru guru = null;
		boolean showHtml = true; 


		// removeHeader=Yes suppresses both outputHeaders and outputTrailers, for output that is
		// embedded elsewhere.
		String remove_header = karmadbi.getRequest().getParameter("removeHeader");
		if (remove_header != null && remove_header.equalsIgnoreCase("Yes"))
			showHtml = false;
 
		
		String guruid = karmadbi.getRequest().getParameter("Connection");
		
		if (guruid==null || guruid.trim().length()==0) {
			logger.error("runGuru: The guruid is null.");
			return;
		}  
		guruli = KarmaDBiFactory.getGuruLitem(guruid);
		String guru_credopt= guruli.getCredopt();
		
 
		
		String guruitem = karmadbi.getRequest().getParameter("guruitem");
		
		logger.debug("runGuru:guruItem=" + guruitem + " Dir:" + guruli.getMenuDir());
		if (guruitem!=null && guruitem.length() > 0 && !guruitem.equals("menu")) {
			gurui = KarmaDBiFactory.getGuruEntry(guruitem, guruli.getMenuDir());
		}
		
		if (fromHotlink) {
			//
			// parameters are passed in the url
			//
			logger.debug("runGuru:fromHotLink ");
			String guruparams = karmadbi.getRequest().getParameter("guruparams");
			logger.debug("runGuru:guruparams=" + guruparams + "=");
			if (guruparams == null)
				guruparams = "";
			String pTmp = guruparams;
			
			try {
				// The whole guruparams string is URL-decoded once here and each value again below;
				// a value that is not valid encoding throws IllegalArgumentException and is kept
				// as it is.
				pTmp = java.net.URLDecoder.decode(guruparams, MiniServerConfig.getEncoding()); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			guruparams = pTmp;
			logger.debug("runGuru:guruparams e=" + guruparams + "=");
			// Split on '|' into name~value pairs, then each pair on '~'
			if (guruparams!=null && guruparams.length() > 0) {
				// Pairs are split on '|' and each pair on '~'; for "dept~10|name~A%2520B" the
				// first decode gives "name~A%20B" and the second gives the value "A B"; a pair
				// without '~' gets "".
				ArrayList<String> tl = parseList('|',guruparams);
				for (int i=0; i < tl.size(); i++) {
					ArrayList<String> nv = parseList('~',tl.get(i));
					String val = "";
					if (nv.size() > 1 && nv.get(1) != null)
						val = nv.get(1);

					logger.debug("runGuruOptions:nv=" + nv.get(0) + "/" + val + "=");

					String decodedStr = val;
					try {
						decodedStr = java.net.URLDecoder.decode(val, MiniServerConfig.getEncoding()); 
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						decodedStr = val;
					}
					// Writing the pairs back as request parameters lets the rest of the method
					// read them exactly as if they had come from form fields.
					karmadbi.getRequest().putParameter(nv.get(0),decodedStr);
				}
			}
		}
		
		rsv.setRunType("guru"); 
		rsv.setGuruParameters(gurui.getParameterList());

		rsv.setMaxResultSetDisplay(limit);
		karmadbi.getResponse().setContentType(rsv.getContentType());
		if (rsv.getContentDisposition() != null && rsv.getContentDisposition().length() > 0)
				karmadbi.getResponse().setContentDisposition(rsv.getContentDisposition());
				
		// This writer serves non-paged output; under paging it is pointed at a separate file for
		// each data set.
		rsv.setWriter(karmadbi.getResponse().getWriter());
		
		

		if (showHtml && rsv.isHtmlResponse()) {
			outputHeaders();
		}
		
		String output_paging = karmadbi.getRequest().getParameter("output_paging");
		
		// output_paging holds the page size; "" and "-1" mean no paging, and paging is turned on
		// only for HTML output.
		if (output_paging!=null && output_paging.equals("") == false && output_paging.equals("-1") == false) {
			if (rsv.isHtmlResponse()) {
			rsv.setPaging(true);
			}
		}
		
		String elapsedtime = karmadbi.getRequest().getParameter(
				"elapsedtime");
		if (elapsedtime != null && !elapsedtime.equals("")
				&& !elapsedtime.equals("No"))
			rsv.setDisplayElapsedTime(true);
		String env = karmadbi.getRequest().getParameter("env");
		guru= GuruReader.crGuru(KarmaDBiProperties.getGuruDir(guruli.getMenuFile()));
		EnvironmentList guruel = guru.getEnvironmentList();
		
		// Builds "name=value" pairs joined by commas for the audit log; a parameter missing from
		// the request shows as name=null.
		String paramsAudit = "";
		for (int i =0; i < gurui.getParameterList().size(); i++) {
			if (paramsAudit.length() > 0)
				paramsAudit = paramsAudit + ",";
			paramsAudit = paramsAudit + gurui.getParameterList().get(i).getName() + "=" + karmadbi.getRequest().getParameter(gurui.getParameterList().get(i).getName());
		}
		logger.guruaudit(this.getUser() + "|" + env + "|" + gurui.getLabel() + "|" + paramsAudit);
		
		rsv.begin();
 
		ArrayList<DataSet> dsl = gurui.getDataSetList();
		
		// Sorting in place matters: the index d used for element ids, file names, chart files and
		// "N:" prefixes follows sequence order.
		Collections.sort(dsl,new listSorter());
		
		 
		// For paged output the page is laid out before any query runs: the body's onLoad calls
		// returnIndexedData for each data set id, and each data set gets a "Loading ..." div
		// padded with op-2 line breaks plus an empty stats div.
		if (rsv.isPaging()) {
			int op = Integer.parseInt(output_paging);
			pr("<body onLoad=\"");
			for (int d = 0; d < dsl.size(); d++) {
				// The id is the thread id, "_" and the data set index, such as 57_0 and 57_1; the
				// same suffix names the indexed files written below.
				String pdid = Thread.currentThread().getId() + "_" + d;
				pr("returnIndexedData('" + pdid + "', 1, " + op + ");");
			}
			prln("\">");
			for (int d = 0; d < dsl.size(); d++) {
				String pdid = Thread.currentThread().getId() + "_" + d;
				DataSet ds = dsl.get(d);
				prln("<span><b><i>" + ds.getLabel() + "</i></b></span><br>");
				// Charts placed top or left are written before the table div and bottom or right
				// after it; left and right put chart and table in neighbouring cells of one row.
				if (rsv.isHtmlResponse() && ds.getChart() != null) {
					String outfile  = ResultSetFormat.chartFile(karmadbi.getRequest(), d);
					prln("<table border=0><tr><td valign=top>");
					if (ds.getChart().getPosition() != null && ds.getChart().getPosition().equals("top")) {
						prln("<img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file="	+ outfile  + "><br>");
					}
					else if (ds.getChart().getPosition() != null && ds.getChart().getPosition().equals("left")) {
						prln("<img src=" + KarmaDBiProperties.getProperty("CGI")	+ "?action=guruimage&file=" + outfile + "></td><td>");
					}
				}
				String hide = "";
				// A view with display "off" hides its divs with visibility:hidden, which still
				// reserves their space.
				if (ds.getView() != null && ds.getView().getDisplay() != null && ds.getView().getDisplay().equalsIgnoreCase("off")) {
						hide = " style=\"visibility:hidden;\" ";
				}
				prln("<div "+ hide + " id='pagedTable_"+ pdid + "'>");
				prln("<br>Loading ... ");
				for (int b = 0; b < (op - 2); b++) {
					pr("<br>");
				}
				prln("</div>");
				prln("<div "+ hide + " id='pagedStats_"+ pdid + "'></div><br>");

				if (rsv.isHtmlResponse() && ds.getChart() != null) {
					String outfile  = ResultSetFormat.chartFile(karmadbi.getRequest(), d);
					if (ds.getChart().getPosition() != null && ds.getChart().getPosition().equals("bottom")) {
						prln("<br><img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file="	+ outfile + ">");
					}
					else if (ds.getChart().getPosition() != null && ds.getChart().getPosition().equals("right")) {
						prln("</td><td valign=top><img src=" + KarmaDBiProperties.getProperty("CGI")	+ "?action=guruimage&file=" + outfile + ">");
					}
					prln("</td></tr></table>");
				}
			}
			
		} 
		// With LoginType karmadbiuser the remote address text is appended after "_", so users
		// sharing a login get separate paged files.
		String loginType = KarmaDBiProperties.getProperty("LoginType");
		String uid = getUser();
		if ("karmadbiuser".equals(loginType)) {
			uid = uid + "_" + karmadbi.getRequest().getHttpExchange().getRemoteAddress().getAddress().toString();
		}
		
		// clean up old paged files of this user
		
		if (rsv.isPaging()) {
			File pd = new File(KarmaDBiProperties.getPagedDir());
			String[] oldpd = pd.list();
			for (int i = 0; i < oldpd.length; i++) {
				logger.info("testing-file oldpd?=" + oldpd[i] + " cmp(" + uid + ")");
				// Deletes files in the paged directory named uid_<digits>_<digits>.idx or .dat;
				// Pattern.quote makes any regex characters in uid match literally, so other users'
				// files are left alone.
				if (oldpd[i].matches(java.util.regex.Pattern.quote(uid) + "_\\d+_\\d+\\.(idx|dat)")) {
					File opd = new File(pd, oldpd[i]);
					if (opd.exists()) 
						logger.info("Exists: " + opd.getPath());
					if (opd.canWrite() == false)
						logger.info("Delete: write protected: " + oldpd[i]);
					logger.info("Removing oldpd?=" + oldpd[i] + " cmp(" + uid + ")");
					boolean rc = opd.delete();
					logger.info("Removed oldpd? rc=" + rc);
				}
			}
		}
		
		for (int d = 0; d < dsl.size(); d++) {

			// Flushes what has been written to the page, then points the shared writer at a new
			// IndexedPrintWriter named uid_pdid, so this data set's rows go to that file.
			if (rsv.isPaging()) {
				try { 
					PrintStreamTranslator pst = karmadbi.getResponse().getWriter();
					
					pst.flush();
					String pdid = Thread.currentThread().getId() + "_" + d;
					pst.setPrintWriter(new IndexedPrintWriter(KarmaDBiProperties.getPagedDir(),uid + "_" + pdid, "rw")); 
					((IndexedPrintWriter)(pst.getPrintWriter())).open();
					
					rsv.setWriter(pst);

				} catch (IOException e) {
					logger.error(e);
					return;
				}
			}	
				if (rsv.isHtmlResponse() && rsv.getWriter().getPrintWriter().checkError()) {
					continue; // skip this dataset, printing to the browser failed
				}
				
				DataSet ds = dsl.get(d);
				

				String connection = "";
				// The connection is resolved for each data set because each query can name a
				// different logical connection id.
				for (int i = 0; i < guruel.size(); i++) {
					if (guruel.get(i).getLabel().equals(env)) {
						guruel.get(i).printConnectionMap();
						connection = guruel.get(i).getConnectionMap(ds.getQuery().getConnectionId());
						break;
					}
				}
				ConnectionList cel = guru.getConnectionList();
				ConnectionInfo guruci = null;
				if (cel != null) {
					List<ConnectionInfo> cList = cel.getConnectionInfo();
					ListIterator<ConnectionInfo> i = cList.listIterator();
					while (i.hasNext()) {
						ConnectionInfo ci = i.next();
						if (ci.getTitle().equals(connection)) {
							guruci = ci;
						} 
					}
				}
				
				// Unlike runSqlOptions, a missing profile assignment is not an error here; the
				// connection keeps the account it already has.
				if (guru_credopt != null && guru_credopt.equalsIgnoreCase("Profile")) {
					new GuruProfileEditor(karmadbi);
					GuruProfileInfo gpi = GuruProfileEditor.findGuruProfileByGuruEnvConn(guruid,env,ds.getQuery().getConnectionId(),karmadbi.getUser());
					logger.debug("runSqlOptions: gpi=" + gpi + " =" );
					if (gpi != null) {
						logger.debug("runSqlOptions: gpi=NULL=" );
						UserProfileInfo upi = UserProfileEditor.findUserProfileByName(gpi.getProfile(),
								karmadbi.getUser());
						guruci.setPassword(upi.getPassword());
						guruci.setAccount(upi.getAccount()); 
					}
				}  
				// These defaults apply unless the connection's driver supplies non-empty date and
				// timestamp formats.
				rsv.setDateFormat("yyyy-MM-dd");
				rsv.setTimeStampFormat("yyyy-MM-dd-HH.mm.ss.SSSSSS");
				
				String guruciType = guruci.getType();
				
				if (guruciType != null && guruciType.length() > 0) {
					DriverInfo tmpDI = KarmaDBiFactory.getDriverInfo(guruci.getType()); 	
					if (tmpDI != null) {
						String tmpD = tmpDI.getDate();
						if (tmpD!=null && tmpD.length() > 0)
							rsv.setDateFormat(tmpD);
						String tmpTS = tmpDI.getDateTime();
						if (tmpTS!=null && tmpTS.length() > 0)
							rsv.setTimeStampFormat(tmpTS);
					}
				}
			
				rsv.setGuruView(ds.getView());
				rsv.setGuruLabel(ds.getLabel());
				rsv.setGuruLayoutClass(ds.getLayoutClass());
				
				rsv.setGuruChart(ds.getChart());
				rsv.setGuruLayoutClass(ds.getLayoutClass());

				// Each data set opens its own connection, which is closed at the end of the
				// iteration.
				database = new NDB(guruci, karmadbi);
				database.setTimeout(KarmaDBiProperties.getMaxGuruTime());
				
				Hashtable<String, String> params = new Hashtable<String, String>();


				ArrayList<Parameter> pl = gurui.getParameterList();
				// reset for next dataset
				String additionalWhere = "";
				// A parameter counts when its value is non-empty or forceBlank is Y (then as "");
				// only counted parameters add their whereAnd clause.
				for (int i = 0; i < pl.size(); i++) {
					String p = pl.get(i).getName();
					if (p != null) {
						String pv = karmadbi.getRequest().getParameter(p);
						String wa = pl.get(i).getWhereAnd();
						if ((pv != null && pv.equals("") == false) || pl.get(i).getForceBlank().equalsIgnoreCase("Y")) {
							if (pv == null)
									params.put(p, "");
							else
								params.put(p, pv);
								
							// A clause without ':' goes to every data set; one with ':' is a comma
							// list of "N:clause" and only the piece whose N equals d+1 is added,
							// so "1:and a=1,2:and b=2" adds "and b=2" to the second data set.
							// Plain clauses get a trailing space, indexed pieces are added as
							// written.
							if (wa != null && wa.length() > 0) { 
								if (wa.indexOf(":") < 0) {
									additionalWhere=additionalWhere + wa + " ";
								} else {
									if (wa != null && wa.length() > 0) {
										String[] pcs = wa.split(",");
										for (int e = 0; e < pcs.length; e++) {
											if (pcs[e].startsWith(Integer.toString(d + 1) + ":")) {
												additionalWhere=additionalWhere + pcs[e].substring(pcs[e].indexOf(":")+1);
											}
										}
									}
								}
							}
						}
					}
				}	
				// whereAnd is always present in params, as "" when no clause applies.
				if (additionalWhere!=null && additionalWhere.length() > 0) {
					params.put("whereAnd", additionalWhere);
				} else {
					params.put("whereAnd", "");					
				}
				String fullQueryString = ds.getQuery().getQueryString();

				// A requested sort is accepted only when it equals the orderBy of some field in
				// any data set's view; otherwise the query's own orderby is used.
				String fob = karmadbi.getRequest().getParameter("orderby");
				boolean offered = false;
				for (DataSet ods : dsl)
					if (ods.getView() != null)
						for (Field f : ods.getView().getList())
							offered = offered || (fob != null && fob.equals(f.getOrderBy()));
				if (!offered)
					fob = null;
				String orderby = "";
				if (fob != null && fob.length() > 0)   
					orderby = fob;
				else if (ds.getQuery().getOrderby() != null && ds.getQuery().getOrderby().trim().length() > 0)  
					orderby = ds.getQuery().getOrderby().trim();
				
				// "N:expr" sorts only data set N, counted from 1: "2:name desc" adds " order by
				// name desc" when d is 1 and nothing when d is 0. A colon at position 0 counts as
				// a plain expression.
				if (orderby != null && orderby.length() > 0) {
					if (orderby.indexOf(":") > 0 ) {
						if (orderby.startsWith(Integer.toString(d + 1) + ":")) {
							fullQueryString = fullQueryString + " order by " + orderby.substring(orderby.indexOf(":")+1);
						}
					} else {
						fullQueryString = fullQueryString + " order by " + orderby;
					}
				}
							
				 
				if (ds.getQuery().getQueryAppend() != null && ds.getQuery().getQueryAppend().length() > 0) 
					fullQueryString = fullQueryString + " " + ds.getQuery().getQueryAppend().trim();
				
				// The first pass substitutes only whereAnd and splits the text into statements;
				// the second pass below fills in the parameters for each statement.
				Hashtable<String, String> waOnly = new Hashtable<String, String>();
				
				waOnly.put("whereAnd", additionalWhere);
				String[] sqlList = QueryUtil.prepareQueryString(fullQueryString.trim(), waOnly , getUser());
				logger.debug("runGR:sqlList-0=" + sqlList[0]+ " sqlList.lengt=" + sqlList.length);
				ArrayList plist = new ArrayList();
				for (int i = 0; i < sqlList.length; i++) {
					logger.debug("before-plist.size()=" + plist.size());
					// plist is handed to both prepareQueryString and runFormat, and clearing it
					// first keeps one statement's entries out of the next.
					plist.clear();
					logger.debug("after-plist.size()=" + plist.size());
				 
					if (sqlList[i] != null && sqlList[i].trim().length() > 0) {
						
						 
						logger.debug("runGR:sqlList[" + i + "]=" + sqlList[i]);
						boolean preparedFlag = true;
						// KarmaDBiXml queries are prepared with preparedFlag false.
						if (ds.getQuery().getType().equals("KarmaDBiXml")) {
							preparedFlag = false;
						}
						String[] query = QueryUtil.prepareQueryString(
								sqlList[i], params, getUser(), preparedFlag,
								plist, gurui.getParameterList());
						logger.debug("ds.getQuery().getType()=" + ds.getQuery().getType());
						if (ds.getQuery().getType().equals("KarmaDBiXml")) {
							// the query is the path of a result document below the connection's URL, run through the XML driver
							runFormat(database, query[0], rsv,(d+1),i+1, null, d, null);
						} else if (ds.getQuery().getType().equals("storedprocedure")) {
							logger.debug("runGR:storedprocedure - query[0]=" + query[0]);
							// The first whitespace-separated word is taken as the procedure name
							// and looked up through the catalog metadata to get its parameter
							// columns.
							String[] sproc = query[0].split("\\s");
							logger.debug("runGR:storedprocedure - sproc[0]=" + sproc[0]);
							TableTag procTag = new TableTag(sproc[0]);
							ArrayList procs = null;
							ArrayList procCols = null;
							Procedure proc = null;
							try {
								logger.debug("runGR: guruci=" + guruci);
								logger.debug("runGR: guruci.getType())" + guruci.getType());
								logger.debug("runGR: KarmaDBiFactory.getDriverInfo(guruci.getType())=" + KarmaDBiFactory.getDriverInfo(guruci.getType()));
								DBMetaData dbmd = database.getDBMetaData(guruci, KarmaDBiFactory.getDriverInfo(guruci.getType()));
								logger.debug("runGR: procTag=" + procTag);
								procs = dbmd.getProcedures(procTag, karmadbi);
								if (procs == null || procs.size() < 1) {
									prerror("Procedure " + sproc[0] + " Not Found.");
									// A missing procedure or column list ends the whole run
									// through closeDataSet, so later data sets and rsv.end are not
									// reached.
									closeDataSet(rsv);
									return;
								}
								proc = (Procedure) procs.get(0);
								if (proc == null) {
									prerror("Procedure " + sproc[0] + " Can Not be Found.");
									closeDataSet(rsv);
									return;
								}
								procCols = dbmd.getProcedureColumns(proc, karmadbi);
								if (procCols == null) {
									prerror("Procedure Columns for " + sproc[0] + " Not Found.");
									closeDataSet(rsv);
									return;
								}
								procCols = dbmd.getProcedureColumns(proc, karmadbi);
							} catch (SQLException e) {
								logger.error(e);
								prerror(e);
								closeDataSet(rsv);
								return;
							}
							logger.debug("calling runFormat() - CALL");
							// the first word is the procedure name, the rest its arguments
							String[] qStr = query[0].split(" ", 2);
							String callStr = "CALL " + qStr[0];
							if (qStr.length > 1)
								callStr = callStr + "(" + qStr[1] + ")";
							runFormat(database, callStr, rsv,(d+1),i+1, plist, d, procCols);
						} else {
							runFormat(database, query[0], rsv,(d+1),i+1, plist, d, null);
						}
					}
				}
			if (database != null) {
				database.close();
			}
			database = null;
			// The indexed file is closed before the next data set points the writer at a new one.
			if (rsv.isPaging()) {
				logger.info("calling IndexedPrintWriter.close() = " + d);
				
				PrintStreamTranslator pst = rsv.getWriter();

				((IndexedPrintWriter)(pst.getPrintWriter())).close();
				
				logger.info("called IndexedPrintWriter.close() = " + d);
			}

		}
			

		rsv.end();
		
		// Trailers are left out under paging because the page was already laid out before the
		// queries ran.
		if (showHtml && rsv.isHtmlResponse() && !rsv.isPaging()) { 
			outputTrailers();
		}
		
	}

	/**
	 * Runs the SQL text from the request against the user's named connection and renders every
	 * statement's results in one response. A non-empty db_data_sel, the selected part of the text,
	 * takes the place of db_data.
	 */
	public void runSql() {
		
		boolean showHtml = true;
		String db_data = this.karmadbi.getRequest().getParameter("db_data");
		String db_data_sel = this.karmadbi.getRequest().getParameter(
				"db_data_sel");
		String connection = this.karmadbi.getRequest()
				.getParameter("Connection");
		String query_delimiter = this.karmadbi.getRequest().getParameter(
		"query_delimiter");
		
		
		String remove_header = this.karmadbi.getRequest().getParameter("removeHeader");
		this.karmadbi.getRequest().getParameter("query_id");
		
		if (remove_header != null && remove_header.equalsIgnoreCase("Yes"))
			showHtml = false;
		
		OutputFormat of = getOutputFormat();
		int limit = getDbLimit();

		logger.debug("DBAction.runSql: user=" + this.karmadbi.getUser());
		logger.debug("DBAction.runSql: connection=" + connection);

		if (connection==null || connection.trim().length()==0) {
			prln("The connection is null.");
			return;
		}

		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(
				this.karmadbi.getUser(), connection);

		if (db_data_sel != null && db_data_sel.trim().length() > 0)
			db_data = db_data_sel;

		if (db_data == null || db_data.trim().length() == 0) {
			return;
		}

		ResultSetViewer rsv = getResultSetViewer(of);
		 
		if (rsv == null) {
			return;
		}
		logger.debug("runSQL:guruci=" + ci + "=" + ci.getType());

		rsv.setRunType("sql");

		// Date and timestamp formats come from the driver of the connection's type.
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		rsv.setDateFormat(di.getDate());
		rsv.setTimeStampFormat(di.getDateTime());
		rsv.setMaxResultSetDisplay(limit);
		karmadbi.getResponse().setContentType(rsv.getContentType());
		if (rsv.getContentDisposition() != null && rsv.getContentDisposition().length() > 0)
			karmadbi.getResponse().setContentDisposition(rsv.getContentDisposition());
		
		rsv.setWriter(karmadbi.getResponse().getWriter());

		String elapsedtime = this.karmadbi.getRequest().getParameter(
				"elapsedtime");
		if (elapsedtime != null && !elapsedtime.equals("") && !elapsedtime.equals("No"))
			rsv.setDisplayElapsedTime(true);
		
		if (showHtml && rsv.isHtmlResponse()) {
			outputHeaders();
		}

		rsv.begin();

		database = new NDB(ci, this.karmadbi);
		// Ad hoc SQL uses the ordinary query time limit, while guru runs use the guru limit.
		database.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		logger.debug("runSql::getMaxQueryTime==" + KarmaDBiProperties.getMaxQueryTime());
		
		DBMetaData meta = null;
		try {
			meta = database.getDBMetaData(ci, di);
		} catch (SQLException e2) {
			logger.debug(e2);
		}
		    
		// Substitution values start from the connection's own attributes, then add query_delimiter
		// when given and onWindows=Y when the metadata reports Windows; the metadata is used only
		// for this and closed at once.
		Hashtable<String, String> params = new Hashtable<String, String>(ci.getAttributeHash());
		if (query_delimiter != null && query_delimiter.trim().length() > 0) {
			params.put("query_delimiter", query_delimiter);
			logger.debug("QUERY DELIM: SET TO: " + query_delimiter);
		}
		
		if (meta != null && meta.isWindows()) {
			params.put("onWindows", "Y");
			
		}
		closeMeta(meta);
		// Request values arrive with < and > escaped, so they are turned back into operators
		// before the SQL is parsed.
		db_data=db_data.replaceAll("&gt;", ">").replaceAll("&lt;", "<");
		
		String[] sqlList = QueryUtil.prepareQueryString(db_data, params,
				getUser());

		for (int i = 0; i < sqlList.length; i++) {
			logger.debug("runSql::looping through sqlList==("	+ sqlList[i] + ")");
			if (sqlList[i] != null && sqlList[i].trim().length() > 0) {
				// "--KARMADBI LABEL Totals" prints "Totals" as a bold underlined heading instead
				// of being run; the text must be longer than the prefix to count, and the prefix
				// is matched case-insensitively.
				if (sqlList[i].length() > "--KARMADBI LABEL ".length() &&
						sqlList[i].substring(0, "--KARMADBI LABEL ".length()).equalsIgnoreCase("--KARMADBI LABEL ")) {
					logger.debug("runSql::looping through sqlList - found label==("	+ sqlList[i] + ")");
					String label = sqlList[i].substring("--KARMADBI LABEL ".length());
					rsv.prln("<b><u>" + label  + "</u></b></br></br>");
				} else if (sqlList[i].length() > "--KARMADBI CONNECTION ".length() &&
						sqlList[i].substring(0, "--KARMADBI CONNECTION ".length()).equalsIgnoreCase("--KARMADBI CONNECTION ")) {
					logger.debug("runSql: Change the Connection...");
					logger.debug("runSql::looping through sqlList - found Karma Connection ==("	+ sqlList[i] + ")");
					String karmaConnection = sqlList[i].substring("--KARMADBI CONNECTION ".length());
					
					// Close and reopen connection
					database.close();
					connection = karmaConnection;
					
					logger.debug("DBAction.runSql: user=" + this.karmadbi.getUser());
					logger.debug("DBAction.runSql: connection=" + connection);
			
					if (connection==null || connection.trim().length()==0) {
						prln("The connection is null.");
						return;
					}
			
					ci = KarmaDBiFactory.getUserConnectionInfo(
							this.karmadbi.getUser(), connection);
					if (ci==null) {
						prln("The connection can not be set.");
						logger.debug("Connection has not been changed.");
						return;
					}
					
					
					di = KarmaDBiFactory.getDriverInfo(ci.getType());
					rsv.setDateFormat(di.getDate());
					rsv.setTimeStampFormat(di.getDateTime());
					
					
					database = new NDB(ci, this.karmadbi);
					database.setTimeout(KarmaDBiProperties.getMaxQueryTime());
					
					meta = null;
					try {
						meta = database.getDBMetaData(ci, di);
					} catch (SQLException e2) {
						logger.debug(e2);
					}
					closeMeta(meta);
				} else {
					logger.debug("runSql::looping through sqlList - calling runFormat()==("	+ sqlList[i] + ")");
					// Every statement is data set 1, so runFormat builds ids 101, 102 and so on; i
					// also counts label and connection entries, so the numbers can skip.
					runFormat(database, sqlList[i], rsv,1,(i+1),null, 0, null);
					logger.debug("runSql::looping through sqlList - Complete==("	+ sqlList[i] + ")");
				}
			}
		}
		logger.debug("runSql::Close DB");
		if (database != null) {
			database.close();
		}
		database = null;

		logger.debug("runSql::rsv.end");
		rsv.end();

		if (showHtml && rsv.isHtmlResponse()) {
			outputTrailers();
		}
		logger.debug("runSql::output trailers");
		
	}

	

	/**
	 * Runs one statement on db and renders every result it produces through a fresh
	 * ResultSetFormat. dsCnt and sqlCnt form the id dsCnt*100+sqlCnt, plist and procCols are
	 * handed to NDB.runSql, and guruDS is passed to the formatter.
	 */
	public void runFormat(NDB db, String sql, ResultSetViewer rsv,int dsCnt,int sqlCnt,ArrayList plist,int guruDS, ArrayList procCols) {
		if (rsv.isGuru())
			{ 
				rsv.printLabel();
				this.karmadbi.getKarmaStatistics().incrementGuruQueries();
			} else {
				this.karmadbi.getKarmaStatistics().incrementKarmaQueries();
			}
		rsv.setSql(sql);
		// Stored in the field rather than a local so that stop() can halt the formatting while it
		// runs.
		resultSetFormat = new ResultSetFormat(karmadbi);
		
		((AbstractResultSetViewer)rsv).setStarted(new GregorianCalendar());
		
		ResultSet rs = null;
		try {
			// The audit line of user, connection and SQL is written before execution, so it is
			// recorded even when the statement fails.
			logger.audit(this.getUser() + "|" + db.getConnectionInfo().auditString() + "|" + sql);
			rs = db.runSql(sql, plist,procCols);

		} catch (Exception e) {

			logger.error("HERE-ASK");
			logger.error("1:" + db.getConnectionInfo());
			logger.error("2:" + db.getConnectionInfo().getType());
			logger.error("3:" + KarmaDBiFactory.getDriverInfo(db.getConnectionInfo().getType()));
			logger.error("5:" + KarmaDBiFactory.getDriverInfo(db.getConnectionInfo().getType()).getDriver());
			// The error message shows the driver class and URL; the account hint below is
			// decrypted and, for Profile connections, taken from the user's profile.
			String addlMsg = "JDBC-Driver: " + KarmaDBiFactory.getDriverInfo(db.getConnectionInfo().getType()).getDriver();
			addlMsg = addlMsg + "<br>JDBC-URL: " + db.getConnectionInfo().getUrl();

			logger.debug("driverinfo=" + KarmaDBiFactory.getDriverInfo(db.getConnectionInfo().getType()).getDriver());
			logger.debug("url=" +db.getConnectionInfo().getUrl());
			logger.debug("addlMsg=" + addlMsg);
			logger.error("e=" + e);
			logger.error("e.msg=" + e.getMessage() );

			prerror(e, addlMsg);
			String debugAccount = KarmaDBiTool.decrypt(db.getConnectionInfo().getAccount()); 
			if (db.getConnectionInfo().getCredOpt()!=null && db.getConnectionInfo().getCredOpt().equalsIgnoreCase("Profile")) {
				UserProfileInfo upi = UserProfileEditor.findUserProfileByName(db.getConnectionInfo().getProfile(),
						karmadbi.getUser());
				debugAccount = KarmaDBiTool.decrypt(upi.getAccount()); 
			}                
			prln("<h3>Check connectivity to DB ("
					+ db.getConnectionInfo().getUrl()
					+ ") or Authorization for Account ("
					+ debugAccount
					+ ")</h3>");

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {

				}
				rs = null;
			}
			logger.debug("runFormat() - ending catch=" + rs);
			logger.debug("runFormat() - message e =" + e.getMessage());


			return;
		}

		// An error NDB records without throwing is shown, and nothing is rendered.
		if (db.getLastError() != null) {
			prerror(db.getLastError());
			return;
		} 
		// A new parameter table is set for each statement.
		rsv.setParamHT(new Hashtable());
		boolean moreResultSets = true;
		// Tracks whether a leading update count was already shown, so the final check below does
		// not show the same count again.
		boolean countShown = false;

		try {
			while (rs == null && db.getUpdateCount() != -1 && karmadbi.isStop() == false) {
				// leading update counts: show each, then go on to the next result
				rsv.setUpdateCount(db.getUpdateCount());
				resultSetFormat.formatUpdateCount(rsv);
				countShown = true;
				if (db.getMoreResults()) {
					rs = db.getResultSet();
				}
			}
			while (moreResultSets && karmadbi.isStop()==false) { 
				try { 
					logger.debug("runFormat() - rs.getStatement()=Null Cheeck");
					if (rs == null) {
						logger.debug("rs is null:" + sqlCnt);
						break;
					}
					
					// Rendering stops when the result set has no statement or its connection is
					// gone or closed.
					if ((rs.getStatement()==null) || (rs.getStatement().getConnection()==null) || (rs.getStatement().getConnection().isClosed())) {
						break;
					} 
					logger.debug("runFormat() - rs.getStatement()=" + rs.getStatement() );
				} catch (Exception e) {
					logger.error("Exception - in runFormat() from while() - breaking = " + e );
				 
					break;
				}
				if (rs != null) {
					 
					rsv.setResultSet(rs);
					 
					rsv.setMetaData(new GuruResultSetMetaData(rs.getMetaData(),rsv.getGuruView()));
					
					rsv.setUpdateCount(db.getUpdateCount());

					logger.debug("db.getConnectionInfo():" + db.getConnectionInfo());
					DriverInfo dtmp = KarmaDBiFactory.getDriverInfo(db.getConnectionInfo().getType());	 
					logger.debug("dtmp:" +dtmp);
					
					// The id keeps each statement's output apart, for example 203 for data set 2,
					// statement 3; ids stay distinct while a data set has fewer than 100
					// statements.
					resultSetFormat.format(rsv,dsCnt * 100 + sqlCnt, this.karmadbi.getRequest(),dtmp,guruDS);
					
				}
				if (!db.getMoreResults() && db.getUpdateCount() == -1) {
					moreResultSets = false;
					break;
				}
					
				rs = db.getResultSet();
				if (db.getLastError() != null) {
					prln(db.getLastError());
					moreResultSets = false;
				}
			}
			// A plain update with count 5 is shown once: the first loop shows 5, after which the
			// count is -1 and countShown is true, so this step is skipped. A statement that
			// produced nothing shown still gets its count here.
			if (rs == null && (!countShown || db.getUpdateCount() != -1)) {
				rsv.resetCurrentRow();
				rsv.setUpdateCount(db.getUpdateCount());
				resultSetFormat.formatUpdateCount(rsv);
			}
		} catch (SQLException sqle) {
			// SQL and null pointer failures while rendering are only logged; other exceptions are
			// also shown to the user.
			logger.error(sqle);
			logger.debug(sqle.getMessage());
		} catch (NullPointerException nulle) {
			logger.error(nulle);
			logger.debug(nulle.getMessage());
		} catch (Exception e) {
			prerror(e);
			logger.error(e);
			logger.debug(e.getMessage());
		}
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			logger.error(e);
			logger.debug(e.getMessage());
		}
		rs = null; 
	}

	/**
	 * Keeps the user's saved SQL list, newest first, and saves it back. An entry is matched by
	 * name for DELETE or UPDATE with a non-empty name; otherwise, and also when the name differs,
	 * an entry whose SQL equals the trimmed text matches, taking the first hit in list order.
	 */
	public void save_db_data(Boolean lock_sql, String name_sql, String action) {

		String db_data = this.karmadbi.getRequest().getParameter("db_data");
		if (db_data == null)
			return;
		
		boolean findByName = false;
		
		db_data = db_data.trim();
		
		SqlStatementList ssl = KarmaDBiFactory.getUserSqlStatementList(this.karmadbi
				.getUser());

		List<SqlStatement> ssle = ssl.getSqlStatement();

		
		if ((action.equals(DELETE) || action.equals(UPDATE)) && name_sql!=null && name_sql.length() > 0) {
			findByName=true;	
		}
			
		boolean found = false;
		SqlStatement ss = null;

		ListIterator<SqlStatement> i = ssle.listIterator();
		while (!found && i.hasNext()) {
			ss = i.next();
			if (ss != null) {
				
				if (findByName && ss.getName().equals(name_sql)) {
					found = true;
				} else {	
					if (ss.getSql() != null && ss.getSql().equals(db_data)) {
						found = true;
					}
				}
			}
		}
		
		// Any matched entry gets its last-run time, whatever the action.
		if (found) {
			// update lastran date on finds
			ss.setLastRan(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date()));
		}

		// The outcomes are: UPDATE on a match sets the lock and name given; ADD on a match moves
		// the entry to the front; ADD or UPDATE without a match inserts a new entry at the front;
		// DELETE on a match removes it; DELETE without a match changes nothing.
		if (found && action.equals(UPDATE)) {
			if (lock_sql != null) {
				ss.setLocked(lock_sql);
			}
			if (name_sql != null) {
				ss.setName(name_sql);
			}
		} else {
			if (found && action.equals(ADD)) {
				ssle.remove(ss);
				ssle.add(0, ss);
			} else {
				if (!found && (action.equals(ADD) || action.equals(UPDATE))) {
					ss = new SqlStatement();
					ss.setId(""); 
					if (name_sql == null) 
						ss.setName("");
					else 
						ss.setName(name_sql);
					ss.setLocked(lock_sql);
					ss.setSql(db_data);
					ss.setLastRan(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date()));
					ssle.add(0, ss);
				} else {
					if (found && action.equals(DELETE)) {
						ssle.remove(ss);
					}
				}
			}
		}

		// MaxSavedSqlEntries defaults to 1000.
		int max = KarmaDBiProperties.getIntegerProperty("MaxSavedSqlEntries", 1000);

		// Keep it to a max size
		// Remove the oldest entries that are not locked and have no name
		if (ssle.size() > max) {
			// Walks from the oldest entry toward index 1, removing unlocked, unnamed entries until
			// the size is within max; index 0 is never removed, and locked or named entries are
			// kept even if the list stays above max.
			for (int i2 = ssle.size() - 1; i2 > 0 && ssle.size() > max; i2--) {
				ss = ssle.get(i2);
				if (ss.getLocked() == false && (ss.getName()==null || ss.getName().length()<=0))
					ssle.remove(i2);
			}
		}
		
		// The list is saved after every call, including one that changed nothing.
		KarmaDBiFactory.saveUserSqlStatementList(this.karmadbi.getUser(), ssl);
		
	}

	public void setForwardPage(String fp) {
		this.forwardPage = fp;
	}



	public String getForwardPage() {
		return this.forwardPage;
	}
	
	/**
	 * Writes an HTML page of the tables, columns and procedures that match the filter, choosing
	 * the sections from dbIAction. Headers are written first and trailers at the end.
	 */
	public void listObject() {
		outputHeaders();
		String db_action = this.karmadbi.getRequest().getParameter("db_action");
		String db_data = this.karmadbi.getRequest().getParameter(
				"db_data_sel");
		String connection = this.karmadbi.getRequest().getParameter(
				"Connection");
		String sCon = null;

		logger.debug("listObject::db_data=" + db_data);
		try {
			// The encoded connection name is reused in every link the page writes; if it cannot be
			// encoded, nothing else is written.
			sCon = java.net.URLEncoder.encode(connection,KarmaDBiProperties.getEncodingType());
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1);
			prerror(e1.getMessage());
			return;
		}

		String tableNm = this.karmadbi.getRequest().getParameter("tablenm");
		
		
		String tableTypeNm = this.karmadbi.getRequest().getParameter("tabletypenm");
		String schemaNm = this.karmadbi.getRequest().getParameter("schemanm");
		String catalogNm = this.karmadbi.getRequest().getParameter("catalognm");
		String[] tableTypeList = null;
		 
		// Catalog and schema parsed from the selected text override those from the filter form.
		TableTag dbTblTag = new TableTag(db_data);
		if (dbTblTag.getCatalog() != null && dbTblTag.getCatalog().trim().length() > 0)
			catalogNm = dbTblTag.getCatalog();

		if (dbTblTag.getSchema() != null && dbTblTag.getSchema().trim().length() > 0)
			schemaNm = dbTblTag.getSchema();

		// An empty type or _ALL_ leaves the type list null, so every table type is listed.
		if (tableTypeNm == null || tableTypeNm.trim().length() == 0 || tableTypeNm.equals(ALL)) {
			
		} else {
			tableTypeList = new String[1];
			tableTypeList[0] = tableTypeNm;
		}

		if (schemaNm!=null && (schemaNm.trim().length() == 0 || schemaNm.equals(ALL)))
			schemaNm = null;

		if (catalogNm!=null && (catalogNm.trim().length() == 0 || catalogNm.equals(ALL)))
			catalogNm = null;

		if (tableNm==null || tableNm.trim().length()==0) 
			tableNm = dbTblTag.getTableName();


		logger.debug("listObject::tableNm-5=" + tableNm);
		logger.debug("listObject::db_data-5=" + db_data);

		// With no selected text and no table name both become "%", which lists everything.
		if (db_data == null || db_data.trim().length() == 0) {
			if (tableNm==null || tableNm.trim().length()==0)  { 
				db_data = "%";
				tableNm = "%";
			} else { 
				db_data = tableNm;
			}
		}

		logger.debug("listObject::db_data-6=" + db_data);
 
		if (db_action == null)
			db_action = "";

		NDB ndb = new NDB(this.karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(
				this.karmadbi.getUser(), connection);
		
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		DBMetaData meta = null;
		
		try {

			meta = ndb.getDBMetaData(ci, di);
			if (meta == null) {
				prln("Can not find suitable DBMetaData Driver");
				return;
			}

			logger.debug("listObject::db_data-before-upper/lower=" + db_data);

			// Names are folded to the case the database stores identifiers in, so the metadata
			// lookups match unquoted names.
			if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
				db_data = db_data.toUpperCase();
				if (catalogNm != null)
					catalogNm = catalogNm.toUpperCase();
				if (schemaNm != null)
					schemaNm = schemaNm.toUpperCase();
				tableNm = tableNm.toUpperCase();

			} else if (meta.getDatabaseMetaData()
					.storesLowerCaseIdentifiers()) {
				db_data = db_data.toLowerCase();
				if (catalogNm != null)
					catalogNm = catalogNm.toLowerCase();
				if (schemaNm != null)
					schemaNm = schemaNm.toLowerCase();
				tableNm = tableNm.toLowerCase();
			}

			logger.debug("listObject::db_data-after-upper/lower=" + db_data);
			logger.debug("listObject::tableTag=" + dbTblTag);
			 
			boolean supportsSchemas = meta.supportsSchemas();
			boolean supportsCatalogs = meta.supportsCatalogs();
			boolean supportsRun = meta.supportsRun();

			List tables = null;
			List columns = null;
			List procedures = null;

			ArrayList tableTypes = meta.getTableTypes(karmadbi);
			ArrayList catalogs = meta.getCatalogs(karmadbi);
			ArrayList schemas = meta.getSchemas(karmadbi);
			// Dots are removed from schema names before they are offered in the schema select.
			for (int i = 0; i < schemas.size(); i++) {
				String s = schemas.get(i).toString();
				if (s!=null) {
					s= s.replace(".", "");	
				}
				schemas.set(i, s);
				
			}
			
			
			if (getDbIAction() == KarmaDBiConstants.DBACTION_FIND_TABLE
					|| getDbIAction() == KarmaDBiConstants.DBACTION_FIND_VIEW
					|| getDbIAction() == KarmaDBiConstants.DBACTION_FIND_OBJECT) {

				tables = meta.getTables(new TableTag(catalogNm, schemaNm, tableNm),
						tableTypeList, karmadbi);

				prln("<font size=14><b><u>Tables Found for <i>" + db_data + "</i><u></b></font>");
				prln("<table border=0 cellpadding=5 cellspacing=5><tr><td>&nbsp;</td><td>");
				prln("<table border=0>");
				prln("<tr  class=schema><td width=100><b>Table</b></td>");
				if (supportsCatalogs)
					prln("<td width=100><b>Catalog</b></td>");
				if (supportsSchemas)
					prln("<td width=100><b>Schema</b></td>");
				prln("<td width=200 nowrap><b>Type</b></td>");
				prln("<td width=100><b>Count</b></td>");
				prln("<td width=100><b>Select *</b></td>");
				prln("<td width=100><b>20</b></td>");
				prln("</tr>");

				// The filter form posts back to FIND TABLE with the current values; escapeQuotes
				// keeps request values from closing the single-quoted attributes.
				prln("<form name=schemafind action=${CGI} method=post target=results>");
				prln("<input type=hidden name=db_action value='FIND TABLE'>");
				prln("<input type=hidden name=action value='run'>");
				prln("<input type=hidden name=Connection value='" + escapeQuotes(connection) + "'>");
				String default_output = karmadbi.getRequest().getParameter("default_output");
				prln("<input type=hidden name=default_output value='" +escapeQuotes(default_output) + "'>");
				String output_paging = karmadbi.getRequest().getParameter("output_paging");
				prln("<input type=hidden name=output_paging value='" +escapeQuotes(output_paging)  + "'>");
				
				pr("<tr class=schema><td width=100>"); 
				prln("<input name=tablenm value='" +escapeQuotes(tableNm)	+ "' size=15>");
				prln("</td>");
				if (supportsCatalogs) {
					pr("<td width=100>");
					createSelect("catalognm", catalogs, catalogNm);
					prln("</td>");
				}
				
				if (supportsSchemas) {
					pr("<td width=100>");
					createSelect("schemanm", schemas, schemaNm);
					prln("</td>");
				}
				
				prln("<td width=100>");
				createSelect("tabletypenm", tableTypes, tableTypeNm);
				prln("</td>");

				prln("<td colspan=3><a href=# onClick=\"document.schemafind.submit();\" onMouseover=\"document.schemafind.sf.src='${IMAGE_DIR}/schema_filter_on.gif'\" onMouseout=\"document.schemafind.sf.src='${IMAGE_DIR}/schema_filter_off.gif'\"><img name=sf src='${IMAGE_DIR}/schema_filter_off.gif' border=0></a></td>");
				prln("</tr>");
				prln("</form>");

				String sCnt = null;
				String sAll = null;
				String s20 = null;
				String fieldList = null;

				ListIterator i = tables.listIterator();
				// Listing ends early once the request is stopped.
				while (i.hasNext() && karmadbi.isStop()==false) {
					Table t = (Table) i.next();
					
					try {
						// The Count, All and 20 links carry the SQL URL-encoded in the link, while
						// onClick copies the plain SQL into the main form's db_data field; the 20
						// link also sets db_limit=20.
						sCnt = java.net.URLEncoder.encode(
								"select count(*) from " + t.tag(),KarmaDBiProperties.getEncodingType());
						sAll = java.net.URLEncoder.encode(
								"select * from " + t.tag(),KarmaDBiProperties.getEncodingType());
						 
						fieldList = meta.formatFieldList(t,karmadbi);
						s20 = java.net.URLEncoder.encode(
								"select " + fieldList + " from " + t.tag(),KarmaDBiProperties.getEncodingType());
					} catch (UnsupportedEncodingException e) {
						logger.error(e);
						prerror(e.getMessage());
						return;
					}
					prln("<tr class=schema><td>"
							+ "<a href='$"
							+ "{CGI}?action=run&db_action=SCHEMA&db_data="
							+ t.tag() + "&Connection="
							+ sCon + "'>"
							+ t.getTableName() + "</a>");
					String defaultOutput = "";
					String defOut = karmadbi.getRequest().getParameter("default_output");
					if (defOut!=null && defOut.length()>0) 
						defaultOutput = "&default_output=" +
							java.net.URLEncoder.encode(defOut,KarmaDBiProperties.getEncodingType());
					if (supportsCatalogs)
						prln("</td><td>" + nullBlank(t.getCatalog()));
					if (supportsSchemas)
						prln("</td><td>" + nullBlank(t.getSchema()));
					prln("</td><td>" + nullBlank(t.getType()));

					prln("</td><td>" + "<a href='${CGI}?action=run&db_action=RUN+SQL&db_data="
							+ sCnt + "&Connection=" + sCon + defaultOutput + "' onClick=\"parent.dbform.document.db_info.db_data.value='select count(*) from " + t.tag() + "'\"" + ">Count</a>");

					prln("</td><td>" + "<a href='${CGI}?action=run&db_action=RUN+SQL&db_data="
							+ sAll + "&Connection=" + sCon + defaultOutput + "' onClick=\"parent.dbform.document.db_info.db_data.value='select * from " + t.tag() + "'\"" + ">All</a>");

					prln("</td><td>" + "<a href='${CGI}?action=run&db_action=RUN+SQL&db_limit=20&db_data="
							+ s20 + "&Connection=" + sCon + defaultOutput + "' onClick=\"parent.dbform.document.db_info.db_data.value='select " + fieldList + " from " + t.tag() + "'\"" + ">20</a>");

					prln("</td></tr>");
				}
				prln("</table>");
				prln("</td></tr></table>");
			}

			if (getDbIAction() == KarmaDBiConstants.DBACTION_FIND_FIELD
					|| getDbIAction() == KarmaDBiConstants.DBACTION_FIND_OBJECT) {
				// Columns are searched in every table matching the table name, with a "%" tag, so
				// the chosen catalog and schema do not narrow this section.
				columns = meta.getColumns(new TableTag("%"), tableNm, karmadbi);
				Collections.sort(columns, new ColumnComparator());
				prln("<br><font size=14><b><u>Fields Found for <i>" + db_data + "</i><u></b></font>");
				prln("<table border=0 cellpadding=5 cellspacing=5><tr><td>&nbsp;</td><td>");
				prln("<table border=0>");
				prln("<tr class=schema><td width=100><b>Column</b></td>");
				if (supportsCatalogs)
					prln("<td width=100><b>Catalog</b></td>");
				if (supportsSchemas)
					prln("<td width=100><b>Schema</b></td>");
				prln("<td width=100><b>Table</b></td>");
				prln("<td width=100><b>Type</b></td>");
				prln("</tr>");

				ListIterator i = columns.listIterator();
				while (i.hasNext()) {
					Column c = (Column) i.next();
					prln("<tr class=schema><td>" + c.getName());
					if (supportsCatalogs)
						prln("</td><td>" + nullBlank(c.getCatalog()));
					if (supportsSchemas)
						prln("</td><td>" + nullBlank(c.getSchema()));
					prln("</td><td>"
							+ "<a href=\"${CGI}?action=run&db_action=SCHEMA&db_data="
							+ c.tag() + "&Connection="
							+ sCon + "\"" + ">"
							+ c.getTableName() + "</a>");
					prln("</td><td style='white-space: nowrap'>"
							+ DbEntityFormater.describeColumn(c, true));
					prln("</td></tr>");
				}
				prln("</table>");
				prln("</td></tr></table>");

			}

			if (getDbIAction() == KarmaDBiConstants.DBACTION_FIND_PROC
					|| getDbIAction() == KarmaDBiConstants.DBACTION_FIND_OBJECT) {
				procedures = meta.getProcedures(new TableTag(catalogNm, schemaNm, tableNm),
						karmadbi);
				Collections.sort(procedures, new TableTagComparator());

				String db_data_link = "<a href=\"${CGI}?action=run&db_action=PROCDEF&db_data=" + 
					java.net.URLEncoder.encode(db_data,KarmaDBiProperties.getEncodingType())
						+ "&Connection=" +
						sCon + "\">"
						+ db_data + "</a>";

				prln("<br><font size=14><b><u>Procedures Found for <i>" + db_data_link + "</i><u></b></font>");

				prln("<table border=0 cellpadding=5 cellspacing=5><tr><td>&nbsp;</td><td>");
				prln("<table border=0>");
				prln("<tr class=schema>");
				if (supportsCatalogs)
					prln("<td width=150><b>Catalog</b></td>");
				if (supportsSchemas)
					prln("<td width=150><b>Schema</b></td>");
				prln("<td width=500><b>Procedure</b></td>");
				prln("<td width=100><b>&nbsp;</b></td>");
				// When the database supports running procedures, each row gets Definition and Run
				// links, and the header gets two matching empty cells.
				if (supportsRun) {
					prln("<td width=100><b>&nbsp;</b></td>");
				}
				if (supportsRun) {
					prln("<td width=100><b>&nbsp;</b></td>");
				}

				prln("</tr>");

				ListIterator i = procedures.listIterator();

				while (i.hasNext()) {
					Procedure p = (Procedure) i.next();

					prln("<tr class=schema>");
					if (supportsCatalogs) {
						prln("<td>" + nullBlank(p.getCatalog()) + "</td>");
					}
					if (supportsSchemas) {
						prln("<td>" + nullBlank(p.getSchema()) + "</td>");
					}
					prln("<td><a href=\""+ "${CGI}?action=run&db_action=PROCINP&db_data="
									+ p.tag() + "&Connection=" + sCon + "\"" + ">" + p.getName() + "</a></td>");
					if (supportsRun) {
						prln("<td><a href=\""
								+ "${CGI}?action=run&db_action=PROCDEF&db_data="
								+ p.tag() + "&Connection=" + sCon + "\""
								+ "><i>Definition</i></a></td>");
					}
					// The Run link passes the procedure as procnm to PROCRUN, which doAction hands
					// to ProcedureAction.
					if (supportsRun) {
						prln("<td><a href=\""
								+ "${CGI}?action=run&db_action=PROCRUN&procnm="
								+ p.tag() + "&Connection=" + sCon + "\""
								+ "><i>Run</i></a></td>");
					}
					prln("</tr>");
				}
				
				prln("</table>");
				prln("</td></tr></table>");

			}
			
			// On success the metadata is closed here; on an exception closeMeta closes it while
			// the error is shown.
			meta.close();

		} catch (Exception e) {
			logger.error(e);
			prerror(e);
			closeMeta(meta);
		}

		outputTrailers();
	}

	/**
	 * Writes the formatted definition, indexes and triggers of each table that matches
	 * db_data_sel, or db_data when that is empty. Returns false without writing anything when both
	 * are empty.
	 */
	public boolean listSchema() {

		boolean found = false;

		String db_data = this.karmadbi.getRequest().getParameter("db_data");
		String db_data_sel = this.karmadbi.getRequest().getParameter(
				"db_data_sel");
		String connection = this.karmadbi.getRequest().getParameter(
				"Connection");

		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(
				this.karmadbi.getUser(), connection);
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		if (!((db_data != null && db_data.trim().length() != 0) || (db_data_sel != null && db_data_sel
				.trim().length() != 0))) {
			return false;
		}

		if (db_data_sel == null || db_data_sel.trim().length() == 0) {
			db_data_sel = db_data;
		}

		outputHeaders();

		NDB ndb = new NDB(this.karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		
		DBMetaData meta = null;
		try {
			meta = ndb.getDBMetaData(ci, di);

			if (db_data_sel != null) {
				if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
					db_data_sel = db_data_sel.toUpperCase();
				} else if (meta.getDatabaseMetaData()
						.storesLowerCaseIdentifiers()) {
					db_data_sel = db_data_sel.toLowerCase();
				}
				db_data_sel = db_data_sel.trim();
			}
			
			List tables = meta.getTables(new TableTag(db_data_sel.trim()), null,
					karmadbi);

			// The standard header template is included after outputHeaders and before the schema
			// section.
			include("/xtm/stdHdr.xtm");

			prln("<h3 class=schema>Schema for <i>" + db_data_sel + "</i></h3>");
			prln("<table border=0 cellpadding=3 cellspacing=3><tr><td>&nbsp;</td><td>");

			prln("<pre class=schema>");
			// Whether any two tables share a name, for example the same table in two schemas, is
			// passed to every formatTable call.
			boolean dups = checkDups(tables);
			ListIterator i = tables.listIterator();
			while (i.hasNext()) {
				found = true;
				Table t = (Table) i.next();

				prln(meta.formatTable(t, karmadbi, dups));
				prln();

				prln(meta.formatIndex(t, karmadbi));
				prln();

				prln(meta.formatTrigger(t, karmadbi));
				prln();

			}

			prln("</pre>");
			prln("</td></tr></table>");
			
			meta.close();
			
		} catch (Exception e) {
			logger.error(e);
			prerror(e);
			closeMeta(meta);
		}

		outputTrailers();
		// if there is no schema entry check to see if this is a procedure
		if (db_data_sel != null && db_data_sel.contains("%"))
			return false;
		else
			return found;

	}

	/**
	 * Prints the definition of every procedure that matches db_data; unlike the implementation
	 * view, db_data_sel is not consulted.
	 */
	public void displayProcedureDefinition() {
		String db_data = this.karmadbi.getRequest().getParameter("db_data");

		String connection = this.karmadbi.getRequest().getParameter(
				"Connection");

		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(
				this.karmadbi.getUser(), connection);
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		
		if (db_data == null || db_data.trim().length() == 0) {
			return;
		}

		NDB ndb = new NDB(this.karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		outputHeaders();
		
		DBMetaData meta = null;
		try {
			meta = ndb.getDBMetaData(ci, di);

			if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
				db_data = db_data.toUpperCase();
			} else if (meta.getDatabaseMetaData()
					.storesLowerCaseIdentifiers()) {
				db_data = db_data.toLowerCase();
			}

			List procedures = meta.getProcedures(new TableTag(db_data),
					karmadbi);

			prln("<h3>Procedure Definition for <i>" + db_data + "</i></h3>");

			prln("<table border=0 cellpadding=3 cellspacing=3><tr><td>&nbsp;</td><td>");

			prln("<pre>");

			boolean dups = checkDups(procedures);
			ListIterator i = procedures.listIterator();
			while (i.hasNext()) {
				Procedure p = (Procedure) i.next();

				prln(meta.formatProcedureDefinition(p, karmadbi, dups));
				prln();
			}

			meta.close();
			
			prln("</pre>");
			prln("</td></tr></table>");
		} catch (Exception e) {
			logger.error(e);
			prerror(e);
			closeMeta(meta);
		}

		outputTrailers();

	}

	/**
	 * Prints the source of every procedure that matches db_data_sel, or db_data when that is
	 * empty, inside a pre block.
	 */
	public void displayProcedureImplementation() {
		String db_data = karmadbi.getRequest().getParameter("db_data");
		String db_data_sel = karmadbi.getRequest().getParameter(
				"db_data_sel");

		String connection = karmadbi.getRequest()
				.getParameter("Connection");

		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(
				this.karmadbi.getUser(), connection);
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
		
		logger.debug("displayProcedureImplementation-1: db_data/db_data_sel = "
				+ db_data + "/" + db_data_sel);
		if (!((db_data != null && db_data.trim().length() != 0) || (db_data_sel != null && db_data_sel
				.trim().length() != 0))) {
			return;
		}

		if (db_data_sel == null || db_data_sel.trim().length() == 0) {
			db_data_sel = db_data;
		}

		logger.debug("displayProcedureImplementation-2: db_data/db_data_sel = "
				+ db_data + "/" + db_data_sel);

		NDB ndb = new NDB(this.karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		outputHeaders();

		DBMetaData meta = null;
		try {
			meta = ndb.getDBMetaData(ci, di);

			if (db_data_sel != null) {
				if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
					db_data_sel = db_data_sel.toUpperCase();
				} else if (meta.getDatabaseMetaData()
						.storesLowerCaseIdentifiers()) {
					db_data_sel = db_data_sel.toLowerCase();
				}
			}

			List procedures = meta.getProcedures(new TableTag(db_data_sel),
					karmadbi);

			prln("<h3>Procedure implementation for <i>" + db_data_sel
					+ "</i></h3>");

			prln("<table border=0 cellpadding=3 cellspacing=3><tr><td>&nbsp;</td><td>");

			prln("<pre>");

			boolean dups = checkDups(procedures);
			ListIterator i = procedures.listIterator();
			while (i.hasNext()) {
				Procedure p = (Procedure) i.next();
				// The source is escaped for < and > so that comparison operators in it are not
				// read as HTML tags.
				prln(meta.formatProcedureImplementation(p, karmadbi, dups).replaceAll(
						">", "&gt;").replaceAll("<", "&lt;"));
				prln();
			}

			meta.close();
			
			prln("</pre>");
			prln("</td></tr></table>");
		} catch (Exception e) {
			logger.error(e);
			prerror(e);
			closeMeta(meta);
		}

		outputTrailers();

	}

	
	/**
	 * Orders table tags by table name, case-sensitively.
	 */
	public class objectListSorter implements Comparator {

		public int compare(Object obj1, Object obj2) {

			return ((TableTag) obj1).getTableName().compareTo(
					((TableTag) obj2).getTableName());

		}
	}

	/**
	 * Reports whether any two entries share a table name, by sorting a copy and comparing
	 * neighbours: names A, B, A sort to A, A, B and give true. The caller's list keeps its order,
	 * and an empty list gives false.
	 */
	public boolean checkDups(List list) {

		String lastObject = "";
		List sorted = new ArrayList(list);
		Collections.sort(sorted, new objectListSorter());
		ListIterator i = sorted.listIterator();
		while (i.hasNext()) {
			TableTag tt = (TableTag) i.next();
			if (lastObject.equals(tt.getTableName()))
				return true;
			lastObject = tt.getTableName();
		}

		return false;

	}

	// request values come with < and > already escaped; quotes would still end an attribute
	private static String escapeQuotes(String s) {
		if (s == null)
			return null;
		// Example: O'Brien becomes O&#39;Brien.
		return s.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Close errors are logged rather than thrown, so an error path can close the metadata without
	 * masking the first error.
	 */
	private void closeMeta(DBMetaData meta) {
		try {
			if (meta != null)
				meta.close();
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@SneakyThrows
	private void closeDataSet(ResultSetViewer rsv) {
		if (database != null)
			database.close();
		database = null;
		if (rsv.isPaging())
			((IndexedPrintWriter) (rsv.getWriter().getPrintWriter())).close();
	}

	public String nullBlank(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	public int getDbIAction() {
		return this.dbIAction;
	}

	public void setDbIAction(int i) {
		this.dbIAction = i;
	}

	/**
	 * With no entries only a space is written, and with one entry its text is shown with no
	 * select, so the form then sends no value under this name. Otherwise the first option is "--
	 * All --" with value _ALL_.
	 */
	public void createSelect(String name, ArrayList list, String value) {
		if (list == null || list.size() == 0) {
			pr("&nbsp;");
			return;
		}
		if (list.size() == 1) {
			String opt = (String) list.get(0);
				pr("<b><i>"+ opt + "</i></b>");
			return;
		}

			 
		pr("<select name=" + name + ">");

		prln("<option value='" + ALL + "'>-- All --");
		String selected = "";
		String opt = null;
		Object obj = null;

		ListIterator i = list.listIterator();
		while (i.hasNext()) {
			obj = i.next();

			// Schema entries show their schema name, and any other entry is cast to String.
			if (obj instanceof Schema) {
				opt = ((Schema) obj).getSchema();

			} else {
				opt = (String) obj;
			}

			selected = "";
			if (value != null) {
				if (opt.equals(value))
					selected = "selected";
			}
			// The option has no value attribute, so by HTML rules its text is what the form
			// submits; it is preselected when it equals value.
			prln("<option " + selected + ">" + opt);
		}
		prln("</select>");
	}
	
	/**
	 * Sets the stop flag that the result loops check, cancels the running statement and stops the
	 * active formatter.
	 */
	public void stop() {
		setStop(true);

		try {
			// Copying the field to a local means that if the field is reset between the check and
			// the call, the call still has a connection to work on.
			NDB db = database;
			if (db!=null)
				db.cancel();
		} catch (SQLException e) {
			logger.info("Trouble Cancelling database connection: " + e.getMessage());
		}

		
		if (resultSetFormat!=null)
			resultSetFormat.stop();
		


	}
	

}
