/*
 * Holds a three-part database object name (catalog, schema, table) and converts between it and
 * separator-delimited text. setFromTag splits a string on the current separator into the parts.
 * tag, linkTag and showTag render the parts back in three layouts, leaving out a part that is null
 * or blank and leaving out the catalog or schema when its use flag is false. The separator and the
 * two use flags are shared state read by every renderer, but the flags play no part in parsing or
 * in the isXxxSet checks.
 */
package com.obnotra.karmadbi.db.entities;

import com.obnotra.miniserver.util.Logger;

public class TableTag
{
    private static Logger logger = Logger.getLogger(TableTag.class);

    public static final String DOT = ".";

    private String catalog = null;
    private String schema = null;
    private String tableName = null;
    /**
     * The use flags only decide what the renderers print; a part that is switched off is still
     * stored and still returned by its getter.
     */
    private boolean useCatalog = true; // by default, used
    private boolean useSchema = true; // by default, used

    /**
     * This separator is used both to split input in setFromTag and to join parts on output; field
     * initialisers run before any constructor body, so the String constructor always parses on a
     * dot.
     */
    private String seperator = DOT;

    public TableTag()
    {
        // empty by design.
    }

    public TableTag(String c, String s, String t)
    {
        setCatalog(c);
        setSchema(s);
        setTableName(t);
    }

    public TableTag(String tag)
    {
        setFromTag(tag);
    }

    /**
     * All three parts stay null and only the flags are set, so every renderer gives an empty or
     * separator-only result until parts are assigned.
     */
    public TableTag(boolean uc, boolean us)
    {
        setUseCatalog(uc);
        setUseSchema(us);
    }

    public void setCatalog(String c)
    {
        catalog = c;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public void setSchema(String s)
    {
        schema = s;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setTableName(String n)
    {
        tableName = n;
    }

    public String getTableName()
    {
        return tableName;
    }

    // cat.sch.table
    public String tag()
    {
        // Each included qualifier carries its own trailing separator, so with only catalog 'cat'
        // set the result is 'cat.', and with nothing set it is empty.
        StringBuffer tt = new StringBuffer();
        if (useCatalog() && isCatalogSet())
            tt.append(catalog + seperator);
        if (useSchema() && isSchemaSet())
            tt.append(schema + seperator);
        if (isTableNameSet())
            tt.append(tableName);

        return tt.toString();
    }

    // cat.sch.table, always with both separators even for empty parts
    public String linkTag()
    {
        // Both separators are always written so each part keeps a fixed position: only table 't'
        // gives '..t', and nothing set gives '..'.
        StringBuffer tt = new StringBuffer();
        if (useCatalog() && isCatalogSet())
            tt.append(catalog);
        tt.append(seperator);

        if (useSchema() && isSchemaSet())
            tt.append(schema);
        tt.append(seperator);

        if (isTableNameSet())
            tt.append(tableName);

        return tt.toString();
    }

    public String showTag()
    {
        StringBuffer tt = new StringBuffer();

        // pre records whether anything has been written yet, so a separator goes only between two
        // present parts: schema 's' and table 't' with no catalog give 's.t'.
        boolean pre = false;
        if (useCatalog() && isCatalogSet())
        {
            tt.append(catalog);
            pre = true;
        }

        if (useSchema() && isSchemaSet())
        {
            if (pre)
                tt.append(seperator);

            tt.append(schema);
            pre = true;
        }

        if (isTableNameSet())
        {
            if (pre)
                tt.append(seperator);

            tt.append(tableName);
        }

        return tt.toString();
    }

    private boolean isSet(String str)
    {
        if (str == null) // null not set
            return false;

        // Whitespace-only text counts as unset, so a part of '  ' is dropped from every rendering
        // while its getter still returns it.
        if (str.trim().length() == 0) // zero size not set
            return false;

        return true; // must be a string
    }

    public boolean isCatalogSet()
    {
        return isSet(getCatalog());
    }

    public boolean isSchemaSet()
    {
        return isSet(getSchema());
    }

    public boolean isTableNameSet()
    {
        return isSet(getTableName());
    }

    public String toString()
    {
        return tag();
    }

    // set the obj from a separator delimited string such as
    // cat.sch.table, sch.table or table
    public void setFromTag(String tag)
    {
        // A null tag leaves all parts as they were.
        if (tag == null)
            return;

        // Only the first two separators split the input: 'a.b.c.d' gives catalog 'a', schema 'b'
        // and table 'c.d'. An empty string has no separator and becomes an empty, unset table
        // name.
        int first = tag.indexOf(seperator);

        if (first < 0)
        {
            // only a table name
            setCatalog(null);
            setSchema(null);
            setTableName(tag);
            return;
        }

        // For '..table' first is 0, so p1 is '' and p2 is '.table'; the second split then gives
        // schema '' and table 'table', and both empty parts count as unset.
        String p1 = tag.substring(0, first);
        String p2 = tag.substring(first + 1);

        // search for remainder
        int second = p2.indexOf(seperator);

        if (second < 0)
        {
            // 2 values
            setCatalog(p1);
            setSchema(p1);
            setTableName(p2);
            return;
        }

        String p3 = p2.substring(0, second);
        String p4 = p2.substring(second + 1);

        setCatalog(p1);
        setSchema(p3);
        setTableName(p4);
    }

    public void setFromTag(TableTag tag)
    {
        if (tag == null)
            return;

        // Only non-null source fields are copied, so a null part in the source keeps this object's
        // current value instead of clearing it; the use flags are always copied.
        if (tag.getCatalog() != null)
            setCatalog(new String(tag.getCatalog()));

        if (tag.getSchema() != null)
            setSchema(new String(tag.getSchema()));

        if (tag.getSeperator() != null)
            setSeperator(new String(tag.getSeperator()));

        if (tag.getTableName() != null)
            setTableName(new String(tag.getTableName()));

        // copy over the use flags
        setUseCatalog(tag.useCatalog());
        setUseSchema(tag.useSchema());
    }

    public String getSeperator()
    {
        return seperator;
    }

    public void setSeperator(String sep)
    {
        this.seperator = sep;
    }

    /**
     * Prints all three renderings beside the raw parts and their set state, so the layouts can be
     * compared for one input.
     */
    public void pr()
    {
        System.out.println("Tag: " + tag());
        System.out.println("Link Tag: " + linkTag());
        System.out.println("Show Tag: " + showTag());

        System.out.println("Value Cat (" + getCatalog() + ") schema (" + getSchema() + ") tn (" + getTableName() + ")");
        System.out.println("Is  Cat (" + isCatalogSet() + ") schema (" + isSchemaSet() + ") tn (" + isTableNameSet()
            + ")");
        System.out.println();
    }

    /**
     * Runs the String constructor on inputs with empty leading, middle and trailing parts and
     * prints each result through pr.
     */
    public static void main(String[] args)
    {
        TableTag t1 = new TableTag("table");
        System.out.println("table");
        t1.pr();

        t1 = new TableTag(".schema.");
        System.out.println(".schema.");
        t1.pr();

        t1 = new TableTag("cat.schema.tab");
        System.out.println("cat.schema.tab");
        t1.pr();

        t1 = new TableTag("..table");
        System.out.println("..table");
        t1.pr();

        t1 = new TableTag("catalog..");
        System.out.println("catalog..");
        t1.pr();

        t1 = new TableTag("cat.schema.");
        System.out.println("cat.schema.");
        t1.pr();

        t1 = new TableTag("cat..table");
        System.out.println("cat..table");
        t1.pr();
    }

    public boolean useCatalog()
    {
        return useCatalog;
    }

    public boolean useSchema()
    {
        return useSchema;
    }

    public void setUseCatalog(boolean b)
    {
        useCatalog = b;
    }

    public void setUseSchema(boolean b)
    {
        useSchema = b;
    }
}
