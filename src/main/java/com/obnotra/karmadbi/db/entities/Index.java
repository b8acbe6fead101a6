/*
 * Describes one row of index metadata: one column's place in a named index, with uniqueness,
 * direction, type and size statistics, on top of the table identity inherited from TableTag. A
 * multi-column index is several instances sharing an index name and differing in position, which
 * is how DbEntityFormater groups them into one CREATE INDEX. equalTo compares two such rows field
 * by field.
 */
package com.obnotra.karmadbi.db.entities;

public class Index extends TableTag {
    /*
    TABLE_CAT(*)
    TABLE_SCHEM(*)
    TABLE_NAME(*)
    NON_UNIQUE(bool )
    INDEX_QUALIFIER
    INDEX_NAME
    TYPE
    ORDINAL_POSITION
    COLUMN_NAME
    ASC_OR_DESC
    CARDINALITY
    PAGES
     */
    private boolean nonUnique;
    private String indexQualifier;
    private String indexName;
    private short type;
    private short position;
    private String columnName;
    /**
     * Direction text as reported; null means none, and DbEntityFormater reads a leading A as
     * ascending.
     */
    private String AscDesc;
    private int cardinality;
    private int pages;

    public void setNonUnique(boolean v) {
        nonUnique = v;
    }

    public boolean getNonUnique() {
        return nonUnique;
    }

    public void setIndexQualifier(String v) {
        indexQualifier = v;
    }

    public String getIndexQualifier() {
        return indexQualifier;
    }

    public void setIndexName(String v) {
        indexName = v;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setType(short v) {
        type = v;
    }

    public short getType() {
        return type;
    }

    public void setPosition(short v) {
        position = v;
    }

    public short getPosition() {
        return position;
    }

    public void setColumnName(String v) {
        columnName = v;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setAscDesc(String v) {
        AscDesc = v;
    }

    public String getAscDesc() {
        return AscDesc;
    }

    public void setCardinality(int v) {
        cardinality = v;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setPages(int v) {
        pages = v;
    }

    public int getPages() {
        return pages;
    }

    /**
     * Compares column name, position, qualifier, uniqueness, direction and type, but not index
     * name, cardinality or pages; this row's column name must not be null. When this row has no
     * direction any direction on b is accepted, so a.equalTo(b) can be true while b.equalTo(a) is
     * false.
     */
    public boolean equalTo(Index b) {
        if (b == null) {
            return false;
        }
        if (!this.getColumnName().equals(b.getColumnName())) {
            return false;
        }
        if (this.getPosition() != b.getPosition()) {
            return false;
        }
        // Qualifiers match when both are null or both are equal strings.
        if ((this.getIndexQualifier() == null && b.getIndexQualifier() == null) ||
                (this.getIndexQualifier() != null && this.getIndexQualifier().equals(b.getIndexQualifier()))) {
        } else {
            return false;
        }
        if (this.getNonUnique() != b.getNonUnique()) {
            return false;
        }
        if (this.getAscDesc() == null) {
        } else if (!this.getAscDesc().equals(b.getAscDesc())) {
            return false;
        }
        if (this.getType() != b.getType()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Index: ");
        sb.append(getIndexName() + " ");
        sb.append(getPosition() + " ");
        sb.append(getColumnName() + " ");
        sb.append(getIndexQualifier() + " ");
        sb.append("(" + getAscDesc() + ") ");
        sb.append(getType() + " ");
        sb.append(getNonUnique());

        return sb.toString();
    }
}
