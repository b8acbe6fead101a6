/*
 * Holds one compare finding as five strings: priority, table name, entity type code, entity name
 * and message. The constructors fill these either from plain strings or, given TableTag objects,
 * by working out the type code and name from the entity's runtime class. The short constructors
 * set unused fields to empty strings instead of null.
 */
package com.obnotra.karmadbi.db.entities;

// Used by DBMetaDataCompare to log compare findings
public class DBMetaDataLogEntry
{
	private String priority;
	private String table;
	private String entityType;
	private String entity;
	private String message;

	/**
	 * Priority and entity type are separate fields, so "I" means info as a priority and index as
	 * an entity type without clashing.
	 */
	public final static String PRIORITY_INFO = "I";
	public final static String PRIORITY_WARN = "W";
	public final static String PRIORITY_ERROR = "E";
	public final static String ENTITY_TABLE = "T";
	public final static String ENTITY_INDEX = "I";
	public final static String ENTITY_COLUMN = "C";
	public final static String ENTITY_PROCEDURE = "P";
	public final static String ENTITY_TRIGGER = "Tr";
	public final static String ENTITY_VERSION = "V";
	/**
	 * Used when the entity is none of the five known classes.
	 */
	public final static String ENTITY_UNK = "?";

	public DBMetaDataLogEntry()
	{

	}

	public DBMetaDataLogEntry(String priority, String table, String entityType, String entity, String message)
	{
		this.setPriority(priority);
		this.setTable(table);
		this.setEntityType(entityType);
		this.setEnity(entity);
		this.setMessage(message);
	}

	/**
	 * Checks Column, then Index, Table, Procedure and Trigger, and takes the first class the
	 * entity is an instance of. Any other TableTag gets type ? and its tag() text as the name. For
	 * example, a Table passed as both arguments gives type T, with the table's name in both the
	 * table and entity fields.
	 */
	public DBMetaDataLogEntry(String priority, TableTag table, TableTag entity, String message)
	{
		String entityType = null;
		String entityName = null;

		if (entity instanceof Column)
		{
			entityType = ENTITY_COLUMN;
			entityName = ((Column) entity).getName();

		}
		else if (entity instanceof Index)
		{
			entityType = ENTITY_INDEX;
			entityName = ((Index) entity).getIndexName();
		}
		else if (entity instanceof Table)
		{
			entityType = ENTITY_TABLE;
			entityName = ((Table) entity).getTableName();
		}
		else if (entity instanceof Procedure)
		{
			entityType = ENTITY_PROCEDURE;
			entityName = ((Procedure) entity).getName();
		}
		else if (entity instanceof Trigger)
		{
			entityType = ENTITY_TRIGGER;
			entityName = ((Trigger) entity).getName();
		}
		else
		{
			entityType = ENTITY_UNK;
			entityName = entity.tag();
		}

		this.setPriority(priority);
		// The table field always comes from table.getTableName(), whatever the entity type.
		this.setTable(table.getTableName());
		this.setEntityType(entityType);
		this.setEnity(entityName);
		this.setMessage(message);
	}

	// String message
	public DBMetaDataLogEntry(String priority, String message)
	{
		this.setPriority(priority);
		// Empty strings, not null, mark a message-only finding with no table or entity.
		this.setTable("");
		this.setEntityType("");
		this.setEnity("");
		this.setMessage(message);
	}



	// No Table Findings
	public DBMetaDataLogEntry(String priority, String entityType, String entity, String message)
	{
		// Leaves the table empty for findings that belong to no table, such as version
		// differences.
		this.setPriority(priority);
		this.setTable("");
		this.setEntityType(entityType);
		this.setEnity(entity);
		this.setMessage(message);
	}


	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public String getEntityType()
	{
		return entityType;
	}

	public void setEntityType(String entityType)
	{
		this.entityType = entityType;
	}

	public String getEntity()
	{
		return entity;
	}

	public void setEnity(String enity)
	{
		this.entity = enity;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getTable()
	{
		return table;
	}

	public void setTable(String table)
	{
		this.table = table;
	}

	


}
