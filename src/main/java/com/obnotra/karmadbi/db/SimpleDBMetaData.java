/*
 * Reads database structure through the connection's JDBC DatabaseMetaData and turns each result
 * row into entity objects or plain strings. It also formats tables, indexes, triggers and
 * procedures as text. Each listing method runs one metadata query, copies named columns row by
 * row, stops early once the KarmaDBi instance reports isStop, and then closes the result set. When
 * the driver reports no catalog support in table definitions, the catalog on the caller's tag is
 * cleared, so those calls change the tag they are given. The format methods call the listing
 * methods and pass the results to DbEntityFormater; if a query fails, they return an HTML fragment
 * holding the message and SQL state.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.entities.Column;
import com.obnotra.karmadbi.db.entities.DBSetting;
import com.obnotra.karmadbi.db.entities.DbEntityFormater;
import com.obnotra.karmadbi.db.entities.Index;
import com.obnotra.karmadbi.db.entities.PrimaryKey;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.ProcedureColumn;
import com.obnotra.karmadbi.db.entities.Schema;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.db.entities.Trigger;
import com.obnotra.miniserver.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SimpleDBMetaData extends DBMetaDataBase 
{
	private static Logger logger = Logger.getLogger(SimpleDBMetaData.class);
	
	public SimpleDBMetaData()  
	{
		super();
	}
	public SimpleDBMetaData(Connection c)  
	{
		super(c);
	}
	
	/**
	 * Builds one string per schema row from Schema.toString. If the driver returns no result set,
	 * the list is empty.
	 */
	public ArrayList<String> getSchemas(KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<String> schemas = new ArrayList<String>();
		
		ResultSet schm = getDatabaseMetaData().getSchemas();
		if (schm == null)
		{
			return schemas;
		}
    	
		// next() runs before the stop check, so when a stop is requested the loop exits with rows
		// left unread; the result set is still closed below.
		while(schm.next() && !karmadbi.isStop())
    	{
    		Schema s = new Schema();
    		try
    		{
    			s.setSchema(schm.getString("TABLE_SCHEM"));    			
    		}   catch(SQLException e) {
    			s.setSchema(""); //$NON-NLS-1$
    		} 
    		
    		try
    		{
    			// A null TABLE_CATALOG leaves the catalog unset rather than storing null.
    			if(schm.getString("TABLE_CATALOG") != null)
    			{
    				s.setCatalog(schm.getString("TABLE_CATALOG")); //$NON-NLS-1$	
    			}
    		} catch(SQLException e) {
	    			s.setCatalog(""); //$NON-NLS-1$	
	    	} 
    			
    		schemas.add(s.toString());
    	}
    	
    	schm.close();
    	schm = null;
		return schemas;
	}
	
	
	public ArrayList<String> getCatalogs(KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<String> catalogs = new ArrayList<String>();
		
		ResultSet cats = getDatabaseMetaData().getCatalogs();
		if (cats == null)
		{
			return catalogs;
		}
		
		String str = null;
		// A catalog that fails to read is stored as an empty string, so the list keeps one entry
		// per row read.
		while(cats.next() && !karmadbi.isStop())
    	{
			try
    		{
				str = cats.getString("TABLE_CAT"); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			str = ""; //$NON-NLS-1$
    		} 
			catalogs.add(str);
    	}
    	
    	cats.close();
    	cats = null;
		return catalogs;
	}
	
	public ArrayList<String> getTableTypes(KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<String> ttlist = new ArrayList<String>();
		
		ResultSet tts = getDatabaseMetaData().getTableTypes();
		if (tts == null)
		{
			return ttlist;
		}
		
		String str = null;
		// Unlike the schema and catalog listings, a failed read here is also logged.
		while(tts.next() && !karmadbi.isStop())
    	{
			try
    		{
				str = tts.getString("TABLE_TYPE"); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			str = ""; //$NON-NLS-1$
    			logger.error("TableTypes: " + e.getMessage()); //$NON-NLS-1$
    		} 
			ttlist.add(str);
    	}
    	
    	tts.close();
    	tts = null;
		return ttlist;
	}
	
	
	public ArrayList getTables(TableTag tag, String[] types, KarmaDBi karmadbi) throws SQLException
	{
		// This changes the caller's tag, so the tag reaches later calls already without its
		// catalog.
		if(!supportsCatalogs()){ tag.setCatalog(null); }
		logger.debug("GET TABLES: C = " +tag.getCatalog()+" S= "+tag.getSchema()+" T= "+tag.getTableName()+" TY= "+types);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$ //$NON-NLS-5$
		ArrayList tables = new ArrayList();
		
		logger.debug("Tables  :  Pre getTables = cat:"+tag.getCatalog()+" schema:"+tag.getSchema()+" tablename: "+tag.getTableName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$        

		// The schema and table name are passed as JDBC search patterns. Per the JDBC API, a null
		// types array means every table type.
		ResultSet tabs = getDatabaseMetaData().getTables(tag.getCatalog(), tag.getSchema(), tag.getTableName(), types);
		
		logger.debug("Tables  :  Post getTables"); //$NON-NLS-1$
		
		if (tabs == null)
		{
			return tables;
		}
		
		while(tabs.next() && !karmadbi.isStop())
    	{
			// Each Table gets the catalog and schema usage flags from the base class.
			Table t = new Table(useCatalog(), useSchema());
			try
    		{
				t.setCatalog(tabs.getString("TABLE_CAT")); //$NON-NLS-1$
				t.setSchema(tabs.getString("TABLE_SCHEM")); //$NON-NLS-1$
				t.setTableName(tabs.getString("TABLE_NAME")); //$NON-NLS-1$
				t.setType(tabs.getString("TABLE_TYPE")); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			logger.error("Tables: " + e.getMessage()); //$NON-NLS-1$
    			logger.debug("Tables ERROR : " + e.getMessage()); //$NON-NLS-1$
    		} 
			// A Table whose fields failed partway through reading is still added with whatever was
			// set.
			tables.add(t);
    	}
    	
    	tabs.close();
    	tabs = null;
		return tables;
	}
	
	/**
	 * This class returns no functions: the list is always empty.
	 */
	public ArrayList<String> getFunctions(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<String> functions = new ArrayList<String>();
		return functions;
	}
	
	public ArrayList getProcedures(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		ArrayList procedures = new ArrayList();
		if(!supportsCatalogs()){ tag.setCatalog(null); }

		ResultSet procs = getDatabaseMetaData().getProcedures(tag.getCatalog(), tag.getSchema(), tag.getTableName());
		if (procs == null)
		{
			return procedures;
		}
		// Each row becomes a Procedure. A failed read still adds the partly filled object.
		while(procs.next() && !karmadbi.isStop())
    	{
			Procedure t = new Procedure(useCatalog(), useSchema());
			try
    		{
				t.setCatalog(procs.getString("PROCEDURE_CAT")); //$NON-NLS-1$
				
				// some drivers name the schema column PROCEDURE_SCHEMA
				try
				{
					t.setSchema(procs.getString("PROCEDURE_SCHEM")); //$NON-NLS-1$
				} catch(SQLException e){
					// If this second name also fails, the SQLException reaches the outer catch,
					// and the procedure name and type are left unset.
					t.setSchema(procs.getString("PROCEDURE_SCHEMA")); //$NON-NLS-1$
				}
				
				// Trims a ';' suffix from the driver's name, e.g. "report;1" becomes "report".
				t.setTableName(procNameClean(procs.getString("PROCEDURE_NAME"))); //$NON-NLS-1$
				t.setType(procs.getString("PROCEDURE_TYPE")); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			logger.error("Procedures: " + e.getMessage()); //$NON-NLS-1$
    		}
			procedures.add(t);
    	}
    	
    	procs.close();
    	procs = null;
		return procedures;
	}
	
	
	
	public ArrayList<ProcedureColumn> getProcedureColumns(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		ArrayList<ProcedureColumn> procCols = new ArrayList<ProcedureColumn>();
		
		String schema = ""; //$NON-NLS-1$
		// A null schema is sent as "". Per JDBC, "" matches only procedures without a schema,
		// whereas null would not narrow the search.
		if (tag.getSchema() != null)
		{ 
			schema = tag.getSchema();
		}
		if(!supportsCatalogs()){ tag.setCatalog(null); }
		
		// The "%" pattern matches every parameter and result column of the matched procedures.
		ResultSet procs = getDatabaseMetaData().getProcedureColumns(tag.getCatalog(), schema, tag.getTableName(), "%"); //$NON-NLS-1$
		if (procs == null)
		{
			return procCols;
		}
		
		while(procs.next() && !karmadbi.isStop())
    	{
			ProcedureColumn pc = new ProcedureColumn();
			
			try
    		{
				pc.setCatalog(procs.getString("PROCEDURE_CAT")); //$NON-NLS-1$
				pc.setSchema(procs.getString("PROCEDURE_SCHEM")); //$NON-NLS-1$
				pc.setTableName(procs.getString("PROCEDURE_NAME")); //$NON-NLS-1$
				pc.setColumnName(procs.getString("COLUMN_NAME")); //$NON-NLS-1$
				// Per JDBC, the getShort and getInt reads return 0 for SQL NULL, so missing sizes
				// and scales become 0.
				pc.setColumnType(procs.getShort("COLUMN_TYPE")); //$NON-NLS-1$
				pc.setDataType(procs.getInt("DATA_TYPE")); //$NON-NLS-1$
				pc.setDataTypeName(procs.getString("TYPE_NAME")); //$NON-NLS-1$
				pc.setPrecision(procs.getInt("PRECISION")); //$NON-NLS-1$
				pc.setLength(procs.getShort("LENGTH")); //$NON-NLS-1$
				pc.setScale(procs.getShort("SCALE")); //$NON-NLS-1$
				pc.setRadix(procs.getShort("RADIX")); //$NON-NLS-1$
				pc.setNullable(procs.getShort("NULLABLE")); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			logger.error("ProcedureColumns: " + e.getMessage()); //$NON-NLS-1$
    		}
			procCols.add(pc);
    	}
    	
    	procs.close();
    	procs = null;
		return procCols;
	}
	
	
	public ArrayList getColumns(TableTag tag, String columnNamePattern, KarmaDBi karmadbi)
			throws SQLException 
	{
		if(!supportsCatalogs()){ tag.setCatalog(null); }
		ArrayList columns = new ArrayList();
		
		logger.debug("Tag: cat,schem,table, colpat = " +tag.getCatalog()+","+tag.getSchema()+", "+tag.getTableName()+", "+columnNamePattern);//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$//$NON-NLS-5$ //$NON-NLS-6$
		
		ResultSet cols = getDatabaseMetaData().getColumns(tag.getCatalog(), tag.getSchema(), tag.getTableName(), columnNamePattern);
		// next() here uses up the first row, so that row is added at once and the loop below
		// carries on from the second row.
		if (cols != null && cols.next())
		{
			if(cols != null){ columns.add(createColumn(cols)); }
		} else
		{
			// nothing found with catalog and schema, retry by table name only
			if (cols != null) { cols.close(); }
			cols = getDatabaseMetaData().getColumns(null, null, tag.getTableName(), columnNamePattern);
		}

		if (cols == null)
		{
			logger.error("Cols is null!"); //$NON-NLS-1$
			return columns;
		}
		
		while (cols.next() && !karmadbi.isStop()) 
		{
			columns.add(createColumn(cols));
		}

		cols.close();
		cols = null;
		return columns;
	}

	/**
	 * Reads the row the cursor is on without moving it, so the caller must already have called
	 * next(). If any read fails, the Column is returned partly filled and setDescription is
	 * skipped.
	 */
	public Column createColumn(ResultSet cols)
	{
		Column c = new Column(useCatalog(), useSchema());
		try 
		{
			c.setCatalog(cols.getString("TABLE_CAT")); //$NON-NLS-1$
			c.setSchema(cols.getString("TABLE_SCHEM")); //$NON-NLS-1$
			c.setTableName(cols.getString("TABLE_NAME")); //$NON-NLS-1$
			c.setName(cols.getString("COLUMN_NAME")); //$NON-NLS-1$
			c.setDataType(cols.getShort("DATA_TYPE")); // java.sql.Types.*; //$NON-NLS-1$
			c.setTypeName(cols.getString("TYPE_NAME")); //$NON-NLS-1$
			c.setColumnSize(cols.getInt("COLUMN_SIZE")); //$NON-NLS-1$
			c.setDecimalDigits(cols.getInt("DECIMAL_DIGITS")); //$NON-NLS-1$
			c.setPrecision(cols.getInt("NUM_PREC_RADIX")); //$NON-NLS-1$
			c.setNullable(cols.getInt("NULLABLE")); //$NON-NLS-1$
			c.setSqlDataType(cols.getInt("SQL_DATA_TYPE")); //$NON-NLS-1$
			c.setSqlDateTimeSub(cols.getInt("SQL_DATETIME_SUB")); //$NON-NLS-1$
			c.setRemarks(cols.getString("REMARKS")); //$NON-NLS-1$
			c.setDefaultValue(cols.getString("COLUMN_DEF")); //$NON-NLS-1$
			c.setMaxLength(cols.getInt("CHAR_OCTET_LENGTH")); //$NON-NLS-1$
			c.setPosition(cols.getInt("ORDINAL_POSITION")); //$NON-NLS-1$
			c.setIsNullable(cols.getString("IS_NULLABLE")); //$NON-NLS-1$
			// Runs after every field is set, since it comes last in the sequence.
			c.setDescription();
		} catch (SQLException e) 
		{
			logger.error("Columns: " + e.getMessage());
		}
		
		return c;
	}
	
	
	public ArrayList getPrimaryKeys(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		if(!supportsCatalogs()){ tag.setCatalog(null); }
		
		ArrayList keys = new ArrayList();
		
		// Each row is one column of the key. KEY_SEQ gives its place in a composite key, e.g. 1
		// and 2 for a two-column key.
		ResultSet pks = getDatabaseMetaData().getPrimaryKeys(tag.getCatalog(), tag.getSchema(), tag.getTableName());
		if (pks == null)
		{
			return keys;
		}
		
		while(pks.next() && !karmadbi.isStop())
    	{
			PrimaryKey p = new PrimaryKey();
			try
    		{
				p.setCatalog(pks.getString("TABLE_CAT")); //$NON-NLS-1$
				p.setSchema(pks.getString("TABLE_SCHEM")); //$NON-NLS-1$
				p.setTableName(pks.getString("TABLE_NAME")); //$NON-NLS-1$
				p.setColumnName(pks.getString("COLUMN_NAME")); //$NON-NLS-1$
				p.setPrimaryKeyName(pks.getString("PK_NAME")); //$NON-NLS-1$
				p.setKeySequence(pks.getShort("KEY_SEQ")); //$NON-NLS-1$
    		}   catch(SQLException e) {
    			logger.error("PrimaryKeys: " + e.getMessage());
    		}
			keys.add(p);
    	}
    	
    	pks.close();
    	pks = null;
		return keys;
	}
	
	public ArrayList getIndexes(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		if(!supportsCatalogs()){ tag.setCatalog(null); }
		
		ArrayList indxs = new ArrayList();
		
		// unique=false asks for all indexes, not only unique ones. approximate=true lets the
		// driver report cached statistics.
		ResultSet ids = getDatabaseMetaData().getIndexInfo(tag.getCatalog(), tag.getSchema(), tag.getTableName(), false, true);
		if (ids == null)
		{
			return indxs;
		}
		
		while(ids.next() && !karmadbi.isStop())
    	{
			Index i = new Index();
			try
    		{
				i.setCatalog(ids.getString("TABLE_CAT")); //$NON-NLS-1$
				i.setSchema(ids.getString("TABLE_SCHEM")); //$NON-NLS-1$
				i.setTableName(ids.getString("TABLE_NAME")); //$NON-NLS-1$
				i.setNonUnique(ids.getBoolean("NON_UNIQUE")); //$NON-NLS-1$
				i.setIndexName(ids.getString("INDEX_NAME")); //$NON-NLS-1$
				i.setType(ids.getShort("TYPE")); //$NON-NLS-1$
				i.setPosition(ids.getShort("ORDINAL_POSITION")); //$NON-NLS-1$
				i.setColumnName(ids.getString("COLUMN_NAME")); //$NON-NLS-1$
				i.setAscDesc(ids.getString("ASC_OR_DESC")); //$NON-NLS-1$
				i.setCardinality(ids.getInt("CARDINALITY")); //$NON-NLS-1$
				// A null or empty PAGES value is stored as 0 and not read as an int.
				if(ids.getString("PAGES") == null || ids.getString("PAGES").length() == 0) //$NON-NLS-1$ //$NON-NLS-2$
				{
					i.setPages(0);
				} else
				{
					i.setPages(ids.getInt("PAGES")); //$NON-NLS-1$	
				}
    		}   catch(SQLException e) {
    			logger.error("Indexes: " + e.getMessage());
    		}
			indxs.add(i);
    	}
    	
    	ids.close();
    	ids = null;
		return indxs;
	}
	

	
	/**
	 * Joins the table's column names with ", ", e.g. id and name give "id, name". A table with no
	 * columns gives an empty string, a null table gives null, and a failed query gives an HTML
	 * error fragment.
	 */
	public String formatFieldList(Table table, KarmaDBi karmadbi)
	{
		if(table == null)
		{
			return null;
		}
		String columnsList = "*"; //$NON-NLS-1$
		List columns = null;
		try
		{
			columns = getColumns(table, null, karmadbi);

			columnsList = ""; //$NON-NLS-1$
			for (ListIterator i = columns.listIterator(); i.hasNext();) 
			{
				Column c = (Column) i.next();
	
				if (!columnsList.equals("")) //$NON-NLS-1$
				{
					columnsList = columnsList + ", "; //$NON-NLS-1$
				}
				columnsList = columnsList + c.getName();
			}
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>"+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return columnsList;
	}

	public String formatTable(Table table, KarmaDBi karmadbi, boolean dups) 
	{
		if(table == null)
		{
			return null;
		}
		
		List columns = null;
		List pKeys = null;
		try
		{
			// Columns are fetched before primary keys. Both calls may clear the catalog on the
			// same table tag.
			columns = getColumns(table, null, karmadbi);
			pKeys = getPrimaryKeys(table, karmadbi);
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>"+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>";
		}

		return DbEntityFormater.describeTable(table, columns, pKeys, dups);
	}
	
	/**
	 * table is not checked for null here. The formatter's output is trimmed and ends with exactly
	 * one newline.
	 */
	public String formatTrigger(Table table, KarmaDBi karmadbi) 
	{
		ArrayList<Trigger> triggers = null;
		try 
		{
			triggers = getTriggers(table, karmadbi);
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>Trigger: "+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return DbEntityFormater.describeTriggers(triggers).trim() + "\n";
	}
	
	public String formatIndex(Table t, KarmaDBi karmadbi)
	{
		List inds = null;
		try
		{
			// Unlike the other format methods, a failed query is only logged, and the formatter is
			// still called with a null list.
			inds = getIndexes(t, karmadbi);
		} catch (SQLException e) 
		{
			logger.error(e);
		}
		return DbEntityFormater.describeIndex(t, inds)+"\n";
	}
	
	/**
	 * Format a procedure for viewing
	 * inputs: proc - the procedure metadata from the database.
	 */
	public String formatProcedureImplementation(Procedure proc, KarmaDBi karmadbi, boolean dups)
	{
		logger.error("formatProcedureImplementation: "+proc); //$NON-NLS-1$
		// In this class the result matches formatProcedureDefinition: the procedure's parameter
		// columns are described by DbEntityFormater.
		if(proc == null)
		{
			return null;
		}
		List procCols = null;
		try
		{
			procCols = getProcedureColumns(proc, karmadbi);
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>"+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>";
		}

		return DbEntityFormater.describeProcedure(proc, procCols, dups);
	}
	
	public String formatProcedureDefinition(Procedure proc, KarmaDBi karmadbi, boolean dups)
	{
		if(proc == null)
		{
			return null;
		}
		
		List procCols = null;
		try 
		{
			procCols = getProcedureColumns(proc, karmadbi);
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>"+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>";
		}
		
		return DbEntityFormater.describeProcedure(proc, procCols, dups);
	}
	
	/**
	 * The generic reader reports that procedures cannot be run.
	 */
	public boolean supportsRun() 
	{
		return false;
	}

	/**
	 * Queried from the driver on every call. A driver error counts as no support, which makes the
	 * listing methods drop the tag's catalog.
	 */
	public boolean supportsCatalogs() 
	{
		try
		{
			return getDatabaseMetaData().supportsCatalogsInTableDefinitions();
		} catch (SQLException e) 
		{
			logger.error(e);
			return false;
		}
	}

	/**
	 * A driver error counts as no schema support.
	 */
	public boolean supportsSchemas() 
	{
		try
		{
			return getDatabaseMetaData().supportsSchemasInTableDefinitions();
		} catch (SQLException e) 
		{
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * No trigger lookup exists at this level, so every table reports no triggers, and
	 * formatTrigger formats an empty list.
	 */
	public ArrayList<Trigger> getTriggers(TableTag tag, KarmaDBi karmadbi) throws SQLException 
	{ 
		ArrayList<Trigger> t = new ArrayList<Trigger>();
		return t;
	}

	public String formatTriggerDefinition(Trigger t, KarmaDBi karmadbi)
	{
		return ""; //$NON-NLS-1$
	}
	/**
	 * Cuts the name at its first ';'. A null or ';'-free name is returned as is.
	 */
	public String procNameClean(String name)
	{
		if (name == null){return name;}
		if(!name.contains(";")){ return name;}//$NON-NLS-1$
		return name.substring(0, name.indexOf(";")); //$NON-NLS-1$
	}
	
	/**
	 * Prints column labels and then each row to standard output, with '|' after each value. SQL
	 * NULL prints as "null". The result set is read to its end but not closed.
	 */
	public static void printResultSet(ResultSet rs)
	{
		try {    
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				pr(rsmd.getColumnLabel(i)+"|");
			}	
			prln();
			while(rs.next())
			{
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					pr(rs.getString(i)+"|");
				}	
				prln();
			}   
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void pr(String s)
	{
		System.out.print(s);
	}

	public static void prln()
	{
		System.out.println();
	}
	
	public static void prln(String s)
	{
		System.out.println(s);
	}

	/**
	 * The generic reader reports a non-Windows database.
	 */
	public boolean isWindows()
	{
		return false;
	}

	/**
	 * No settings are read at this level, so the list is always empty.
	 */
	public ArrayList<DBSetting> getSettings(TableTag tag, KarmaDBi karmadbi) throws SQLException
	{
		return new ArrayList<DBSetting>();
	}
}
