/*
 * Holds one report's label, autorun and default-output strings together with its parameter and
 * data set lists. The list getters return the stored lists themselves, so callers that add to them
 * change this item directly, while the list setters replace the stored lists with the ones passed
 * in. print writes every field to standard output, then each list element through its toString.
 */
package com.obnotra.guru.entities.guru;

import java.util.ArrayList;

/**
 * <code>GuruItem</code> class is an in-memory representation of a logical
 * report, holding its parameters and data sets.
 * 
 */

public class GuruItem {

  // Logical Report (Model)

  private ArrayList<Parameter> parameterList;

  private ArrayList<DataSet> dataSetList;

  private String label;

  private String autorun;
  private String defaultOutput;

  /**
   * Both lists start empty rather than null, so print and callers can iterate them before any
   * setter runs.
   */
  public GuruItem() {
    parameterList = new ArrayList<Parameter>();
    dataSetList = new ArrayList<DataSet>();
  }

  public String getDefaultOutput() {
    return defaultOutput;
  }

  public void setDefaultOutput(String defaultOutput) {
    this.defaultOutput = defaultOutput;
  }

  public String getAutorun() {
    return autorun;
  }

  public void setAutorun(String autorun) {
    this.autorun = autorun;
  }

  public String getLabel() {
    return label;
  }

  public ArrayList<Parameter> getParameterList() {
    return parameterList;
  }

  public ArrayList<DataSet> getDataSetList() {
    return dataSetList;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Keeps the caller's list itself, so later changes through either reference are shared.
   */
  public void setParameterList(ArrayList<Parameter> parameterList) {
    this.parameterList = parameterList;
  }

  public void setDataSetList(ArrayList<DataSet> dataSets) {
    this.dataSetList = dataSets;
  }

  /**
   * With no parameters or data sets, only the two section headings print after the fields.
   */
  public void print() {
    System.out.println("Label: " + getLabel());
    System.out.println("Autorun:" + getAutorun());
    System.out.println("DefaultOutput:" + getDefaultOutput());
    System.out.println("Parameters: ");
    for (int i = 0; i < getParameterList().size(); i++) {
      Parameter p = getParameterList().get(i);
      System.out.println(p);
    }
    System.out.println("DataSets: ");
    for (int i = 0; i < getDataSetList().size(); i++) {
      DataSet d = getDataSetList().get(i);
      System.out.println(d);
    }
  }
}
