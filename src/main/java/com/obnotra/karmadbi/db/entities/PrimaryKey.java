/*
 * Holds one column of a table's primary key, with the key's name and the column's sequence within
 * it; DbEntityFormater.describePrimaryKey joins these column names into one PRIMARY KEY clause.
 */
package com.obnotra.karmadbi.db.entities;

public class PrimaryKey extends TableTag {
    /*
    TABLE_CAT(*)
    TABLE_SCHEM(*)
    TABLE_NAME(*)
    COLUMN_NAME
    KEY_SEQ
    PK_NAME
     */
    private String columnName;
    private String primaryKeyName;
    private short keySequence;

    public void setColumnName(String t) {
        columnName = t;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setPrimaryKeyName(String kn) {
        primaryKeyName = kn;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setKeySequence(short s) {
        keySequence = s;
    }

    public short getKeySequence() {
        return keySequence;
    }
}
