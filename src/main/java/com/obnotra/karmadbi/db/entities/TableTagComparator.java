package com.obnotra.karmadbi.db.entities;

import java.util.Comparator;

/**
 * Orders by catalog, then schema, then table name, with case-sensitive String.compareTo. Null
 * sorts before any non-null value. A non-TableTag argument fails the cast with ClassCastException.
 */
public class TableTagComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        TableTag tt1 = (TableTag)o1;
        TableTag tt2 = (TableTag)o2;

        int catComp = 0;
        int schComp = 0;
        int tblComp = 0;

        //
        // Catalog compare
        //
        if (tt1.getCatalog() == null && tt2.getCatalog() == null)
            catComp = 0;

        // is the second catalog null?
        else if (tt1.getCatalog() != null && tt2.getCatalog() == null)
            catComp = 1;

        // is the first catalog null?
        else if (tt1.getCatalog() == null && tt2.getCatalog() != null)
            catComp = -1;

        // must both be non-null
        else
            catComp = tt1.getCatalog().compareTo(tt2.getCatalog());

        // A catalog difference decides the order, and schema and table are not examined.
        if (catComp != 0)
            return catComp;

        //
        // Schema compare
        //
        if (tt1.getSchema() == null && tt2.getSchema() == null)
            schComp = 0;

        // is the second schema null?
        else if (tt1.getSchema() != null && tt2.getSchema() == null)
            schComp = 1;

        // is the first schema null?
        else if (tt1.getSchema() == null && tt2.getSchema() != null)
            schComp = -1;

        // must both be non-null
        else
            schComp = tt1.getSchema().compareTo(tt2.getSchema());

        if (schComp != 0)
            return schComp;

        //
        // Table compare
        //
        if (tt1.getTableName() == null && tt2.getTableName() == null)
            tblComp = 0;

        // is the second table null?
        else if (tt1.getTableName() != null && tt2.getTableName() == null)
            tblComp = 1;

        // is the first table null?
        else if (tt1.getTableName() == null && tt2.getTableName() != null)
            tblComp = -1;

        // must both be non-null
        else
            tblComp = tt1.getTableName().compareTo(tt2.getTableName());

        // The use flags and separator play no part here, so "" and null parts compare as different
        // even though both render unset.
        return tblComp;
    }
}
