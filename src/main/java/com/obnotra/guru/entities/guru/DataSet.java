/*
 * Bundles one Query, View and Chart with a label, a layout class name and an integer sequence, all
 * held by plain getters and setters with no cross-checks.
 */
package com.obnotra.guru.entities.guru;

public class DataSet {
  private Query query;

  private View view;

  private Chart chart;

  private String label;
  /**
   * Stays 0 until setSequence is called.
   */
  private int sequence;
  private String layoutClass;

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public Chart getChart() {
    return chart;
  }

  public void setChart(Chart chart) {
    this.chart = chart;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
  /**
   * Shows the label in parentheses plus the query, view and layout class. Chart and sequence are
   * left out, and unset parts print as null.
   */
  public String toString()
  {
    return "DataSet (" + label + "): query=" + this.getQuery() + " view=" + this.getView() + " layoutClass=" + this.getLayoutClass();
  }

  public String getLayoutClass() {
    return layoutClass;
  }

  public void setLayoutClass(String layoutClass) {
    this.layoutClass = layoutClass;
  }

}
