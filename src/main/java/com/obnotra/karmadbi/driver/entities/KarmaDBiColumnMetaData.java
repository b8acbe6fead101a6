/*
 * Holds one column's description as plain bean properties: the setters fill them and the getters,
 * including getType, read them back unchanged. The capability answers are fixed constants, so
 * every column reports the same read-only, nullable, searchable profile whatever its type.
 */
package com.obnotra.karmadbi.driver.entities;

import java.sql.ResultSetMetaData;

/**
 * The metadata of one column of a result document.
 */
public class KarmaDBiColumnMetaData {
  private int id;
  private String label;
  private String name;
  private String className;
  private String typeName;
  private int displaySize;
  private int precision;
  private int scale;
  private int type;

  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getClassName() { return className; }
  public void setClassName(String className) { this.className = className; }
  public String getTypeName() { return typeName; }
  public void setTypeName(String typeName) { this.typeName = typeName; }
  public int getDisplaySize() { return displaySize; }
  public void setDisplaySize(int displaySize) { this.displaySize = displaySize; }
  public int getPrecision() { return precision; }
  public void setPrecision(int precision) { this.precision = precision; }
  public int getScale() { return scale; }
  public void setScale(int scale) { this.scale = scale; }
  public int getType() { return type; }
  public void setType(int type) { this.type = type; }

  // A result document holds read-only, nullable, searchable values.
  public boolean isAutoIncrement() { return false; }
  public boolean isCaseSensitive() { return true; }
  public boolean isCurrency() { return false; }
  /**
   * Returns the int constant ResultSetMetaData.columnNullable rather than a boolean, matching the
   * int that ResultSetMetaData.isNullable expects.
   */
  public int isNullable() { return ResultSetMetaData.columnNullable; }
  public boolean isReadOnly() { return true; }
  public boolean isSearchable() { return true; }
  /**
   * False for every column, numeric ones included, because the type is not consulted.
   */
  public boolean isSigned() { return false; }
  public boolean isWritable() { return false; }
}
