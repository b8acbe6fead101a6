/*
 * Describes one column of a view: which data-source column it reads, its heading, format, width
 * and alignment, its sort settings and a group of gr-prefixed report settings, all as text except
 * sequence and alignment. Alignment is stored as a short code, with static helpers converting
 * between the codes and the strings left, center and right. The class is also its own Comparator
 * ordering fields by sequence, and GuruResultSetMetaData sorts a view's field list with a new
 * Field() for that purpose.
 */
package com.obnotra.guru.entities.guru;

import java.util.Comparator;

/**
 * 
 * This class represents one field of a view. Fields are ordered by their
 * sequence.
 * 
 */
public class Field implements Comparator {
  private String grItem;
  private String width;

  private String grAutorun;
  private String grTitle;
  private String grParams;
  private String grCellConditions;

  private int sequence;
  /**
   * Text form of a 1-based result-set column. GuruResultSetMetaData parses it with
   * Integer.parseInt to map a view column to a database column, so a non-numeric value makes that
   * parse throw NumberFormatException.
   */
  private String dsCol;
  private String orderby;
  private String orderbytitle;

  private String heading;
  private String format;

  // Alignment should be one of LEFT, CENTER or RIGHT
  private short alignment;

  private String grGroups;
  private String grDefaultOutput;

  public String getGrDefaultOutput() {
    return grDefaultOutput;
  }

  public void setGrDefaultOutput(String grDefaultOutput) {
    this.grDefaultOutput = grDefaultOutput;
  }

  public String getGrGroups() {
    return grGroups;
  }

  public void setGrGroups(String grGroups) {
    this.grGroups = grGroups;
  }

  /**
   * Zero, the default of an unset short, so a Field whose alignment was never set reads as not
   * set.
   */
  public static final short ALIGN_NOTSET = 0;

  public static final short ALIGN_LEFT = 1;
  public static final short ALIGN_CENTER = 2;
  public static final short ALIGN_RIGHT = 3;

  public static final String ALIGN_LEFT_STR = "left";
  public static final String ALIGN_CENTER_STR = "center";
  public static final String ALIGN_RIGHT_STR = "right";

  public String getDsCol() {
    return dsCol;
  }

  public String getFormat() {
    return format;
  }

  public String getGRTitle() {
    return grTitle;
  }

  public String getHeading() {
    return heading;
  }

  public int getSequence() {
    return sequence;
  }

  public String getGRAutorun() {
    return grAutorun;
  }

  public void setGRAutorun(String string) {
    grAutorun = string;
  }

  public void setDsCol(String dsCol) {
    this.dsCol = dsCol;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setGRTitle(String grTitle) {
    this.grTitle = grTitle;
  }

  public void setHeading(String heading) {
    this.heading = heading;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public short getAlignment() {
    return alignment;
  }

  public void setAlignment(short alignment) {
    this.alignment = alignment;
  }

  /**
   * Matches only the exact lowercase strings: null, "Left" or "middle" all give ALIGN_NOTSET,
   * while "right" gives ALIGN_RIGHT (3).
   */
  public static short getAlignmentType(String alignment) {
    if (alignment == null) {
      return ALIGN_NOTSET;
    }

    if (alignment.equals(ALIGN_LEFT_STR)) {
      return ALIGN_LEFT;
    }

    if (alignment.equals(ALIGN_CENTER_STR)) {
      return ALIGN_CENTER;
    }

    if (alignment.equals(ALIGN_RIGHT_STR)) {
      return ALIGN_RIGHT;
    }

    return ALIGN_NOTSET;
  }

  /**
   * Unknown codes and ALIGN_NOTSET fall to the default and come back as left, so the two helpers
   * do not round-trip: getAlignmentType(null) is 0, which maps back to "left".
   */
  public static String getAlignmentString(short alignment) {
    switch (alignment) {
    case ALIGN_LEFT:
      return ALIGN_LEFT_STR;

    case ALIGN_CENTER:
      return ALIGN_CENTER_STR;

    case ALIGN_RIGHT:
      return ALIGN_RIGHT_STR;

    default:
      return ALIGN_LEFT_STR;
    }
  }

  public String getAlignmentString() { // non-static getter
    return getAlignmentString(this.getAlignment());
  }

  /**
   * @return Returns the orderby.
   */
  public String getOrderBy() {
    return orderby;
  }

  /**
   * @param orderby
   *          The orderby to set.
   */
  public void setOrderBy(String orderby) {
    this.orderby = orderby;
  }

  /**
   * @return Returns the orderbytitle.
   */
  public String getOrderByTitle() {
    return orderbytitle;
  }

  /**
   * @param orderbytitle
   *          The orderbytitle to set.
   */
  public void setOrderByTitle(String orderbytitle) {
    this.orderbytitle = orderbytitle;
  }

  /**
   * @return Returns the grItem.
   */
  public String getGRItem() {
    return grItem;
  }

  /**
   * @param grItem
   *          The grItem to set.
   */
  public void setGRItem(String grItem) {
    this.grItem = grItem;
  }

  /**
   * @return Returns the grParams.
   */
  public String getGRParams() {
    return grParams;
  }

  /**
   * @param grParams
   *          The grParams to set.
   */
  public void setGRParams(String grParams) {
    this.grParams = grParams;
  }

  /**
   * @return Returns the grCellConditions.
   */
  public String getGRcellConditions() {
    return grCellConditions;
  }

  /**
   * @param grCellConditions
   *          The grCellConditions to set.
   */
  public void setGRcellConditions(String grCellConditions) {
    this.grCellConditions = grCellConditions;
  }

  /**
   * Alignment prints as its numeric code, for example 3 for right, not as its string.
   */
  public String toString() {
    return "Field: heading='" + this.getHeading() + "' sequence='" + this.getSequence() + "' dsCol='" + this.getDsCol() + "' format='" + this.getFormat()
        + "' width='" + this.getWidth() + "' alignment='" + this.getAlignment() + "' OrderBy='" + this.getOrderBy() + "' OrderByTitle='" + this.getOrderByTitle()
        + "' GRTitle='" + this.getGRTitle() + "' GRItem='" + this.getGRItem() + "' GRParams='" + this.getGRParams() + "' GRcellConditions='" + this.getGRcellConditions()
        + "' GRgroups='" + this.getGrGroups() + "'";

  }

  // implementation for comparator
  public int compare(Object obj1, Object obj2) {
    // Orders by ascending sequence: sequences 2 and 5 give -3, so the field with 2 sorts first.
    // Equal sequences give 0, and Collections.sort, being stable, then keeps their list order.
    int s1 = ((Field) obj1).getSequence();
    int s2 = ((Field) obj2).getSequence();

    return s1 - s2;
  }
}

// end of file
