/*
 * Defines what a database-specific metadata provider offers. It answers capability questions such
 * as run, catalog and schema support, and it lists catalogs, schemas, table types, tables, keys,
 * indexes, columns, procedures, triggers, functions and settings for a TableTag filter. It also
 * renders tables, procedures and triggers as strings. Most lookups take the KarmaDBi object and
 * may throw SQLException, while the format methods return strings instead. DBMetaDataBase supplies
 * the connection handling, close and getDatabaseMetaData, and DB2DBMetaData builds on
 * SimpleDBMetaData for DB2.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.entities.Column;
import com.obnotra.karmadbi.db.entities.DBSetting;
import com.obnotra.karmadbi.db.entities.Index;
import com.obnotra.karmadbi.db.entities.PrimaryKey;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.ProcedureColumn;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.db.entities.Trigger;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public interface DBMetaData
{

	/**
	 * In DBMetaDataBase, close closes the connection and then forgets it, so later lookups there
	 * have no connection to use.
	 */
	public void close();

	public DatabaseMetaData getDatabaseMetaData() throws SQLException;

	public boolean supportsRun();

	public boolean supportsCatalogs();

	public boolean supportsSchemas();

	/**
	 * DBMetaDataBase returns true for both useCatalog and useSchema unless a subclass overrides
	 * them.
	 */
	public boolean useCatalog();

	public boolean useSchema();

	public ArrayList<String> getCatalogs(KarmaDBi karmadbi) throws SQLException;

	public ArrayList<String> getSchemas(KarmaDBi karmadbi) throws SQLException;

	public ArrayList<String> getTableTypes(KarmaDBi karmadbi) throws SQLException;

	public ArrayList<Table> getTables(TableTag tag, String[] table_types, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<PrimaryKey> getPrimaryKeys(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<Index> getIndexes(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<Column> getColumns(TableTag tag, String column_label, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<Procedure> getProcedures(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<ProcedureColumn> getProcedureColumns(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<Trigger> getTriggers(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public ArrayList<String> getFunctions(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	/**
	 * DB2DBMetaData returns null from this method when any settings query fails, so callers must
	 * handle a null list.
	 */
	public ArrayList<DBSetting> getSettings(TableTag tag, KarmaDBi karmadbi) throws SQLException;

	public String formatTable(Table table, KarmaDBi karmadbi, boolean withDots);

	public String formatFieldList(Table table, KarmaDBi karmadbi);

	public String formatIndex(Table table, KarmaDBi karmadbi);

	public String formatTrigger(Table table, KarmaDBi karmadbi);

	/**
	 * DB2DBMetaData ignores dups and returns null for a null procedure.
	 */
	public String formatProcedureImplementation(Procedure proc, KarmaDBi karmadbi, boolean dups);

	public String formatProcedureDefinition(Procedure proc, KarmaDBi karmadbi, boolean dups);

	public String formatTriggerDefinition(Trigger trigger, KarmaDBi karmadbi);

	public boolean isWindows();
}
