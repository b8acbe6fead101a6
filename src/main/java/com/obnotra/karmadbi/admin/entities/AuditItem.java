/*
 * Holds one audit record as plain strings: the date and user, the database login and connection
 * used, and the SQL text. Each field has its own getter and setter, with no checks or conversions,
 * so null and empty values are stored as given.
 */
package com.obnotra.karmadbi.admin.entities;

public class AuditItem
{
	private String date;
	private String user;

	private String dbLogin;
	private String dbConnection;

	private String sql;

	public AuditItem()
	{
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String uer)
	{
		this.user = uer;
	}

	public String getDbLogin()
	{
		return dbLogin;
	}

	public void setDbLogin(String dbLogin)
	{
		this.dbLogin = dbLogin;
	}

	public String getDbConnection()
	{
		return dbConnection;
	}

	public void setDbConnection(String dbConnection)
	{
		this.dbConnection = dbConnection;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

}
