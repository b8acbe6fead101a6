package com.obnotra.guru.db;

import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.View;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Information about the type and properties of columns in a
 * <code>GuruResultSet</code> object.
 * 
 * Wraps a <code>ResultSetMetaData</code> and maps its columns through the
 * fields of a GURU view when one is given.
 * 
 */

public class GuruResultSetMetaData implements ResultSetMetaData {

  private ResultSetMetaData rsmd = null;

  private View view = null;

  /**
   * True only when a non-empty view was given; view-aware methods then read column as a 1-based
   * position in the sorted field list.
   */
  private boolean useGuru = false;

  /**
   * The view's fields sorted by sequence; null when no view is used.
   */
  private ArrayList fl = null;

  /**
   * Constructs a default <code>GuruResultSetMetaData</code>.
   */
  public GuruResultSetMetaData() {

  }

  /**
   * Constructs a <code>GuruResultSetMetaData</code>.
   * 
   * @param metaData
   *            The ResultSetMetaData that this class will modify.
   * @param theView
   *            The View whose fields are mapped onto the result set columns.
   */
  public GuruResultSetMetaData(ResultSetMetaData metaData, View theView) {
    rsmd = metaData;
    view = theView;

    if ((view != null) && (view.size() > 0)) {
      useGuru = true;
      fl = view.getList();

      // Ascending sequence, so display column n is the field at index n-1.
      Collections.sort(fl, new Field());
    }

  }

  /**
   * Gets the number of columns in the corresponding conventional database
   * query.
   * 
   * @return The total number of columns in the database.
   * @exception SQLException
   *                thrown if method is not supported.
   */
  public int getDbColumnCount() throws SQLException {
    // Ignores the view and always reports the underlying column count.
    return rsmd.getColumnCount();
  }

  /**
   * Gets the designated column's database type name.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return type name used by the database. If the column type is a user- -
   *         defined type, then a fully-qualified type name is returned.
   * @exception SQLException
   *                thrown if method is not supported.
   */
  public String getDbColumnTypeName(int column) throws SQLException {
    // No mapping here; column is already a database column number.
    int col = column;

    return rsmd.getColumnTypeName(col);
  }

  /**
   * Retrieves the designated column's SQL type.
   * 
   * @param column
   *            The first column is 1, the second is 2, ...
   * @return SQL type from java.sql.Types.
   * @exception SQLException
   *                thrown if method is not supported.
   */
  public int getDbColumnType(int column) throws SQLException {
    int col = column;

    return rsmd.getColumnType(col);
  }

  /**
   * Returns the number of columns in this <code>GuruResultSet</code> object if
   * there is a GURU view, otherwise in the database.
   * 
   * @exception SQLException
   *                thrown if method is not supported.
   * @return column count from the view if it exists, otherwise from the
   *         database.
   */
  public int getColumnCount() throws SQLException {
    // Example: a view with 3 fields over a 10-column query reports 3.
    if (useGuru && ((fl != null) && (fl.size() > 0))) {
      return fl.size();
    } else {
      return rsmd.getColumnCount();
    }
  }

  /**
   * Get the designated column's name.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return column name.
   * @exception SQLException
   *                thrown if method is not supported.
   */

  public String getColumnName(int column) throws SQLException {

    int col = column;

    if (useGuru) {
      // Fields with a non-empty heading return it without consulting the wrapped metadata.
      Field f = (Field) (fl.get(column - 1));

      if (!f.getHeading().equals("")) {
        return f.getHeading();
      } else {

        // Without a dsCol, the display position is used as the database column. dsCol must hold a
        // decimal integer, or parseInt throws NumberFormatException. Example: field 2 with dsCol
        // "5" reads the name of database column 5.
        if (f.getDsCol() != null) {
          col = Integer.parseInt(f.getDsCol());
        }
      }
    }

    return rsmd.getColumnName(col);

  }

  /**
   * Get the designated column's type.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return datasource column type name.
   * @exception SQLException
   *                thrown if method is not supported.
   */

  public String getColumnTypeName(int column) throws SQLException {

    int col = column;

    if (useGuru) {
      // Unlike the other mappers, this takes a database column: getField matches it against the
      // dsCol values before falling back to position.
      Field f = getField(column);

      if (f.getDsCol() != null) {
        col = Integer.parseInt(f.getDsCol());
      }
    }

    return rsmd.getColumnTypeName(col);

  }

  
  public int getColumnDisplaySize(int column) throws SQLException {

    int col = column;

    if (useGuru) {
      Field f = (Field) (fl.get(column - 1));

      // Determine its position in the resultSet.
      if (f.getDsCol() != null) {
        col = Integer.parseInt(f.getDsCol());
      }
    }

    return rsmd.getColumnDisplaySize(col);

  }

  /**
   * Get the designated column's SQL type.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return decodes to a java.sql.Types value.
   * @exception SQLException
   *                thrown if method is not supported.
   */

  public int getColumnType(int column) throws SQLException {
    int col = column;

    if (useGuru) {
      Field f = (Field) (fl.get(column - 1));

      // Determine its position in the resultSet.
      if (f.getDsCol() != null) {
        col = Integer.parseInt(f.getDsCol());
      }
    }
    return rsmd.getColumnType(col);

  }

  /**
   * Get the designated column's number of decimal digits.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return precision of the column.
   * @exception SQLException
   *                thrown if method is not supported.
   */

  public int getPrecision(int column) throws SQLException {

    int col = column;

    if (useGuru) {
      Field f = (Field) (fl.get(column - 1));

      if (f.getDsCol() != null) {
        col = Integer.parseInt(f.getDsCol());
      }
    }

    return rsmd.getPrecision(col);

  }

  /**
   * Get the designated column's number of digits to the right of the decimal.
   * 
   * @param column
   *            the first column is 1, the second is 2, ...
   * @return number of digits to the right of the decimal point.
   * @exception SQLException
   *                thrown if method is not supported.
   */

  public int getScale(int column) throws SQLException {
    // The remaining methods hand column to the wrapped metadata as is, so callers pass database
    // column numbers.
    return rsmd.getScale(column);

  }

  public int isNullable(int column) throws SQLException {
    return rsmd.isNullable(column);

  }

  public String getColumnClassName(int column) throws SQLException {
    return rsmd.getColumnClassName(column);

  }

  public String getColumnLabel(int column) throws SQLException {
    return rsmd.getColumnLabel(column);

  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return rsmd.isAutoIncrement(column);

  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return rsmd.isCaseSensitive(column);

  }

  public boolean isCurrency(int column) throws SQLException {
    return rsmd.isCurrency(column);

  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return rsmd.isDefinitelyWritable(column);

  }

  public boolean isReadOnly(int column) throws SQLException {
    return rsmd.isReadOnly(column);

  }

  public boolean isSearchable(int column) throws SQLException {
    return rsmd.isSearchable(column);

  }

  public boolean isSigned(int column) throws SQLException {
    return rsmd.isSigned(column);

  }

  public boolean isWritable(int column) throws SQLException {
    return rsmd.isWritable(column);

  }

  public String getSchemaName(int column) throws SQLException {
    return rsmd.getSchemaName(column);

  }

  public String getTableName(int column) throws SQLException {
    return rsmd.getTableName(column);

  }

  // JDBC 4 METHODS
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Reports no wrapped interface; unwrap always returns null.
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }

  public String getCatalogName(int column) throws SQLException {
    return rsmd.getCatalogName(column);

  }

  //
  // USER DEFINED FUNCTIONS
  //
  public int getDbCol(int column) throws SQLException {
    // Translates a 1-based display column to its database column; without a view the argument
    // comes back unchanged.
    int col = column;

    if (useGuru) {
      Field f = (Field) (fl.get(column - 1));

      // Determine its position in the resultSet.
      if (f.getDsCol() != null) {
        col = Integer.parseInt(f.getDsCol());
      }
    }

    return col;
  }

  // getField() goes thru the list of fields and returns
  // the field that matches the dbColumn passed in.

  public Field getField(int dbColumn) {
    Field fieldReturn = null;

    // Returns the first field whose dsCol equals dbColumn; fields without a dsCol are skipped, and
    // every other dsCol checked before a match must parse as an integer.
    for (int index = 0; index < fl.size(); index++) {
      Field field = (Field) (fl.get(index));
      if (field.getDsCol() == null) {
        continue;
      }
      int dscol = Integer.parseInt(field.getDsCol());
      if (dscol == dbColumn) {
        fieldReturn = field;
        break;
      }
    }

    // No match: dbColumn is taken as a 1-based position in the sorted list, which throws
    // IndexOutOfBoundsException when out of range.
    if (fieldReturn == null) {
      fieldReturn = (Field) (fl.get(dbColumn - 1));
    }

    return fieldReturn;
  }

} // GuruResultSetMetaData

// end of file
