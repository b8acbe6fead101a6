/*
 * A JDBC Statement that sends its query text to the owning connection's request method and walks
 * the returned KarmaDBiDataResult one entry at a time. execute and executeQuery fetch the data and
 * set the position to zero; getMoreResults closes any open result set and advances the position;
 * openResult decides what the entry at the position is. getResultSet and getUpdateCount read the
 * state left by the last of these calls, so they are only meaningful after execute. Every other
 * Statement method throws SQLFeatureNotSupportedException.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiDataResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement whose query text is a path below the connection's address. Each result set of the
 * fetched document is one result: a result set when it has columns, otherwise its update count.
 */
public class KarmaDBiXmlStatement implements Statement {

  /**
   * The connection that runs each query and is returned by getConnection.
   */
  private KarmaDBiXmlConnection connection = null;

  /**
   * The whole fetched result, replaced on each execute and null before the first.
   */
  private KarmaDBiDataResult dataResult = null;

  /**
   * Position in dataResult of the current result.
   */
  private int current = 0;

  /**
   * The open result set for the entry at current, or null when that entry has no columns or lies
   * past the end.
   */
  private KarmaDBiXmlResultSet resultSet = null;

  /**
   * Set only by close and reported by isClosed.
   */
  private boolean closed = false;

  public KarmaDBiXmlStatement(KarmaDBiXmlConnection connection) {
    this.connection = connection;
  }

  /**
   * Opens the result at current and returns true when it is a result set.
   */
  private boolean openResult() {
    // Clearing first keeps a result set from an earlier entry from being reported when the new
    // entry is an update count or past the end.
    resultSet = null;
    // The bounds check runs first, so getResultSet is never asked for an index past the end. For
    // example, with entries [3 columns, 0 columns] and current 1, the column count is 0 and the
    // method returns false.
    if (current < dataResult.getResultSetCount() && dataResult.getResultSet(current).getColumnCount() > 0)
      resultSet = new KarmaDBiXmlResultSet(this, dataResult.getResultSet(current));
    return resultSet != null;
  }

  @Override
  public boolean execute(String query) throws SQLException {
    // Any SQLException from the connection propagates, and the previous data is then kept.
    dataResult = connection.request(query);
    // Each execute restarts at the first entry of the new data.
    current = 0;
    return openResult();
  }

  @Override
  public ResultSet executeQuery(String query) throws SQLException {
    // executeQuery returns null when the first entry has no columns, because resultSet stays null.
    execute(query);
    return resultSet;
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    return resultSet;
  }

  /**
   * -1 while the current result is a result set, and once the results are used up.
   */
  @Override
  public int getUpdateCount() throws SQLException {
    if (resultSet != null || current >= dataResult.getResultSetCount())
      return -1;
    return dataResult.getResultSet(current).getUpdateCount();
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    // The current result set is closed before moving on, so at most one is open at a time. Trace
    // with entries [3 columns, 0 columns with update count 5]: execute returns true,
    // getMoreResults returns false with getUpdateCount 5, and a second getMoreResults returns
    // false with getUpdateCount -1, which marks the end.
    if (resultSet != null)
      resultSet.close();
    current++;
    return openResult();
  }

  @Override
  public Connection getConnection() throws SQLException {
    return connection;
  }

  /**
   * The document is read whole in execute, so nothing is left running to stop.
   */
  @Override
  public void cancel() throws SQLException {
  }

  @Override
  public void close() throws SQLException {
    // Only the result set at the current position can still be open, since getMoreResults closes
    // each one it leaves.
    if (resultSet != null)
      resultSet.close();
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  /**
   * Batches, executeUpdate, the keyed execute variants, and the fetch, limit, timeout, warning and
   * wrapper methods all throw, so callers must use execute or executeQuery.
   */
  public void addBatch(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean execute(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int executeUpdate(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean getMoreResults(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isWrapperFor(Class<?> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCursorName(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setEscapeProcessing(boolean a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setFetchDirection(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setFetchSize(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setMaxFieldSize(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setMaxRows(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setPoolable(boolean a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setQueryTimeout(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T unwrap(Class<T> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }

}
