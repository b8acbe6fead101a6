/*
 * Exposes a KarmaDBiResultSet's column metadata through JDBC ResultSetMetaData, converting JDBC's
 * 1-based column numbers into the 0-based list index. Most per-column answers come straight from
 * KarmaDBiColumnMetaData. Catalog, schema and table names are fixed empty strings,
 * isDefinitelyWritable is always false, and no wrapping is offered. Column name and label return
 * the same stored label.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiColumnMetaData;
import com.obnotra.karmadbi.driver.entities.KarmaDBiResultSet;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class KarmaDBiXmlResultSetMetaData implements ResultSetMetaData {

  /**
   * Shared with the wrapped result set rather than copied, so metadata added there later shows up
   * here.
   */
  private KarmaDBiResultSet karmaDBiResultSet = null;

  public KarmaDBiXmlResultSetMetaData(KarmaDBiResultSet rs) {
    this.karmaDBiResultSet = rs;
  }

  public KarmaDBiResultSet getResultSet() {
    return karmaDBiResultSet;
  }

  /**
   * col is 1-based and reads list index col - 1, so an out-of-range col throws
   * IndexOutOfBoundsException rather than SQLException.
   */
  private KarmaDBiColumnMetaData getColumnMetaData(int col) {
    return getResultSet().getMetaData(col - 1);
  }

  @Override
  public String getCatalogName(int col) throws SQLException {
    // Fixed empty string; this also holds for getSchemaName and getTableName, which never consult
    // the column.
    return "";
  }

  @Override
  public String getColumnClassName(int col) throws SQLException {
    return getColumnMetaData(col).getClassName();
  }

  @Override
  public int getColumnCount() throws SQLException {
    return getResultSet().getColumnCount();
  }

  @Override
  public int getColumnDisplaySize(int col) throws SQLException {
    return getColumnMetaData(col).getDisplaySize();
  }

  @Override
  public String getColumnLabel(int col) throws SQLException {
    return getColumnMetaData(col).getLabel();
  }

  @Override
  public String getColumnName(int col) throws SQLException {
    // Same value as getColumnLabel, because only a label is stored per column.
    return getColumnMetaData(col).getLabel();
  }

  @Override
  public int getColumnType(int col) throws SQLException {
    return getColumnMetaData(col).getType();
  }

  @Override
  public String getColumnTypeName(int col) throws SQLException {
    return getColumnMetaData(col).getTypeName();
  }

  @Override
  public int getPrecision(int col) throws SQLException {
    return getColumnMetaData(col).getPrecision();
  }

  @Override
  public int getScale(int col) throws SQLException {
    return getColumnMetaData(col).getScale();
  }

  @Override
  public String getSchemaName(int col) throws SQLException {
    return "";
  }

  @Override
  public String getTableName(int col) throws SQLException {
    return "";
  }

  @Override
  public boolean isAutoIncrement(int col) throws SQLException {
    return getColumnMetaData(col).isAutoIncrement();
  }

  @Override
  public boolean isCaseSensitive(int col) throws SQLException {
    return getColumnMetaData(col).isCaseSensitive();
  }

  @Override
  public boolean isCurrency(int col) throws SQLException {
    return getColumnMetaData(col).isCurrency();
  }

  @Override
  public boolean isDefinitelyWritable(int col) throws SQLException {
    // Fixed false for every column, independent of isWritable.
    return false;
  }

  @Override
  public int isNullable(int col) throws SQLException {
    return getColumnMetaData(col).isNullable();
  }

  @Override
  public boolean isReadOnly(int col) throws SQLException {
    return getColumnMetaData(col).isReadOnly();
  }

  @Override
  public boolean isSearchable(int col) throws SQLException {
    return getColumnMetaData(col).isSearchable();
  }

  @Override
  public boolean isSigned(int col) throws SQLException {
    return getColumnMetaData(col).isSigned();
  }

  @Override
  public boolean isWritable(int col) throws SQLException {
    return getColumnMetaData(col).isWritable();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // With isWrapperFor always false, callers should not expect unwrap to yield anything.
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns null for any interface instead of throwing SQLException.
    return null;
  }

}
