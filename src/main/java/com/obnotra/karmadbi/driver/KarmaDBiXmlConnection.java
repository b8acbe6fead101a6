/*
 * Keeps the base address built by the driver and turns each query into an HTTP fetch.
 * createStatement hands out a KarmaDBiXmlStatement bound to this connection. request appends a
 * query string to the base address, opens the stream and has KarmaDBiXmlIo.read build a
 * KarmaDBiDataResult from it. The only state is the address and a closed flag, so no transaction,
 * session or open stream is held between calls. createStatement(), close and isClosed do real
 * work; every other Connection method declared here throws, SQLClientInfoException for the two
 * setClientInfo forms and SQLFeatureNotSupportedException for the rest.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiDataResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Connection to a server of result documents. Its address is the http form of the driver URL, and
 * each query is a path below it.
 */
public class KarmaDBiXmlConnection implements Connection {

  /**
   * Every query is appended to this by plain concatenation, with no separator added: a base ending
   * in / plus a query a.xml gives the base followed directly by a.xml, and a query that starts
   * with / gives a doubled slash.
   */
  private String url = null;

  /**
   * Set only by close; isClosed reports it, while createStatement and request do not look at it.
   */
  private boolean closed = false;

  /**
   * The address is stored as given and is not checked until request opens it.
   */
  public KarmaDBiXmlConnection(String url) {
    this.url = url;
  }

  /**
   * Nothing is left to request here: each statement fetches its own query when it runs.
   */
  public static void requestQuery() {
  }

  /**
   * Fetches the document at the path query below the connection's address and reads it. A path
   * the server does not have, or a reply that is not a result document, gives an SQLException.
   */
  KarmaDBiDataResult request(String query) throws SQLException {
    // The try-with-resources closes the stream once read returns or throws. A malformed address
    // surfaces as MalformedURLException, and an HTTP error reply makes openStream throw; both are
    // IOExceptions, so both reach the catch below.
    try (InputStream is = new URL(url + query).openStream()) {
      return KarmaDBiXmlIo.read(is);
    } catch (IOException | ParserConfigurationException | SAXException e) {
      // All three failure kinds become one SQLException whose message is the original exception's
      // toString, class name included, with that exception kept as the cause for callers that
      // inspect getCause.
      throw new SQLException(e.toString(), e);
    }
  }

  /**
   * Each call returns a new statement bound to this connection; nothing is pooled or counted here.
   */
  @Override
  public Statement createStatement() throws SQLException {
    return new KarmaDBiXmlStatement(this);
  }

  /**
   * No stream stays open between requests, so closing only records the flag.
   */
  @Override
  public void close() throws SQLException {
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  /**
   * From here on, each method throws instead of doing its work; SQLFeatureNotSupportedException is
   * a subclass of SQLException, so a caller that catches SQLException also catches these.
   */
  public void abort(Executor a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * commit and rollback throw rather than doing nothing, so code that ends each unit of work with
   * commit fails even though no transaction is held.
   */
  public void commit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Array createArrayOf(String a, Object[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * Only the no-argument createStatement works; asking for a result set type or concurrency
   * throws, even for the forward-only, read-only values.
   */
  public Statement createStatement(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Statement createStatement(int a, int b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Struct createStruct(String a, Object[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getAutoCommit throws as well, so code that checks the commit mode right after connecting stops
   * there.
   */
  public boolean getAutoCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getCatalog() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getClientInfo(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getMetaData throws, so this connection gives no DatabaseMetaData for catalogs, tables or
   * driver details.
   */
  public DatabaseMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * isValid throws instead of returning true or false, so a pool that validates connections with
   * it gets an exception.
   */
  public boolean isValid(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * isWrapperFor throws rather than answering false, and unwrap at the end does the same.
   */
  public boolean isWrapperFor(Class<?> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String nativeSQL(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String a, int b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * Every prepareStatement and prepareCall form throws, so queries with parameter markers cannot
   * run; only plain Statement objects are available.
   */
  public PreparedStatement prepareStatement(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void releaseSavepoint(Savepoint a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void rollback(Savepoint a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setAutoCommit(boolean a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCatalog(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The two setClientInfo forms throw SQLClientInfoException, the narrower type the interface
   * declares for them, built with no message and no map of failed properties.
   */
  public void setClientInfo(Properties a) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(String a, String b) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setHoldability(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNetworkTimeout(Executor a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setReadOnly(boolean a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Savepoint setSavepoint(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setSchema(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setTransactionIsolation(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setTypeMap(Map<String, Class<?>> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T unwrap(Class<T> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }

}
