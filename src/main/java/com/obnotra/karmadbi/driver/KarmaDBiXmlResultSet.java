/*
 * Adapts one KarmaDBiResultSet to JDBC for reading only. next asks the wrapped set whether a row
 * remains before moving it. Each getter that is implemented takes a column index and calls
 * getString, which records wasNull, then parses the text; a null field gives 0 from the numeric
 * primitive getters and null from the object ones. getStatement returns the statement given to the
 * constructor, and getMetaData wraps the same wrapped set. Every lookup by column label, scrolling
 * move, update and other getter throws SQLFeatureNotSupportedException.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only ResultSet over one result set of a document. Columns are 1-based. Fields are text,
 * and the number and date getters parse them in the form KarmaDBiDataRow.set writes: a DATE as
 * milliseconds since the epoch, a TIME or TIMESTAMP as its toString text.
 */
public class KarmaDBiXmlResultSet implements ResultSet {

  /**
   * The statement that produced this set, returned as is by getStatement; nothing in this class
   * calls back into it.
   */
  private KarmaDBiXmlStatement statement = null;

  /**
   * The wrapped rows and their cursor: next moves it and getString asks it for column values, so
   * its position is this set's position.
   */
  private KarmaDBiResultSet karmaDBiResultSet = null;

  /**
   * Outcome of the most recent getString, including those made inside the typed getters; false
   * before any read.
   */
  private boolean wasNull = false;

  /**
   * Set only by close and read only by isClosed; next and the getters do not check it.
   */
  private boolean closed = false;

  /**
   * Both references are kept as given, so anything else that moves the wrapped set's cursor moves
   * this set's cursor too.
   */
  public KarmaDBiXmlResultSet(KarmaDBiXmlStatement statement, KarmaDBiResultSet rs) {
    this.statement = statement;
    this.karmaDBiResultSet = rs;
  }

  @Override
  public boolean next() throws SQLException {
    // hasNext is asked first so the wrapped cursor is never moved past its last row; once it
    // answers false, this returns false and leaves the wrapped cursor where it was, so further
    // calls keep returning false.
    if (!karmaDBiResultSet.hasNext())
      return false;
    karmaDBiResultSet.next();
    return true;
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // Each call builds a new metadata object over the same wrapped set, so column details come
    // from the set itself and not from a copy taken here.
    return new KarmaDBiXmlResultSetMetaData(karmaDBiResultSet);
  }

  @Override
  public Statement getStatement() throws SQLException {
    return statement;
  }

  /**
   * An empty field reads as null.
   */
  @Override
  public String getString(int col) throws SQLException {
    // The index goes straight to the wrapped set with no range check here, so what happens for 0
    // or a column past the end depends on getColumnValue.
    String value = karmaDBiResultSet.getColumnValue(col);
    // wasNull is overwritten on every read, so it has to be asked right after the getter whose
    // value it describes.
    wasNull = value == null;
    return value;
  }

  @Override
  public boolean wasNull() throws SQLException {
    return wasNull;
  }

  @Override
  public short getShort(int col) throws SQLException {
    // A null field gives 0 with wasNull true. Short.parseShort takes only an optional sign and
    // digits within the short range: 40000 throws NumberFormatException, which passes out
    // unwrapped rather than as SQLException.
    String value = getString(col);
    return value == null ? 0 : Short.parseShort(value);
  }

  @Override
  public int getInt(int col) throws SQLException {
    String value = getString(col);
    // Integer.parseInt neither trims nor accepts a fraction: 42 gives 42, while 42.0 or 42 with
    // surrounding spaces throws NumberFormatException.
    return value == null ? 0 : Integer.parseInt(value);
  }

  @Override
  public long getLong(int col) throws SQLException {
    String value = getString(col);
    // Same rules over the long range; a DATE field holds epoch milliseconds, so getLong on it
    // returns that count.
    return value == null ? 0 : Long.parseLong(value);
  }

  @Override
  public float getFloat(int col) throws SQLException {
    String value = getString(col);
    // Float.parseFloat accepts decimals and exponents and ignores surrounding whitespace, unlike
    // the integer getters: 1e3 gives 1000.0.
    return value == null ? 0 : Float.parseFloat(value);
  }

  @Override
  public double getDouble(int col) throws SQLException {
    String value = getString(col);
    // Double.parseDouble parses 2.5 to 2.5 and also accepts the words NaN and Infinity.
    return value == null ? 0 : Double.parseDouble(value);
  }

  @Override
  public BigDecimal getBigDecimal(int col) throws SQLException {
    String value = getString(col);
    // A null field gives null rather than zero. The BigDecimal keeps the scale of the text: 1.50
    // gives scale 2, so equals finds it different from 1.5 while compareTo finds them equal.
    return value == null ? null : new BigDecimal(value);
  }

  @Override
  public Date getDate(int col) throws SQLException {
    String value = getString(col);
    // The field must hold epoch milliseconds: 0 gives the epoch instant and 86400000 the instant
    // one day later, while a date written as text throws NumberFormatException.
    return value == null ? null : new Date(Long.parseLong(value));
  }

  @Override
  public Time getTime(int col) throws SQLException {
    String value = getString(col);
    // Time.valueOf takes hh:mm:ss only, which is what Time.toString writes, so 13:05:00
    // round-trips; any other form, such as one with milliseconds, throws IllegalArgumentException.
    return value == null ? null : Time.valueOf(value);
  }

  @Override
  public Timestamp getTimestamp(int col) throws SQLException {
    String value = getString(col);
    // Timestamp.valueOf takes the date, time and optional fraction that Timestamp.toString writes,
    // so nanoseconds survive the round trip; other text throws IllegalArgumentException.
    return value == null ? null : Timestamp.valueOf(value);
  }

  @Override
  public void close() throws SQLException {
    // Only the flag changes: the wrapped set and statement are kept, and reads after close still
    // return values.
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  /**
   * The scrolling moves throw: absolute, afterLast, beforeFirst, first, last, previous and
   * relative all fail, leaving next as the only way to move.
   */
  public boolean absolute(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * clearWarnings throws, and so does getWarnings, instead of treating the warning chain as empty.
   */
  public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * findColumn throws, as does every getter or updater that takes a column label; columns can only
   * be addressed by their 1-based index.
   */
  public int findColumn(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Array getArray(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getArray, the stream getters, getBlob and getClob throw; binary and large-object fields can
   * only be read as text through getString.
   */
  public Array getArray(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getAsciiStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getAsciiStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public BigDecimal getBigDecimal(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The scaled getBigDecimal form throws; only the unscaled index form above works, and its scale
   * comes from the text.
   */
  public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getBinaryStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getBinaryStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Blob getBlob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Blob getBlob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean getBoolean(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getBoolean throws in both forms, so a boolean field has to be read with getString and
   * interpreted by the caller.
   */
  public boolean getBoolean(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public byte getByte(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getByte and getBytes throw; getShort or getInt read small integers.
   */
  public byte getByte(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public byte[] getBytes(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public byte[] getBytes(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Clob getClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Clob getClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getConcurrency, getType, getFetchDirection and getFetchSize throw rather than reporting the
   * read-only, forward-only mode, so callers cannot query the set for it.
   */
  public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Date getDate(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Date getDate(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * Every Calendar form of getDate, getTime and getTimestamp throws; the index forms above read
   * TIME and TIMESTAMP text in the JVM's default time zone.
   */
  public Date getDate(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public double getDouble(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public float getFloat(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getInt(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public long getLong(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getNCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getNCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob getNClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob getNClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getNString(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getNString(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T getObject(String a, Class<T> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T getObject(int a, Class<T> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Object getObject(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getObject throws in every form, so generic code that reads each column as an Object has to
   * call getString instead.
   */
  public Object getObject(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Ref getRef(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Ref getRef(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getRow throws; a caller that needs a row number has to count its own successful next calls.
   */
  public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public RowId getRowId(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public RowId getRowId(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML getSQLXML(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML getSQLXML(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public short getShort(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getString(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Time getTime(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Time getTime(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Time getTime(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Timestamp getTimestamp(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public int getType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public URL getURL(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public URL getURL(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getUnicodeStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getUnicodeStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * isBeforeFirst, isAfterLast, isFirst and isLast throw; the end is found only by next returning
   * false.
   */
  public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * isWrapperFor throws rather than answering false, and unwrap does the same.
   */
  public boolean isWrapperFor(Class<?> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean relative(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * rowDeleted, rowInserted and rowUpdated throw along with the rest of the update support.
   */
  public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setFetchDirection(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setFetchSize(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T unwrap(Class<T> a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * From here to the end every update method throws, for index and label alike; with insertRow,
   * updateRow, deleteRow, moveToInsertRow and cancelRowUpdates failing too, the set is read-only
   * and has no insert row.
   */
  public void updateArray(String a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateArray(int a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(int a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBoolean(String a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBoolean(int a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateByte(String a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateByte(int a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBytes(String a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBytes(int a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateDate(String a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateDate(int a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateDouble(String a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateDouble(int a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateFloat(String a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateFloat(int a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateInt(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateInt(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateLong(String a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateLong(int a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * updateNull throws like the others, so no field can be set back to null.
   */
  public void updateNull(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNull(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateObject(String a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateObject(String a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateObject(int a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateObject(int a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRef(String a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRef(int a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * updateRow throws, so no change reaches the wrapped set or the server that served the document.
   */
  public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRowId(String a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRowId(int a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateSQLXML(String a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateSQLXML(int a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateShort(String a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateShort(int a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * updateString throws too, even though text is the form in which every field is held.
   */
  public void updateString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateTime(String a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateTime(int a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateTimestamp(String a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateTimestamp(int a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }

}
