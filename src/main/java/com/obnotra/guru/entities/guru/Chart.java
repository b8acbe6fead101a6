/*
 * Stores chart settings (type, position, title, axis names, x values, values, legend, labels and
 * precision) as plain text fields with matching getters and setters, with no checks or conversion
 * between them. Every field is null until set.
 */
package com.obnotra.guru.entities.guru;

/**
 * A <code>Chart</code> object represents a view of data in a graphical form
 * such as a bar or line graph. This class contains the settings used to
 * create a chart.
 * 
 * 
 */
public class Chart {
  private String type;
  private String position;
  private String title;
  private String xaxis;
  private String yaxis;
  private String xvalues;
  private String values;
  private String legend;
  private String labels;
  private String precision;
  
  
  /**
   * Quotes every setting in a fixed order, so an unset one appears as 'null'. For example, a chart
   * with only type bar set prints type='bar' position='null' and so on up to precision='null'.
   */
  public String toString()
  {
    return "Chart: type='" + this.type + "' position='" + this.position + "' title='" + this.title + "' xaxis='" + this.xaxis 
    + "' yaxis='" + this.yaxis + "' xvalues='" + this.xvalues + "' values='" + this.values + "' legend='" + this.legend + "' labels='" + this.labels 
    + "' precision='" + this.precision + "'";
  }

  public String getLabels() {
    return labels;
  }

  public String getLegend() {
    return legend;
  }

  public String getPrecision() {
    return precision;
  }

  public String getPosition() {
    return position;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public String getValues() {
    return values;
  }

  public String getXaxis() {
    return xaxis;
  }

  public String getXvalues() {
    return xvalues;
  }

  public String getYaxis() {
    return yaxis;
  }

  /**
   * Setters store the given reference as is, null included, replacing any earlier value.
   */
  public void setLabels(String labels) {
    this.labels = labels;
  }

  public void setLegend(String legend) {
    this.legend = legend;
  }

  

  public void setPosition(String position) {
    this.position = position;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setValues(String values) {
    this.values = values;
  }

  public void setXaxis(String xaxis) {
    this.xaxis = xaxis;
  }

  public void setXvalues(String xvalues) {
    this.xvalues = xvalues;
  }

  public void setYaxis(String yaxis) {
    this.yaxis = yaxis;
  }

  public void setPrecision(String precision) {
    this.precision = precision;
  }
  
  
}
