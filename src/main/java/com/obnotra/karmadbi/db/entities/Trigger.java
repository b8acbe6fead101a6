/*
 * Reuses TableTag's catalog, schema and name parts for a trigger, with getName returning the
 * table-name part, and keeps a separate table string alongside them.
 */
package com.obnotra.karmadbi.db.entities;

public class Trigger extends TableTag
{
    private String table;

    public Trigger()
    {
        super();
    }

    public Trigger(boolean useCatalog, boolean useSchema)
    {
        super(useCatalog, useSchema);
    }

    public void setTable(String t)
    {
        table = t;
    }

    public String getTable()
    {
        return table;
    }

    public String getName()
    {
        return getTableName();
    }
}
