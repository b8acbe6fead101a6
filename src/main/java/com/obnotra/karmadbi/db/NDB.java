/*
 * Runs plain SQL, prepared statements and stored-procedure calls against a JDBC database. It keeps
 * the last connection, statement and result set in fields so callers can walk further results and
 * then release everything with close(). runQuery picks the statement kind, and setParameters binds
 * typed, wildcard-adjusted values by position. getConnection builds the connection from
 * ConnectionInfo, optionally borrowing a saved user profile's credentials, decrypting them and
 * loading the driver class for the connection type. Each query starts a timer thread that is given
 * this object and the timeout. Most failures are stored in lastError rather than thrown, so
 * callers check getLastError() and getUpdateCount() after each call.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.PrepStateInfo;
import com.obnotra.karmadbi.UserProfileEditor;
import com.obnotra.karmadbi.db.entities.ProcedureColumn;
import com.obnotra.miniserver.util.Logger;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;

public class NDB {
    private static Logger logger = Logger.getLogger(NDB.class);

    /**
     * Opened on first use by the private runQuery and reused until close(); getConnection returns
     * it whenever it is set.
     */
    private Connection connection = null;
    /**
     * The statement most recently created by runQuery; getMoreResults, getResultSet and cancel all
     * act on it, so each new query replaces what they see.
     */
    private Statement statement = null;
    private ResultSet resultSet = null;

    private ConnectionInfo connectionInfo = null;
    /**
     * Seconds handed to each query's timer thread, 30 unless setTimeout changes it; cancel()
     * quotes it in its message.
     */
    private int timeout = 30;
    /**
     * Cleared at the start of each runQuery and set from caught exception messages or by cancel();
     * null means no error has been recorded since then.
     */
    private String lastError = null;
    /**
     * -1 means no update count is known, as after a query whose first result was a result set.
     */
    private int lastUpdateCount = -1;
    /**
     * Supplies the user whose saved profiles getConnection searches when the credential option is
     * "Profile".
     */
    KarmaDBi karmadbi = null;

    public NDB() {
        super();
    }

    public NDB(KarmaDBi k) {
        karmadbi = k;
    }

    public NDB(ConnectionInfo ci, KarmaDBi k) {
        karmadbi = k;
        setConnectionInfo(ci);
    }

    /**
     * Uses this object's own connection, opening it from its ConnectionInfo on first use.
     */
    public ResultSet runSql(String sql, ArrayList plist, ArrayList procCols) throws SQLException {
        return runQuery(sql, plist, procCols);
    }

    /**
     * The returned result set is also kept in the field so close() can release it.
     */
    private ResultSet runQuery(String sql, ArrayList plist, ArrayList procCols) throws SQLException {
        if(connection == null) {
            connection = getConnection(getConnectionInfo(), karmadbi);
        }
        resultSet = runQuery(connection, sql, plist, procCols);
        return resultSet;
    }

    /**
     * Non-null procCols takes the callable path; otherwise a null plist runs plain SQL and a
     * non-null plist prepares and binds it. Returns null when no result set was produced or when
     * an SQLException or ParseException was caught, in which case lastError holds the message. A
     * null conn is only logged and also yields null.
     */
    public ResultSet runQuery(Connection conn, String sqlIn, ArrayList plist, ArrayList procCols) {
        lastError = null;
        lastUpdateCount = -1;
        Thread timer = null;
        String sql = sqlIn;
        try {
            if(conn == null) logger.error("runQuery - conn is null");
            timer = new Thread(new SqlTimeout(this,timeout));
            // One step above the calling thread, capped at 10, the highest Java priority; from the
            // usual priority 5 the timer runs at 6.
            timer.setPriority(Math.min(Thread.currentThread().getPriority()+1,10));
            timer.start();

            // Cleared so a path that produces no rows returns null instead of an earlier call's
            // result set.
            resultSet = null;
            logger.debug("Creating statement?  statement=" + statement);
            if(conn != null) {
                if(procCols != null) {
                    // Wraps the text as a JDBC escape call, e.g. "call p(?, ?)" becomes "{call
                    // p(?, ?)}".
                    sql = "{"+sqlIn+"}";
                    logger.debug("PREPARING-CallableStatement: " + sql);
                    CallableStatement cstatement = conn.prepareCall(sql);
                    statement = cstatement;

                    String pValues = setParameters(cstatement,plist);
                    logger.debug("runQuery-Callable --  pValues: " + pValues);
                    // Field numbers are 1-based and follow procCols order, so procCols must list
                    // every parameter, IN ones included, in call order to line up with the
                    // positions plist binds.
                    int field = 1;
                    ArrayList cursorArray = new ArrayList();
                    int i = 1;
                    ProcedureColumn pc = null;
                    field=1;
                    for(ListIterator j=procCols.listIterator();j.hasNext();) {
                        pc=(ProcedureColumn) j.next();
                        logger.debug( field + " Column: " + getUsableName(pc,field));

                        // Register IN-OUT and OUT parameters; type OTHER (1111) is registered as a cursor
                        if(pc.getColumnType()==2||pc.getColumnType()==4) {
                            if(pc.getDataType() == 1111) {
                                cstatement.registerOutParameter(field,-10);
                                logger.debug("before-add i=" + field);
                                // Cursor positions are kept so their rows can be fetched after
                                // execution when the call returns no direct result set.
                                cursorArray.add(new Integer(field));
                            } 
                            else {
                                cstatement.registerOutParameter(field,pc.getDataType());
                            }
                        }
                        field++;
                    }
                    logger.debug("NBD-runQuery:: PARAMETERS: " + pValues + 
                                 "  EXECUTING-PREPED-C-SQL: " + sql);
                    if(cstatement != null) {
                        // execute() is true when the first result is a result set; otherwise only
                        // the first registered cursor position is read.
                        if(cstatement.execute()) {
                            if(cstatement != null) {
                                logger.debug("setting resultSet");
                            }
                            resultSet = cstatement.getResultSet(); 
                        }
                        else {
                            logger.debug("getting resultSet from cursorArray");
                            if(cursorArray.size() > 0) {
                                i = ((Integer)cursorArray.get(0)).intValue();
                                logger.debug("before-rs i=" + i);
                                // A cursor OUT parameter comes back from getObject as a ResultSet,
                                // hence the cast.
                                resultSet = (ResultSet) cstatement.getObject(i);
                            }
                        }
                    }
                }
                else {
                    logger.debug("before-test: plist=" + plist);

                    if(plist == null) {
                        statement = conn.createStatement();
                        logger.debug("EXECUTING-SQL: " + sql);
                        // execute(sql) is false for updates and DDL, which leaves resultSet null
                        // and the count to be read below.
                        if(statement != null && statement.execute(sql)) {
                            if(statement != null) {
                                resultSet = statement.getResultSet();
                            }
                        }
                    }
                    else { // Prepared Statement
                        // Stored in the field before execution so cancel() can reach the running
                        // statement.
                        PreparedStatement pstatement = conn.prepareStatement(sql);
                        statement = pstatement;

                        String pValues = setParameters(pstatement,plist);
                        logger.debug("NDB---PARAMETERS: " +
                                      pValues + " EXECUTING-PREPED-SQL: " + sql);

                        if(pstatement != null && pstatement.execute()) {
                            if(pstatement != null) {
                                resultSet = pstatement.getResultSet();
                            }
                        }
                    }
                }
            }
            logger.debug("statement is =" + statement);
            // Read after execution on every path that created a statement; it stays -1 when the
            // first result was a result set.
            if(statement != null) lastUpdateCount = statement.getUpdateCount();
        }
        catch (SQLException e){
            logger.error("SQL-1: "+sql+"\n"+e);
            lastError = e.getMessage();
        }
        catch (ParseException e) {
            logger.error("SQL-parse: " + sql + "\n" + e);
            lastError = e.getMessage();
        }
        finally {
            // The timer is interrupted on every exit, normal or exceptional, once the query has
            // returned.
            if(timer != null) timer.interrupt(); timer = null;
        }
        return resultSet;
    }

    /**
     * Falls back to the 1-based position as text when the column or its name is missing or blank,
     * e.g. a nameless third column gives "3".
     */
    public String getUsableName(ProcedureColumn pc,int fieldNo) {
        if(pc == null) return String.valueOf(fieldNo);
        if(pc.getColumnName() == null) return String.valueOf(fieldNo);
        if(pc.getColumnName().trim().length() == 0) return String.valueOf(fieldNo);
        return pc.getColumnName();
    }

    /**
     * Releases the result set, then the statement, then the connection, ignoring any close failure
     * and nulling each field so the next runQuery opens a fresh connection.
     */
    public void close() {
        if(resultSet != null) {
            try {
                resultSet.close();
            }
            catch(Exception e) { ; }
            resultSet = null;
        }
        if(statement != null) {
            try {
                statement.close();
            }
            catch(Exception e) { ; }
            statement = null;
        }
        if(connection != null) {
            try {
                connection.close();
            }
            catch(Exception e) { ; }
            connection = null;
        }
    }

    /**
     * Returns the cached connection if one exists, without looking at ci; otherwise it opens a new
     * one without storing it, so callers other than runQuery own and must close what they get.
     * Throws SQLException when the decrypted account or password is empty.
     */
    public Connection getConnection(ConnectionInfo ci, KarmaDBi karmadbi)
        throws SQLException {
        if(connection!=null) return connection;

        String o_account = "";
        String o_password = "";

        logger.debug("Connection: getConnection ci1=" + ci);
        // With the "Profile" option, the named profile's account and password are swapped into ci
        // just long enough to be decrypted below.
        if(ci.getCredOpt()!=null && ci.getCredOpt().equalsIgnoreCase("Profile")) {
            KarmaDBiFactory.getUserProfileList(this.karmadbi.getUser());
            UserProfileInfo upi = UserProfileEditor.findUserProfileByName(ci.getProfile(), this.karmadbi.getUser());
            logger.debug("Connection: getConnection upi=" + upi);

            o_account = ci.getAccount();
            o_password = ci.getPassword();
            ci.setPassword(upi.getPassword());
            ci.setAccount(upi.getAccount());
        }

        logger.debug("Connection: getConnection ci2=" + ci);
        // Both values pass through KarmaDBiTool.decrypt, whichever source supplied them.
        String acct = KarmaDBiTool.decrypt(ci.getAccount());
        String pwd = KarmaDBiTool.decrypt(ci.getPassword());

        logger.debug("Connection: getConnection acct=" + acct);

        // Put back the connection's own credentials after using the profile ones
        if(ci.getCredOpt()!=null && ci.getCredOpt().equalsIgnoreCase("Profile")) {
            ci.setPassword(o_password);
            ci.setAccount(o_account);
        }

        if(acct == null || acct.length() == 0 || pwd == null || pwd.length() == 0)
            throw new SQLException("Guru User Connection ("+ci.getTitle()+") missing private Account/Password, See Settings->Guru User Setup.");

        Properties props = new Properties();
        props.setProperty("user",acct);
        props.setProperty("password",pwd);
        String dateIn=(KarmaDBiFactory.getDriverInfo(ci.getType())).getDateIn();

        // DBDATE is set only when the driver info for this connection type defines a date input
        // format.
        if(dateIn!=null && dateIn.length()>0) props.setProperty("DBDATE",dateIn);
		try {
            // Loads and instantiates the driver class named for this type; a failure here is only
            // logged, and the connection attempt below still runs.
            Class.forName(KarmaDBiFactory.getDriverInfo(ci.getType()).getDriver()).newInstance();
		}
		catch(Exception e) { 
			logger.error(e);
		}

        StringBuffer URL = new StringBuffer(ci.getUrl());
        if(ci.getType() != null && ci.getType().equals("db2")) {
            if(!(URL.toString().endsWith(":") || URL.toString().endsWith(";"))) {
                URL.append(":");
            }
			URL.append("useJDBC4ColumnNameAndLabelSemantics=false;");
        }
        logger.debug("Connection: getConnection URL:"+URL);

        Iterator key = props.keySet().iterator();
        while(key.hasNext()) { 
            Object kv=key.next(); 
            // The password property is masked in the log; the user name is logged in clear.
            logger.debug("Connection: Prop: " + kv + " value:"+ ("password".equals(kv) ? "****" : props.getProperty(kv.toString())));
        }
        return DriverManager.getConnection(URL.toString(),props);
    }

    /**
     * Returns false when there is no further result or the call fails, with lastError set on
     * failure. The update count is read only when the next result is not a result set; it is -1
     * when no results remain.
     */
    public boolean getMoreResults() {
        lastUpdateCount=-1;
        boolean more=false;
        try {
            if(statement!=null)
                more = statement.getMoreResults();
        }
        catch(Exception e) {
            lastError = e.getMessage();
            logger.error(e);
            more=false;
        }

        try {
            if(more)
                ;
            else {
                if(statement!=null) lastUpdateCount = statement.getUpdateCount();
            }
        }
        catch(SQLException e) {
            lastError = e.getMessage();
            logger.error(e);
            lastUpdateCount=-1;
        }
        return more;
    }

    /**
     * Returns the current result of the last statement, or null when there is no statement or the
     * call fails, which also sets lastError.
     */
    public ResultSet getResultSet() {
        ResultSet rs=null;
        try {
            if(statement==null)
                ;
            else
                rs=statement.getResultSet();
        }
        catch(Exception e) {
            lastError = e.getMessage();
            logger.error(e);
            rs=null;
        }
        return rs;
    }

    /**
     * Binds plist entries to markers 1..n in list order and returns a debug text of "name=value="
     * pairs with wildcards applied; a null plist binds nothing and returns "". Type names match
     * case-insensitively, and a type matching no branch leaves its marker unbound.
     */
    public String setParameters(Statement s, ArrayList plist)
            throws SQLException, ParseException {
        String pReturn = "";
        if(plist == null) return pReturn;
        for(int i=0;i<plist.size();i++){
            PrepStateInfo psi = (PrepStateInfo) plist.get(i);
            logger.debug("setParameters() plist["+i+"] = psi =" + psi);
            int pi = i+1;
            String beginWildCard = "";
            String endWildCard   = "";
            // The match mode wraps the value for LIKE searches: "abc" becomes "%abc" for EndsWith,
            // "abc%" for BeginsWith and "%abc%" for Contains; other modes leave it unchanged.
            if(psi.getMatches().equalsIgnoreCase("EndsWith") ||
               psi.getMatches().equalsIgnoreCase("Contains")) beginWildCard = "%";
            if(psi.getMatches().equalsIgnoreCase("BeginsWith") ||
               psi.getMatches().equalsIgnoreCase("Contains")) endWildCard = "%";
            // A null value becomes empty before wrapping, so Contains with a null value binds
            // "%%".
            String value = beginWildCard + (psi.getValue()==null?"":psi.getValue()) + endWildCard;
            logger.debug("setParameters() value="+value+"=");
            pReturn = pReturn + psi.getName() + "=" + value + "=   ";
            if(psi.getType().equalsIgnoreCase("STRING") || 
               psi.getType().equalsIgnoreCase("String")) {
                if(s instanceof java.sql.CallableStatement) {
                    logger.debug("PREPARE(CallableStatement) - setString() - pi=" + pi + " value=" + value);
                   ((CallableStatement)s).setString(pi,value);
                }
                else {
                    logger.debug("PREPARE(PreparedStatement) - setString() - pi=" + pi + " value=" + value);
                    ((PreparedStatement)s).setString(pi,value);
                }

            }
            else if (psi.getType().equalsIgnoreCase("Date")){
                // Requires connectionInfo to be set, even when binding for a connection passed in
                // directly; the type's date pattern falls back to yyyy-MM-dd, and text not
                // matching it throws ParseException.
                String dateFormat=KarmaDBiFactory.getDriverInfo(getConnectionInfo().getType()).getDate();
                if(dateFormat==null) dateFormat="yyyy-MM-dd";
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                java.sql.Date x = new java.sql.Date(formatter.parse(value).getTime());
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setDate(pi,x);
                else
                    ((PreparedStatement)s).setDate(pi,x);
            } 
            else if (psi.getType().equalsIgnoreCase("Int")){
                int x = 0;
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text; that
                // exception is unchecked, so runQuery's catches do not handle it and it reaches
                // the caller, as with the other numeric types.
                x = Integer.parseInt(value);
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setInt(pi,x);
                else
                    ((PreparedStatement)s).setInt(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Double")) {
                double x = 0;
                x = Double.parseDouble(value);
                if(s instanceof java.sql.CallableStatement)
                    ((CallableStatement)s).setDouble(pi,x);
                else
                    ((PreparedStatement)s).setDouble(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Float")) {
                float x = 0;
                x = Float.parseFloat(value);
                if(s instanceof java.sql.CallableStatement)
                    ((CallableStatement)s).setFloat(pi,x);
                else
                    ((PreparedStatement)s).setFloat(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Long")){
                long x = 0;
                x = Long.parseLong(value);
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setLong(pi,x);
                else
                    ((PreparedStatement)s).setLong(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Short")){
                short x = 0;
                x = Short.parseShort(value);
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setShort(pi,x);
                else
                    ((PreparedStatement)s).setShort(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Boolean")){
                boolean x = false;
                String v = value;
                // Only TRUE, T, YES and Y in any letter case bind true; anything else, including
                // an empty value, binds false.
                if(v != null && (v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("T") ||
                                 v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("Y")))
                    x = true;
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setBoolean(pi,x);
                else
                    ((PreparedStatement)s).setBoolean(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Time")){
                // Time values always use HH:mm:ss, whatever the connection type.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                java.sql.Time x = new java.sql.Time(formatter.parse(value).getTime());
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setTime(pi,x);
                else
                    ((PreparedStatement)s).setTime(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("Timestamp")){
                String dateFormat=KarmaDBiFactory.getDriverInfo(getConnectionInfo().getType()).getDateTime();
                // SimpleDateFormat.parse reads from the start of the text, so with this date-only
                // fallback any trailing time part is ignored and the timestamp falls at midnight.
                if(dateFormat==null) dateFormat="yyyy-MM-dd";
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                java.sql.Timestamp x = new java.sql.Timestamp(formatter.parse(value).getTime());
                if(s instanceof java.sql.CallableStatement)
                    ((CallableStatement)s).setTimestamp(pi,x);
                else
                    ((PreparedStatement)s).setTimestamp(pi,x);
            }
            else if (psi.getType().equalsIgnoreCase("BigDecimal")){
                // BigDecimal(String) throws NumberFormatException on empty or malformed text.
                BigDecimal x = new BigDecimal(value);
                if(s instanceof java.sql.CallableStatement)
                   ((CallableStatement)s).setBigDecimal(pi,x);
                else
                    ((PreparedStatement)s).setBigDecimal(pi,x);
             }
        }
        return pReturn;
    }

    public int getUpdateCount() {
        return lastUpdateCount;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Attaches a connection to a new instance of the metadata class named by di, returning null if
     * that class cannot be created. On that failure the connection is closed only when it is not
     * the cached one.
     */
    public DBMetaDataBase getDBMetaData(ConnectionInfo ci,
                                        DriverInfo di)
        throws SQLException {
        Connection conn = getConnection(ci,karmadbi);
        DBMetaDataBase dmd = null;
        try {
            dmd = (DBMetaDataBase)(Class.forName(di.getMetaDataDriver()).newInstance());
            dmd.setConnection(conn);
        }
        catch (Exception e) { 
			logger.error(e);
			if(conn != connection) {
				try { conn.close(); } catch(Exception ce) { ; }
			}
		} 
        return dmd;
    }

    /**
     * Opens a connection with a separate NDB and closes it again; any failure to connect reaches
     * the caller as an SQLException carrying the original message.
     */
    public static void test(ConnectionInfo ci, KarmaDBi karmadbi)
            throws SQLException {
        NDB tndb = new NDB(karmadbi); 
        Connection c = null; 
        try {
            c = tndb.getConnection(ci,karmadbi);
        }
        catch (Exception e){
            logger.error(e);
            throw new SQLException(e.getMessage());
        }
        if(tndb.getLastError() != null) {
            throw new SQLException("Test Failed: " + tndb.getLastError());
        }
        try {
            c.close();
        }
        catch (Exception e) { ; }
        c = null;
        tndb = null;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        connectionInfo = info;
    }

    /**
     * Records a time-out message and cancels the statement the running query is using. If the
     * cancelled execution then raises SQLException, runQuery's catch replaces this message with
     * the driver's.
     */
    public void cancel()
            throws java.sql.SQLException {
        logger.debug("Cancelled.");
        // Set before cancelling so the reason is recorded even if statement.cancel() throws.
        lastError = "Statement Cancelled: Timed out after " + timeout + " seconds.";
        if(statement!=null) {
            statement.cancel();
        }
        else {
            logger.debug("Cancel: - Statement already closed.");
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int i) {
        timeout=i;
    }
}
