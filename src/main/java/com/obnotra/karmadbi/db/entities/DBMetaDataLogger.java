/*
 * Collects compare findings in memory, in the order they are logged. Each method builds one
 * DBMetaDataLogEntry with a fixed priority of info, warn or error and appends it. Entries are
 * never removed, and toArray hands out a copy of the list as an array.
 */
package com.obnotra.karmadbi.db.entities;

import java.util.ArrayList;

public class DBMetaDataLogger
{
	/**
	 * Grows for the life of the logger, since nothing here removes or clears entries.
	 */
	private ArrayList<DBMetaDataLogEntry> findings = new ArrayList<DBMetaDataLogEntry>();

	/////// String based messages
	
	public void info(String table, String entityType, String entity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_INFO, table, entityType, entity, message));
	}
	
	public void info(String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_INFO, message));
	}
	
	public void warn(String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_WARN, message));
	}
	
	public void warn(String table, String entityType, String entity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_WARN, table, entityType, entity, message));
	}
	
	public void error(String table, String entityType, String entity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_ERROR, table, entityType, entity, message));
	}
	
	/////// Entity based messages
	
	public void info(Table table, TableTag enity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_INFO, table, enity, message));
	}

	public void warn(Table table, TableTag enity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_WARN, table,enity, message));
	}

	public void error(Table table, TableTag enity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_ERROR, table, enity, message));
	}

	/**
	 * A Procedure goes where the entry expects a table, so the finding's table field comes from
	 * the procedure's getTableName.
	 */
	public void error(Procedure proc, TableTag enity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_ERROR, proc, enity, message));
	}
	
	/**
	 * Three strings mean a finding with no table: entity type, entity name and message.
	 */
	public void error(String entityType, String enity, String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_ERROR, entityType, enity, message));
	}
	
	public void error(String message)
	{
		this.findings.add(new DBMetaDataLogEntry(DBMetaDataLogEntry.PRIORITY_ERROR, message));
	}

	public DBMetaDataLogEntry[] toArray()
	{
		// Sizing the target array to the list makes toArray fill and return it, so callers get a
		// new array that later logging does not change.
		return findings.toArray(new DBMetaDataLogEntry[findings.size()]);
	}
}
