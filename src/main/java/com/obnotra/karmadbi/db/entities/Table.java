/*
 * Holds a table's type and remarks on top of the identity inherited from TableTag, by which
 * DBMetaInformation sorts tables.
 */
package com.obnotra.karmadbi.db.entities;

public class Table extends TableTag {
    private String type;
    private String remarks;

    public Table() {
    }

    public Table(boolean useCatalog, boolean useSchema) {
        super(useCatalog, useSchema);
    }

    public void setType(String t) {
        type = t;
    }

    public String getType() {
        return type;
    }

    public void setRemarks(String r) {
        remarks = r;
    }

    public String getRemarks() {
        return remarks;
    }

}
