/*
 * Collects the result sets of one response in insertion order, together with a status and a
 * current-index field. The current index is only stored and returned, and nothing checks it
 * against the list size.
 */
package com.obnotra.karmadbi.driver.entities;

import java.util.ArrayList;

public class KarmaDBiDataResult {
  /**
   * Null until setStatus is called; read sets it only when a status element is present.
   */
  private KarmaDBiDataStatus status;
  private ArrayList<KarmaDBiResultSet> resultSets;
  private int currentResultSet = 0;

  public KarmaDBiDataResult() {
    super();
    resultSets = new ArrayList<KarmaDBiResultSet>();
  }

  public void add(KarmaDBiResultSet irs) {
    resultSets.add(irs);
  }

  public KarmaDBiDataStatus getStatus() {
    return status;
  }

  public void setStatus(KarmaDBiDataStatus status) {
    this.status = status;
  }

  public int getCurrentResultSet() {
    return currentResultSet;
  }

  public void setCurrentResultSet(int currentResultSet) {
    this.currentResultSet = currentResultSet;
  }

  public int getResultSetCount() {
    return resultSets.size();
  }

  /**
   * i must lie in 0..getResultSetCount()-1, or ArrayList throws IndexOutOfBoundsException.
   */
  public KarmaDBiResultSet getResultSet(int i) {
    return resultSets.get(i);
  }
}
