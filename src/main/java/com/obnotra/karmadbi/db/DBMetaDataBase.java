/*
 * Owns the JDBC connection shared by the metadata implementations. The connection is either set
 * directly or opened from a ConnectionInfo through a new NDB. close closes it, swallows any error
 * and clears it, so a second close does nothing. useCatalog and useSchema default to true.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public abstract class DBMetaDataBase implements DBMetaData
{
	Connection connection = null;

	public DBMetaDataBase()
	{
	}

	public DBMetaDataBase(Connection connection)
	{
		setConnection(connection);
	}

	public void close()
	{
		if (getConnection() != null)
		{
			try
			{
				getConnection().close();
			} catch (Exception e)
			{
			}
			setConnection(null);
		}
	}

	public void setConnectionInfo(ConnectionInfo ci, KarmaDBi karmadbi) throws SQLException
	{
		NDB ndbTmp = new NDB( karmadbi );
		setConnection(ndbTmp.getConnection(ci, karmadbi));
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * A connection must be set first, because a null getConnection() makes this call throw
	 * NullPointerException.
	 */
	public DatabaseMetaData getDatabaseMetaData() throws SQLException
	{
		return getConnection().getMetaData();
	}

	public boolean useCatalog()
	{
		return true;
	}

	public boolean useSchema()
	{
		return true;
	}
}
