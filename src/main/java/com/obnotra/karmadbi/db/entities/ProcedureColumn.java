package com.obnotra.karmadbi.db.entities;

/**
 * One parameter or result column of a procedure. getName gives the procedure's name from the
 * inherited table-name field, while getColumnName gives this column's own name.
 */
public class ProcedureColumn extends TableTag {
    private String remarks;
    private String columnName;
    /**
     * Holds a DatabaseMetaData procedureColumn code (In, Out, InOut, Return, Result, Unknown);
     * describeProcedureColumn turns it into a label.
     */
    private short columnType;
    private int dataType;
    private String dataTypeName;
    /**
     * describeProcedureColumn prints precision after length inside the parentheses, as in
     * "(10,2)".
     */
    private int precision;
    private int length;
    private short scale;
    private short radix;
    /**
     * Compared with DatabaseMetaData.procedureNoNulls and procedureNullable; any other value
     * prints as "NULL UNK".
     */
    private short nullable;

    public void setRemarks(String r) {
        remarks = r;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getName() {
        return this.getTableName();
    }

    /**
     * @return String
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return short
     */
    public short getColumnType() {
        return columnType;
    }

    /**
     * @return int
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @return String
     */
    public String getDataTypeName() {
        return dataTypeName;
    }

    /**
     * @return int
     */
    public int getLength() {
        return length;
    }

    /**
     * @return short
     */
    public short getNullable() {
        return nullable;
    }

    /**
     * @return int
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * @return short
     */
    public short getRadix() {
        return radix;
    }

    /**
     * @return short
     */
    public short getScale() {
        return scale;
    }

    /**
     * Sets the columnName.
     *
     * @param columnName The columnName to set
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Sets the columnType.
     *
     * @param columnType The columnType to set
     */
    public void setColumnType(short columnType) {
        this.columnType = columnType;
    }

    /**
     * Sets the dataType.
     *
     * @param dataType The dataType to set
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Sets the dataTypeName.
     *
     * @param dataTypeName The dataTypeName to set
     */
    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    /**
     * Sets the length.
     *
     * @param length The length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Sets the nullable.
     *
     * @param nullable The nullable to set
     */
    public void setNullable(short nullable) {
        this.nullable = nullable;
    }

    /**
     * Sets the precision.
     *
     * @param precision The precision to set
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Sets the radix.
     *
     * @param radix The radix to set
     */
    public void setRadix(short radix) {
        this.radix = radix;
    }

    /**
     * Sets the scale.
     *
     * @param scale The scale to set
     */
    public void setScale(short scale) {
        this.scale = scale;
    }

}
