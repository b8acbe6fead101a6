/*
 * Holds a query result in memory as column metadata plus data rows, with a cursor index that
 * starts before the first row. Callers loop with hasNext and next, then read fields of the current
 * row through getColumnValue or getDataRow. The first, last and setCurrentDataRow methods move the
 * same cursor directly.
 */
package com.obnotra.karmadbi.driver.entities;

import java.sql.SQLException;
import java.util.ArrayList;

public class KarmaDBiResultSet {

  private ArrayList<KarmaDBiColumnMetaData> metaData;

  private ArrayList<KarmaDBiDataRow> data;

  /**
   * Starting at -1 lets the first next() call land on row 0.
   */
  private int currentDataRow = -1;

  private int updateCount = 0;

  private int id = 0;

  public KarmaDBiResultSet() {
    super();

    metaData = new ArrayList<KarmaDBiColumnMetaData>();

    data = new ArrayList<KarmaDBiDataRow>();
  }

  public void addMetaData(int col, KarmaDBiColumnMetaData icmd) {
    // Inserting at col shifts any later entries right, so col must lie between 0 and the current
    // size.
    metaData.add(col, icmd);
  }

  public KarmaDBiColumnMetaData getMetaData(int i) {
    return metaData.get(i);
  }

  public void addDataRow(KarmaDBiDataRow idr) {
    data.add(idr);
  }

  public String getColumnValue(int col) {

    // The column number is 1-based, so column 1 reads index 0; with no current row this gets null
    // and throws.
    return getDataRow().get(col - 1);

  }

  public boolean hasNext() {
    if (currentDataRow < data.size() - 1)
      return true;
    else
      return false;
  }

  public KarmaDBiDataRow next() {

    // The pre-increment moves the cursor before reading, so a call past the end throws but leaves
    // the cursor advanced.
    KarmaDBiDataRow idr = data.get(++currentDataRow);

    return idr;
  }

  public KarmaDBiDataRow getDataRow(int i) {
    return data.get(i);
  }

  public KarmaDBiDataRow getDataRow() {
    KarmaDBiDataRow idr = null;

    try {
      // Before the first next() the index is -1, so this logs and returns null.
      idr = data.get(getCurrentDataRow());
    } catch (Exception e) {
      System.err.println("ERROR: on current Data Row: " + getCurrentDataRow());
      e.printStackTrace();
    }

    return idr;
  }

  public int getColumnCount() {
    return metaData.size();
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public void setUpdateCount(int updateCount) {
    this.updateCount = updateCount;
  }

  /**
   * @param colName
   * @return -1 if not found, or the index of the column
   * @throws SQLException
   */
  public int findColumn(String colName) throws SQLException {
    for (int i = 0; i < metaData.size(); i++) {
      KarmaDBiColumnMetaData icmd = metaData.get(i);
      if (icmd.getLabel().equalsIgnoreCase(colName))
        return icmd.getId();
    }
    return -1;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCurrentDataRow() {
    return currentDataRow;
  }

  public void setCurrentDataRow(int currentDataRow) {
    this.currentDataRow = currentDataRow;
  }

  /**
   * Puts the cursor on the final row; isLast tests for that same position.
   */
  public void last() {
    setCurrentDataRow(data.size() - 1);

  }

  public boolean isLast() {
    // With no rows, a cursor of -1 counts as last.
    if (getCurrentDataRow() == data.size() - 1)
      return true;
    else
      return false;
  }

  public void first() {
    setCurrentDataRow(0);

  }

  public boolean isFirst() {
    if (getCurrentDataRow() == 0)
      return true;
    else
      return false;
  }

  public int getNumberOfDataRows() {
    return data.size();
  }

}
