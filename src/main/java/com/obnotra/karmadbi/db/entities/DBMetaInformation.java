/*
 * Gathers a snapshot of database metadata for one connection. initialize asks a DBMetaData for
 * feature flags, table types, catalogs and schemas, then walks each catalog to collect tables,
 * columns, procedures, triggers and settings, sorts each list and stores it as an array. The
 * arrays and flags are then read back through plain getters, and the selectable-type map is
 * derived last from the stored results. Nothing is loaded lazily, so getters return null until
 * initialize has run; initialize never fills the index array, which only setIndecies assigns.
 */
package com.obnotra.karmadbi.db.entities;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.miniserver.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DBMetaInformation {
    private static Logger logger = Logger.getLogger(DBMetaInformation.class);
    private ConnectionInfo connection = null;
    /**
     * Null until initialize runs; when the database has no catalog support it holds the single
     * wildcard "%".
     */
    private String[] catalogs = null;
    /**
     * Stays null on a fresh object when the database reports no schemas, since initialize only
     * assigns a non-empty list.
     */
    private String[] schemas = null;
    private Procedure[] procedures = null;
    private Index[] indecies = null;
    private Table[] tables = null;
    private String[] tableTypes = null;
    private Column[] columns = null;
    private Trigger[] triggers = null;
    private DBSetting[] settings = null;
    /**
     * Label-to-type map rebuilt by setSelectableTypes at the end of initialize from whatever the
     * array fields hold at that moment.
     */
    private HashMap<String, String> selectableTypes = null;
    private boolean supportsSchemas = false;
    private boolean supportsCatalogs = false;
    private boolean supportsRun = false;

    /**
     * Stores the connection before loading, so getConnectionLabel works once this returns; any
     * SQLException from loading propagates unchanged.
     */
    public void initialize(DBMetaData meta, KarmaDBi karmadbi, TableTag tableTag, ConnectionInfo connection)
            throws SQLException {
        this.setConnection(connection);
        initialize(meta, karmadbi, tableTag);
    }

    /**
     * Each field is assigned as soon as its data is fetched, so an SQLException partway through
     * leaves the earlier fields filled and the later ones as they were.
     */
    public void initialize(DBMetaData meta, KarmaDBi karmadbi, TableTag tableTag) throws SQLException {
        setSupportsCatalogs(meta.supportsCatalogs());
        setSupportsRun(meta.supportsRun());
        setSupportsSchemas(meta.supportsSchemas());

        logger.debug("initialize");
        logger.debug("initialize: getTableTypes");
        ArrayList<String> tableTypes = meta.getTableTypes(karmadbi);
        setTableTypes(tableTypes.toArray(new String[tableTypes.size()]));

        logger.debug("initialize: getCatalogs");
        ArrayList<String> catalogs = new ArrayList<String>();
        // Without catalog support a single "%" catalog is used, so the loop below still runs
        // exactly once, with the tag's catalog set to that wildcard pattern.
        if (meta.supportsCatalogs()) {
            catalogs = meta.getCatalogs(karmadbi);
        } else {
            catalogs.add("%");
        }
        setCatalogs(catalogs.toArray(new String[catalogs.size()]));

        meta.getFunctions(tableTag, karmadbi);

        logger.debug("initialize: getSchemas");
        ArrayList<String> schemaList = meta.getSchemas(karmadbi);
        logger.debug("DBMetaInformation: Schema Size " + schemaList.size());
        // An empty result leaves schemas untouched rather than storing an empty array.
        if (schemaList.size() > 0) {
            setSchemas(schemaList.toArray(new String[schemaList.size()]));
        }
        ArrayList<Table> tableList = new ArrayList<Table>();
        ArrayList<Column> columnList = new ArrayList<Column>();
        ArrayList<Procedure> procedureList = new ArrayList<Procedure>();
        ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
        ArrayList<DBSetting> settingList = new ArrayList<DBSetting>();
        for (String catalog : catalogs) {
            // Each catalog gets its own copy of the caller's tag, so setting the catalog never
            // changes tableTag and one pass's catalog does not carry into the next.
            TableTag tag = new TableTag();
            tag.setFromTag(tableTag);
            tag.setCatalog(catalog);

            logger.debug("initialize: catalog = " + catalog);
            logger.debug("initialize: tag = " + tag);

            logger.debug("initialize: getTables");
            // Results from all catalogs are appended to the same lists, and sorting happens once
            // after the loop, giving one order across catalogs.
            tableList.addAll(meta.getTables(tag, null, karmadbi));
            logger.debug("initialize: getColumns");
            columnList.addAll(meta.getColumns(tag, "%", karmadbi));

            logger.debug("initialize: getProcedures");
            procedureList.addAll(meta.getProcedures(tag, karmadbi));
            logger.debug("initialize: getTriggers");
            triggerList.addAll(meta.getTriggers(tag, karmadbi));

            logger.debug("initialize: getSettings");
            settingList.addAll(meta.getSettings(tag, karmadbi));
        }
        // Arrays are only assigned when something was found, so this path never stores an empty
        // array and callers must read null as none.
        if (tableList.size() > 0) {
            Collections.sort(tableList, new TableTagComparator());
            setTables(tableList.toArray(new Table[tableList.size()]));
        }
        if (columnList.size() > 0) {
            Collections.sort(columnList, new ColumnComparator());
            setColumns(columnList.toArray(new Column[columnList.size()]));
        }
        if (procedureList.size() > 0) {
            Collections.sort(procedureList, new TableTagComparator());
            setProcedures(procedureList.toArray(new Procedure[procedureList.size()]));
        }
        if (triggerList.size() > 0) {
            Collections.sort(triggerList, new TableTagComparator());
            setTriggers(triggerList.toArray(new Trigger[triggerList.size()]));
        }
        if (settingList.size() > 0) {
            // A fresh DBSetting serves as the comparator, ordering by source, then setting, then
            // value.
            Collections.sort(settingList, new DBSetting());
            setSettings(settingList.toArray(new DBSetting[settingList.size()]));
        }
        logger.debug("initialize: complete");
        // Must run after the arrays above are set, because it decides which entries to add from
        // their presence.
        setSelectableTypes();
    }

    public String[] getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(String[] catalogs) {
        this.catalogs = catalogs;
    }

    public String[] getSchemas() {
        return schemas;
    }

    public void setSchemas(String[] schemas) {
        this.schemas = schemas;
    }

    public Procedure[] getProcedures() {
        return procedures;
    }

    public void setProcedures(Procedure[] _procedures) {
        this.procedures = _procedures;
    }

    public Index[] getIndecies() {
        return indecies;
    }

    public void setIndecies(Index[] indecies) {
        this.indecies = indecies;
    }

    public Table[] getTables() {
        return tables;
    }

    public void setTables(Table[] tables) {
        this.tables = tables;
    }

    public String[] getTableTypes() {
        return tableTypes;
    }

    public void setTableTypes(String[] types) {
        this.tableTypes = types;
    }

    public Column[] getColumns() {
        return columns;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    public Trigger[] getTriggers() {
        return triggers;
    }

    public void setSettings(DBSetting[] settingList) {
        this.settings = settingList;
    }

    public DBSetting[] getSettings() {
        return settings;
    }

    public void setTriggers(Trigger[] triggers) {
        this.triggers = triggers;
    }

    public boolean isSupportsSchemas() {
        return supportsSchemas;
    }

    public void setSupportsSchemas(boolean supportsSchemas) {
        this.supportsSchemas = supportsSchemas;
    }

    public boolean isSupportsCatalogs() {
        return supportsCatalogs;
    }

    public void setSupportsCatalogs(boolean supportsCatalogs) {
        this.supportsCatalogs = supportsCatalogs;
    }

    /**
     * Needs a connection from setConnection or the four-argument initialize first.
     */
    public String getConnectionLabel() {
        return getConnection().getTitle();
    }

    public boolean isSupportsRun() {
        return supportsRun;
    }

    public boolean getSupportsRun() {
        return isSupportsRun();
    }

    public void setSupportsRun(boolean supportsRun) {
        this.supportsRun = supportsRun;
    }

    public ConnectionInfo getConnection() {
        return connection;
    }

    public void setConnection(ConnectionInfo connection) {
        this.connection = connection;
    }

    /**
     * Builds the map of selectable object types (label to type).
     */
    private void setSelectableTypes() {
        // Each table type becomes a key "Table <type>", except "TABLE" itself whose key is "Table
        // " with a trailing space; e.g. {"TABLE","VIEW"} gives "Table "→"TABLE" and "Table
        // VIEW"→"VIEW". Repeated types collapse into one entry.
        selectableTypes = new HashMap<String, String>();
        if (getTableTypes() != null) {
            for (int i = 0; i < tableTypes.length; i++) {
                String name = tableTypes[i];
                if (name.equals("TABLE")) {
                    name = "";
                }
                getSelectableTypes().put("Table " + name, tableTypes[i]);
            }
        }
        // Procedures, columns and triggers are offered only when at least one of that kind was
        // loaded.
        if (getProcedures() != null && getProcedures().length > 0) {
            getSelectableTypes().put("Procedures", "PROCEDURE");
        }
        if (getColumns() != null && getColumns().length > 0) {
            getSelectableTypes().put("Columns", "COLUMN");
        }
        if (getTriggers() != null && getTriggers().length > 0) {
            getSelectableTypes().put("Triggers", "TRIGGER");
        }

    }

    private HashMap<String, String> getSelectableTypes() {
        return selectableTypes;
    }

}
