/*
 * Holds a table column's name, type codes, sizes, nullability flags and position on top of
 * TableTag's catalog and schema data. getDescription builds a readable type-and-null text through
 * DbEntityFormater on first use and caches it.
 */
package com.obnotra.karmadbi.db.entities;

public class Column extends TableTag {
	public Column() {
		super();
	}
	
	public Column(boolean useCatalog, boolean useSchema) {
		super(useCatalog, useSchema);
	}
	
	/**
	 * The initializer applies only to description, which starts as the empty string; the other
	 * strings start null.
	 */
	private String name, remarks, defaultValue, _isNullable, typeName, description = "";

	private short dataType;

	private int columnSize, decimalDigits, precision, nullable, sqlDataType, sqlDateTimeSub, maxLength, position;
	
	public void setName(String n) {
		this.name = n;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setRemarks(String r) {
		this.remarks = r;
	}
	
	public String getRemarks() {
		return this.remarks;
	}
	
	public void setDefaultValue(String d) {
		this.defaultValue = d;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public void setIsNullable(String n) {
		this._isNullable = n;
	}
	
	public String getIsNullable() {
		return this._isNullable;
	}
	
	public void setDataType(short d) {
		this.dataType = d;
	}
	
	public short getDataType() {
		return this.dataType;
	}
	
	public void setTypeName(String s) {
		this.typeName = s;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
	public void setColumnSize(int i) {
		this.columnSize = i;
	}
	
	public int getColumnSize() {
		return this.columnSize;
	}
	
	public void setDecimalDigits(int i) {
		this.decimalDigits = i;
	}
	
	public int getDecimalDigits() {
		return this.decimalDigits;
	}
	
	public void setPrecision(int i) {
		this.precision = i;
	}
	
	public int getPrecision() {
		return this.precision;
	}
	
	public void setNullable(int i) {
		this.nullable = i;
	}
	
	public int getNullable() {
		return this.nullable;
	}
	
	public void setSqlDataType(int i) {
		this.sqlDataType = i;
	}
	
	public int getSqlDataType() {
		return this.sqlDataType;
	}
	
	public void setSqlDateTimeSub(int i) {
		this.sqlDateTimeSub = i;
	}
	
	public int getSqlDateTimeSub() {
		return this.sqlDateTimeSub;
	}
	
	public void setMaxLength(int i) {
		this.maxLength = i;
	}
	
	public int getMaxLength() {
		return this.maxLength;
	}
	
	public void setPosition(int i) {
		this.position = i;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * True only when nullable is exactly 1; any other value, including the default 0, gives false.
	 */
	public boolean allowsNulls() {
		if (this.getNullable() == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the text when it is empty or null and keeps it, so later changes to type or
	 * nullability do not show until setDescription() runs again.
	 */
	public String getDescription() {
		if (description == null || description.length() == 0) {
			setDescription();
		}
		return description;
	}
	
	/**
	 * Passing null or an empty string makes the next getDescription rebuild the text.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDescription() {
		// The type text and the null text are joined by one space.
		description = DbEntityFormater.describeColumnType(this) + " " + DbEntityFormater.describeColumnNull(this);
	}
}
