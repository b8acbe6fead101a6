/*
 * Holds a stored procedure's type and remarks on top of TableTag; the procedure's name lives in
 * the inherited table-name slot, which getName reads back.
 */
package com.obnotra.karmadbi.db.entities;

public class Procedure extends TableTag {
    private String type;
    private String remarks;

    public Procedure() {
    }

    public Procedure(boolean useCatalog, boolean useSchema) {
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

    public String getName() {
        return getTableName();
    }
}
