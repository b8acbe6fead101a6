package com.obnotra.karmadbi.db.entities;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.rest.service.meta.MetaRestCompare;
import com.obnotra.miniserver.util.Logger;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Compares two databases' metadata and collects findings. Call setCompare before run; findings
 * build up in one logger for the object's lifetime, so use a fresh instance per compare.
 */
public class DBMetaDataCompare implements Runnable
{
	private static Logger logger = Logger.getLogger(DBMetaDataCompare.class);
	private KarmaDBi karmadbi;
	private DBMetaInformation db1, db2;
	private DBMetaData DBMetaData1 = null;
	private DBMetaData DBMetaData2 = null;
	private HashMap<String, Object> compareInfo = null;
	private DBMetaDataLogger log = new DBMetaDataLogger();
	private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Compare 2 DBMetaData objects
	 * 
	 * @param m1 A DBMetaData obejct for database 1
	 * @param db1 a DBMetaInformation object for database 1
	 * @param m2 a DBMetaData object for database 2
	 * @param db2 a DBMetaInformation object for database 2
	 * @param compareInfo Hashmap object to pass data in and have updated during compare
	 */
	public void setCompare(KarmaDBi k, DBMetaData m1, DBMetaInformation db1, DBMetaData m2, DBMetaInformation db2, HashMap<String, Object> compareInfo)
	{	
		// "Start Compare" and "Complete" are recorded as info findings, so they appear in the
		// findings list along with the differences.
		this.karmadbi = k;
		pr("Start Compare");
		this.setDBMetaInformation1(db1);
		this.setDBMetaInformation2(db2);
		this.setDBMetaData1(m1);
		this.setDBMetaData2(m2);
		// The caller's map is kept and written to in run, not copied, so the caller sees the
		// status and findings appear in it.
		this.compareInfo = compareInfo;
		pr("Complete");
	}

	@Override
	public void run()
	{
		// The status and findings are written only after every compare step returns. A step that
		// throws leaves the status unset and nothing cached.
		compare();
		
		this.compareInfo.put("status", "Complete");
		this.compareInfo.put("statusDate", dateFmt.format(new Date()));
		this.compareInfo.put("findings", this.getFindings());
		
		// The result is cached under the pair of connection URLs, in db1, db2 order.
		MetaRestCompare.cacheMetaData(this.getDBMetaInformation1().getConnection().getUrl(), this.getDBMetaInformation2().getConnection().getUrl(), this.compareInfo);
	}

	private void compare()
	{
		 compareVersions();
		 compareSettings();
		 compareCatalogs();
		 compareSchemas();
		 compareTables();
		 compareProcedures();
	}

	private void compareSettings()
	{
		pr("Compare Settings");
		
		// If settings are missing on either side, the step stops after one finding.
		DBSetting [] setting1 = db1.getSettings();
		DBSetting [] setting2 = db2.getSettings();
		
		if (setting1 == null && setting2 == null)
		{
			log.warn("Configuration Options are not avaiable for this database");
			return;
		}
		
		if (setting1 == null && setting2 != null)
		{
			log.error("Configuration not available for " + db1.getConnectionLabel());
			return;
		}
		
		if (setting1 != null && setting2 == null)
		{
			log.error("Configuration not available for " + db2.getConnectionLabel());
			return;
		}
		
		// Find setting in DB1 and make sure they are in DB2
		for (int i = 0; i < setting1.length ; i++)
		{
			DBSetting s1 = setting1[i];
			DBSetting s2 = DBSetting.findByKey(setting2, s1);
			if (s2 == null)
			{
				log.error("Option " + s1.toString() + " Not found in " + db2.getConnectionLabel());
			}
			else if (s1.compareEquals(s2)== false)
			{
				log.error("Option " + s1.toString() + " Does not match " + s2.toString());
			}
		}
		
		// Find option in DB2 and make sure they are in DB1
		for (int i = 0; i < setting2.length ; i++)
		{
			DBSetting s2 = setting2[i];
			DBSetting s1 = DBSetting.findByKey(setting1, s2);
			
			if (s1 == null)
			{
				log.error("Option " + s2.toString() + " Not found in " + db1.getConnectionLabel());
			}	
		}
		
		
	}

	private void compareCatalogs()
	{
		pr("Compare Catalogs");
	}

	private void compareSchemas()
	{
		pr("Compare Schemas");
	}

	private void compareVersions()
	{
		// These -1 and "" defaults stay in place when metadata cannot be read. The checks below
		// then report them as mismatches, and a negative db1 number is reported even when both
		// sides match.
		int db1Major = -1, db1Minor = -1, db2Major = -1, db2Minor = -1;
		String productName1 = "", productName2 = "";
		String productVersion1 = "", productVersion2 = "";

		try
		{
			db1Major = DBMetaData1.getDatabaseMetaData().getDatabaseMajorVersion();
			db1Minor = DBMetaData1.getDatabaseMetaData().getDatabaseMinorVersion();
			db2Major = DBMetaData2.getDatabaseMetaData().getDatabaseMajorVersion();
			db2Minor = DBMetaData2.getDatabaseMetaData().getDatabaseMinorVersion();

			productName1 = DBMetaData1.getDatabaseMetaData().getDatabaseProductName();
			productVersion1 = DBMetaData1.getDatabaseMetaData().getDatabaseProductVersion();
			productName2 = DBMetaData2.getDatabaseMetaData().getDatabaseProductName();
			productVersion2 = DBMetaData2.getDatabaseMetaData().getDatabaseProductVersion();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.error("V", "Version", "Error getting Version Information: " + e.getMessage());
		}

		if (db1Major < 0 || db1Major != db2Major)
		{
			log.error("V", "Version Major Number", "Versions do not match: " + db1Major + " vs " + db2Major);
		}

		if (db1Minor < 0 || db1Minor != db2Minor)
		{
			log.error("V", "Version Minor Number", "Versions do not match: " + db1Minor + " vs " + db2Minor);
		}

		// A blank product name on db1 counts as a mismatch. A null one skips the check.
		if (productName1 != null && (productName1.trim().length() == 0 || !productName1.equals(productName2)))
		{
			log.error("V", "Version Product Names", "Versions do not match: " + productName1 + " vs " + productName2);
		}

		if (productVersion1 != null && (productVersion1.trim().length() == 0 || !productVersion1.equals(productVersion2)))
		{
			log.error("V", "Version Names", "Versions do not match: " + productVersion1 + " vs " + productVersion2);
		}


	}

	private void compareTables()
	{
		int cnt = 0;
		Table[] tables1 = this.db1.getTables();
		Table[] tables2 = this.db2.getTables();

		// Find Table in DB1 and make sure they are in DB2
		for (Table t1 : tables1)
		{
			Table t2 = this.findTable(tables2, t1.getTableName());

			if (t2 == null)
			{
				log.error(t1, t1, "Found in " + db1.getConnectionLabel() + " Missing in " + db2.getConnectionLabel());
			}
			else
			{
				// Table in database 2. Compare structure.
				compareTable(t1);
			}
		}

		// Find Table in DB2 and make sure they are in DB1
		for (Table t2 : tables2)
		{
			Table t1 = this.findTable(tables1, t2.getTableName());
			if (t1 == null)
			{
				log.error(t2, t2, " - Found in " + db2.getConnectionLabel() + " Missing in " + db1.getConnectionLabel());
			}
		}
	}

	private void compareTable(Table table)
	{

		ArrayList<Column> columns1 = null;
		ArrayList<Column> columns2 = null;

		ArrayList<PrimaryKey> pKeys1 = null;
		ArrayList<PrimaryKey> pKeys2 = null;

		ArrayList<Index> index1 = null;
		ArrayList<Index> index2 = null;

		ArrayList<Trigger> trigger1 = null;
		ArrayList<Trigger> trigger2 = null;

		try
		{
			// If a load throws, the error is logged and the compare steps for this table are skipped.
			columns1 = DBMetaData1.getColumns(table, null, karmadbi);
			pKeys1 = DBMetaData1.getPrimaryKeys(table, karmadbi);
			index1 = DBMetaData1.getIndexes(table, karmadbi);
			trigger1 = DBMetaData1.getTriggers(table, karmadbi);

			columns2 = DBMetaData2.getColumns(table, null, karmadbi);
			pKeys2 = DBMetaData2.getPrimaryKeys(table, karmadbi);
			index2 = DBMetaData2.getIndexes(table, karmadbi);
			trigger2 = DBMetaData2.getTriggers(table, karmadbi);
		}
		catch (SQLException e)
		{
			log.error("ERROR: Can not load columns");
			return;
		}

		// Compare columns
		compareColumn(table, columns1, columns2);

		// Compare indexes
		compareIndex(table, index1, index2);

		compareTrigger(table, trigger1, trigger2);
	}

	private void compareColumn(Table table, ArrayList<Column> column1, ArrayList<Column> column2)
	{
		// Compare Table 1's columns to table 2
		for (Column c1 : column1)
		{
			Column c2 = findColumn(column2, c1.getName());

			if (c2 == null)
			{
				log.error(table, c1, " Missing from Table 2");
			}
			else
			{
				if (c1.allowsNulls() != c2.allowsNulls())
				{
					log.error(table, c1, " Allow Nulls " + c1.allowsNulls() + " != " + c2.allowsNulls());
				}
				if (c1.getColumnSize() != c2.getColumnSize())
				{
					log.error(table, c1, " Column Size " + c1.getColumnSize() + " != " + c2.getColumnSize());
				}
				if (c1.getDataType() != c2.getDataType())
				{
					log.error(table, c1, " Data Type " + c1.getDataType() + " != " + c2.getDataType());
				}
				if (c1.getDecimalDigits() != c2.getDecimalDigits())
				{
					log.error(table, c1, " Decimal Digits " + c1.getDecimalDigits() + " != " + c2.getDecimalDigits());
				}
				if (c1.getMaxLength() != c2.getMaxLength())
				{
					log.error(table, c1, " Max Length " + c1.getMaxLength() + " != " + c2.getMaxLength());
				}
				if (c1.getNullable() != c2.getNullable())
				{
					log.error(table, c1, " Nullable " + c1.getNullable() + " != " + c2.getNullable());
				}
				if (c1.getPosition() != c2.getPosition())
				{
					log.warn(table, c1, " Position " + c1.getPosition() + " != " + c2.getPosition());
				}
				if (c1.getPrecision() != c2.getPrecision())
				{
					log.error(table, c1, " Precision " + c1.getPrecision() + " != " + c2.getPrecision());
				}
				if (c1.getTypeName().equals(c2.getTypeName()) == false)
				{
					log.error(table, c1, " Type " + c1.getTypeName() + " != " + c2.getTypeName());
				}
			}
		}

		// Compare Table 2's columns to table 1
		for (Column c2 : column2)
		{
			Column c1 = findColumn(column1, c2.getName());
			if (c1 == null)
			{
				log.error(table, c2, " Missing from Table 1");
			}
		}

	}

	private Column findColumn(ArrayList<Column> columns, String columnName)
	{
		for (Column c : columns)
		{
			if (c.getName().equals(columnName))
			{
				return c;
			}
		}
		return null;
	}

	private void compareIndex(Table table, ArrayList<Index> index1, ArrayList<Index> index2)
	{
		// Make a unique list of indexName's
		String[] indexNames1 = this.getUniqueIndexNames(index1);
		String[] indexNames2 = this.getUniqueIndexNames(index2);

		// Compare Index on table 1 to index on table 2
		for (String indexName : indexNames1)
		{
			// An index counts as present when each of its column entries equals some entry on the
			// other side, whatever that entry's index name is.
			boolean found = containsIndex(indexName, index1, indexNames2, index2);
			if (!found)
			{
				log.error(table.getTableName(), "I", indexName, indexName + " Missing or different from Table 2");
			}
		}

		// Compare Index on table 2 to index on table 1
		for (String indexName : indexNames2)
		{
			boolean found = containsIndex(indexName, index2,indexNames1, index1);
			if (!found)
			{
				log.error(table.getTableName(), "I", indexName, indexName + " Missing or different from Table 1");
			}
		}

	}

	/*
	 * Get a list of unique index names from a list of all columns in an index.
	 */
	private String[] getUniqueIndexNames(ArrayList<Index> indexlist)
	{
		HashMap<String, String> uniqueIndexNames = new HashMap<String, String>();

		for (Index i : indexlist)
		{
			if (i != null && i.getIndexName() != null)
			{
				uniqueIndexNames.put(i.getIndexName(), i.getIndexName());
			}
		}
		String[] indexNames = uniqueIndexNames.keySet().toArray(new String[uniqueIndexNames.keySet().size()]);
		return indexNames;
	}

	/*
	 * Check to see if an index exists in another index list by comparing the columns
	 */
	private boolean containsIndex(String indexName, ArrayList<Index> indexlist1, String[] indexNames2, ArrayList<Index> indexlist2)
	{
		// For each column of the index in list 1, try to find an equivalent entry in list 2
		
		if (indexlist1 == null || indexlist2 == null)
		{
			return false;
		}
		
		// For each col in index Name 1
		for (Index i : indexlist1)
		{
			if (i.getIndexName() != null && i.getIndexName().equals(indexName))
			{
				// Column Index Name matches the Index name we are checking
				boolean found = false;
				
				// Loop through Index 2 Names 
				for (int j = 0; j < indexNames2.length && found == false; j++)
				{
					String indexName2 = indexNames2[j];
					
					// This one Col is for Index2
					for (int k = 0 ; k < indexlist2.size() && found == false; k++)
					{
						Index i2 = indexlist2.get(k);
						
						if (i2 != null  && i != null && i2.getIndexName() != null && i2.getIndexName().equals(indexName2) && i.equalTo(i2))
						{
							// We have found the Index name we are dealing with and column
							// is equal.. this is what we are looking for
							found = true;
						}
					}
				}
				
				if (found == false)
				{
					return false;
				}
			}
		}
		
		// Didnt find any misses.
		return true;
	}

	private void compareTrigger(Table table, ArrayList<Trigger> triggerList1, ArrayList<Trigger> triggerList2)
	{
		// Compare Trigger on table 1 to trigger on table 2
		for (Trigger t1 : triggerList1)
		{
			Trigger t2 = this.findTrigger(triggerList2, t1.getName());

			if (t2 == null)
			{
				log.error(table, t1, " Missing from Table 2");
			}
			else
			{
				String triggerCode1 = DBMetaData1.formatTriggerDefinition(t1, karmadbi);
				String triggerCode2 = DBMetaData2.formatTriggerDefinition(t2, karmadbi);
				
				// Trigger definitions must match exactly, including whitespace and case. A null
				// definition from db1 skips the check.
				if (triggerCode1 != null && !triggerCode1.equals(triggerCode2))
				{
					log.error(table, t1, " Trigger definintion does not match.");
				}
			}
		}

		// Compare Trigger on table 2 to trigger on table 1
		for (Trigger t2 : triggerList2)
		{
			Trigger t1 = this.findTrigger(triggerList1, t2.getName());

			if (t1 == null)
			{
				log.error(table, t2, " Missing from Table 1");
			}
		}

	}

	private Trigger findTrigger(ArrayList<Trigger> triggerList, String triggerName)
	{
		for (Trigger t : triggerList)
		{
			if (t.getName().equals(triggerName))
			{
				return t;
			}
		}
		return null;
	}

	private void compareProcedures()
	{
		int cnt = 0;

		// The same "%" tag is used for both databases.
		TableTag tag = new TableTag("%");
		ArrayList<Procedure> proceduresList1 = new ArrayList<Procedure>();
		ArrayList<Procedure> proceduresList2 = new ArrayList<Procedure>();

		// Both lists start empty. If either fetch throws, the error is logged and the procedure
		// compare stops.
		try
		{
			proceduresList1 = DBMetaData1.getProcedures(tag, karmadbi);
			proceduresList2 = DBMetaData2.getProcedures(tag, karmadbi);
		}
		catch (SQLException e)
		{
			log.error("Can not get Procedure Lists");
			return;
		}

		// Find Procedure in DB1 and make sure they are in DB2
		for (Procedure p1 : proceduresList1)
		{
			Procedure p2 = this.findProcedure(proceduresList2, p1.getName());

			if (p2 == null)
			{
				log.error(p1, p1, "Found in " + db1.getConnectionLabel() + " Missing in " + db2.getConnectionLabel());
			}
			else
			{
				// Procedure in database 2. Compare implementation.
				compareProcedure(p1); // Procedure 1 and 2 are the same
			}
		}

		// Find Procedure in DB2 and make sure they are in DB1
		for (Procedure p2 : proceduresList2)
		{
			Procedure p1 = this.findProcedure(proceduresList1, p2.getName());
			if (p1 == null)
			{
				log.error(p2, p2, " - Found in " + db2.getConnectionLabel() + " Missing in " + db1.getConnectionLabel());
			}
		}
		
	}

	private Procedure findProcedure(ArrayList<Procedure> procedureList, String procedureName)
	{
		for (Procedure p : procedureList)
		{
			if (p.getName().equals(procedureName))
			{
				return p;
			}
		}
		return null;
	}

	private void compareProcedure(Procedure procedure)
	{
		String procCode1 = DBMetaData1.formatProcedureImplementation(procedure, karmadbi, false);
		String procCode2 = DBMetaData2.formatProcedureImplementation(procedure, karmadbi, false);

		if (procCode1 == null && procCode2 == null)
		{
			log.error(procedure, procedure, " Both Procs are Null");
		}
		else if (procCode1 == null || procCode2 == null)
		{
			log.error(procedure, procedure, " One of the Procs is Null");
		}
		else
		{
			// Blank means length 0 before trimming, so whitespace-only code does not count as
			// blank here.
			if (procCode1 != null &&  procCode1.length() == 0)
			{
				log.error(procedure, procedure, " Procedure 1 is blank");
			}
			else if (procCode2 != null &&  procCode2.length() == 0)
			{
				log.error(procedure, procedure, " Procedure 2 is blank");
			}
			else if (procCode1.trim().replaceAll("\\s+", " ").equalsIgnoreCase(procCode2.trim().replaceAll("\\s+", " ")) == false)
			{
				log.error(procedure, procedure, " Procedure definintion does not match.");
				logger.debug(procCode1);
				logger.debug(procCode2);
			}
		}
		
		
	}

	private void setDBMetaInformation1(DBMetaInformation d1)
	{
		this.db1 = d1;
	}

	private void setDBMetaInformation2(DBMetaInformation d2)
	{
		this.db2 = d2;
	}

	private DBMetaInformation getDBMetaInformation1()
	{
		return this.db1;
	}

	private DBMetaInformation getDBMetaInformation2()
	{
		return this.db2;
	}

	public DBMetaData getDBMetaData1()
	{
		return DBMetaData1;
	}

	public void setDBMetaData1(DBMetaData dBMetaData1)
	{
		DBMetaData1 = dBMetaData1;
	}

	public DBMetaData getDBMetaData2()
	{
		return DBMetaData2;
	}

	public void setDBMetaData2(DBMetaData dBMetaData2)
	{
		DBMetaData2 = dBMetaData2;
	}

	// Console out and store in the findings log
	public void pr(String s)
	{
		System.out.println(s);
		log.info(s);
	}

	/**
	 * Return a list of all the finding discoverd during the compare.
	 * 
	 * @return array of all findings
	 */
	public DBMetaDataLogEntry[] getFindings()
	{
		// Returns a new array in the order the findings were logged; later findings do not change
		// it.
		return log.toArray();
	}
	
	private Table findTable(Table[] tables, String name)
	{
		for (Table t : tables)
		{
			if (t.getTableName().contentEquals(name))
			{
				return t;
			}
		}

		return null;
	}
	
}
