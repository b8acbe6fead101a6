/*
 * DB2-specific metadata layer over SimpleDBMetaData that reads procedure source, triggers and
 * server settings from the SYSCAT and SYSIBMADM catalog views over the inherited connection. Each
 * method prepares a parameterised query, walks the result set and maps rows into strings or entity
 * objects. The format methods return an HTML error fragment on SQLException, getTriggers lets the
 * exception propagate, and getSettings returns null.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.entities.DBSetting;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.db.entities.Trigger;
import com.obnotra.miniserver.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class DB2DBMetaData extends SimpleDBMetaData
{
	private static Logger logger = Logger.getLogger(DB2DBMetaData.class);

	public DB2DBMetaData()
	{
	}

	public DB2DBMetaData(Connection connection)
	{
		super(connection);
	}

	@Override
	public boolean supportsRun()
	{
		return true;
	}// supportsRun

	// DB2 does not support catalogs

	@Override
	public boolean supportsCatalogs()
	{
		return false;
	}
	
	public boolean supportsCatalogsInTableDefinitions() {
		return false;
	}

	// Return null if no procedure is given

	@Override
	public String formatProcedureImplementation(Procedure proc, KarmaDBi karmadbi, boolean dups)
	{

		// A null procedure short-circuits before any query runs.
		if (proc == null) return null;

		String proctext = "";

		// In the DB2 SYSCAT.PROCEDURES catalog look for the specific entry by name
		String sql = "select LANGUAGE,IMPLEMENTATION,TEXT from SYSCAT.PROCEDURES where PROCNAME = ? for read only with ur";

		try (PreparedStatement statement = getConnection().prepareStatement(sql))
		{
			statement.setString(1, proc.getName());
			ResultSet resultSet = statement.executeQuery();

			// If several procedures share the name, each row overwrites proctext and the last one
			// wins; no row leaves the empty string.
			while (resultSet.next())
			{
				// SQL-language procedures return their TEXT source; others return a summary, e.g.
				// LANGUAGE "C" and IMPLEMENTATION "lib!fn" give "Procedure Language=C
				// Implmentation=lib!fn".
				if (resultSet.getString(1).startsWith("SQL"))
				{
					proctext = resultSet.getString(3);
				} else {
					proctext = "Procedure Language=" + resultSet.getString(1) +
							" Implmentation=" + resultSet.getString(2);	
				}
			}
			statement.close();

		} catch (SQLException e)
		{
			logger.error(e);
			// Errors are returned as HTML rather than thrown, so callers display them in place of
			// the body.
			return "<h3>" + e.getMessage() + "</h3><pre>" + e.getSQLState() + "</pre>";
		}

		return proctext;
	} // formatProcedureImplementation()

	// Return triggers on the tables matching the tag

	@Override
	public ArrayList<Trigger> getTriggers(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<Trigger> list = new ArrayList<Trigger>();

		// In the DB2 SYSCAT.TRIGGERS entry by name
		String sql = "select TRIGNAME,TABNAME, TABSCHEMA from SYSCAT.TRIGGERS where TABNAME like ? for read only with ur";

		try (PreparedStatement statement = getConnection().prepareStatement(sql))
		{
			statement.setString(1, tag.getTableName());
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next())
			{
				Trigger trigger = new Trigger();

				// Columns map in order: TRIGNAME into tableName, TABNAME into table, TABSCHEMA
				// into schema.
				trigger.setTableName(resultSet.getString(1));
				trigger.setTable(resultSet.getString(2));
				trigger.setSchema(resultSet.getString(3));
				list.add(trigger);
			}
			statement.close();
		}

		return list;
	} // getTriggers()

	// Return the trigger definition

	@Override
	public String formatTriggerDefinition(Trigger trigger, KarmaDBi karmadbi)
	{
		if (trigger == null)
		{
			return null;
		}

		String triggerText = "";

		// In the DB2 SYSCAT.TRIGGERS catalog look for the specific entry by name
		String sql = "select  TRIGNAME, TABNAME, TRIGSCHEMA,  TEXT from SYSCAT.TRIGGERS  where TRIGNAME = ? for read only with ur";

		try (PreparedStatement statement = getConnection().prepareStatement(sql))
		{
			statement.setString(1, trigger.getName());
			ResultSet resultSet = statement.executeQuery();

			// As with procedures, duplicate trigger names leave the TEXT of the last row.
			while (resultSet.next())
			{
				triggerText = resultSet.getString(4);
			}
			statement.close();

		} catch (SQLException e)
		{
			logger.error(e);
			return "<h3>" + e.getMessage() + "</h3><pre>" + e.getSQLState() + "</pre>";
		}

		return triggerText;
	}// formatTriggerDefinition

	// Collect DB Settings

	@Override
	public ArrayList<DBSetting> getSettings(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		// Rows from three views are gathered into one list in order: registry variables, instance
		// config, then database config.
		ArrayList<DBSetting> settings = new ArrayList<DBSetting>();
		PreparedStatement statement = null;

		try
		{
			// Registry <category=Option> <name> <value>

			String sql = "select varchar(REG_VAR_NAME,35) as name, varchar(reg_var_VALUE,35) as value from sysibmadm.REG_VARIABLES";

			statement = getConnection().prepareStatement(sql);

			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				// Category labels Options, DBMCFG and DBCFG tag which view each setting came from.
				settings.add(new DBSetting("Options", resultSet.getString(1), resultSet.getString(2)));
				logger.error("get Settings: " + resultSet.getString(1));
			}
			statement.close();

			// DBMCFG <category=DBMCFG> <name> <value>

			sql = "select varchar(NAME,25) as name, varchar(VALUE,50) as value from sysibmadm.DBMCFG";

			statement = getConnection().prepareStatement(sql);

			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				settings.add(new DBSetting("DBMCFG", resultSet.getString(1), resultSet.getString(2)));
			}
			statement.close();

			// DBCFG <category=DBCFG> <name> <value>

			sql = "select varchar(NAME,25) as name, varchar(VALUE,50) as value from sysibmadm.DBCFG";

			statement = getConnection().prepareStatement(sql);

			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				settings.add(new DBSetting("DBCFG", resultSet.getString(1), resultSet.getString(2)));
			}
			statement.close();

		} catch (SQLException e)
		{
			logger.error(e);
			// Any failure in any of the three queries discards rows already collected and returns
			// null instead of a partial list.
			return null;
		} finally
		{
			// Only the statement held last is closed here; earlier ones were closed inline after
			// their loops.
			if (statement != null) statement.close();
		}

		// Now sort the settings
		Collections.sort(settings, new DBSetting());

		return settings;
	}// getSettings

}
