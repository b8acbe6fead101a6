/*
 * Stores one row's column values as strings by position: both Date overloads store epoch
 * milliseconds, while Time and Timestamp store their toString form.
 */
package com.obnotra.karmadbi.driver.entities;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

public class KarmaDBiDataRow {

  private ArrayList<String> columnData;

  public KarmaDBiDataRow() {
    super();

    columnData = new ArrayList<String>();
  }

  public void set(int col, Date d) {
    set(col, String.valueOf(d.getTime()));
  }

  public void set(int col, java.util.Date d) {
    set(col, String.valueOf(d.getTime()));
  }

  public void set(int col, Time t) {
    set(col, t.toString());
  }

  public void set(int col, Timestamp ts) {
    set(col, ts.toString());
  }

  /**
   * Inserts rather than replaces, so col must be at most the current size, and repeating an index
   * shifts values: set(0,"a") then set(0,"b") gives ["b","a"].
   */
  public void set(int col, String value) {
    columnData.add(col, value);
  }

  public String get(int col) {
    return columnData.get(col);
  }

}
