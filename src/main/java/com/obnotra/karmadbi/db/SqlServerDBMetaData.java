/*
 * Uses the generic metadata reader for SQL Server. For procedure source, it runs the sp_helptext
 * system procedure on the shared connection instead of describing parameter columns. Both
 * supportsRun and isWindows return true here.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.miniserver.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlServerDBMetaData extends SimpleDBMetaData 
{
	private static Logger logger = Logger.getLogger(SqlServerDBMetaData.class);
	
	public SqlServerDBMetaData() 
	{
		super();
	}

	
	public SqlServerDBMetaData(Connection c) 
	{
		super(c);
	}

	public String formatProcedureImplementation(Procedure proc,
			KarmaDBi karmadbi, boolean dups) {
		
		if(proc == null)
		{
			return null;
		}
		StringBuffer proctext = new StringBuffer();
		PreparedStatement s = null;
		try 
		{	
			// The procedure name is bound as a parameter. The returned rows are appended in order,
			// with nothing added between them.
			String sql = "EXEC sp_helptext ?";
			s = getConnection().prepareStatement(sql);
			s.setString(1, proc.getName());
			
			ResultSet rs = s.executeQuery();
			while(rs.next())
			{
				proctext.append(rs.getString(1));
			}
			s.close();
		} catch (SQLException e) 
		{
			logger.error(e);
			return "<h3>"+e.getMessage()+"</h3><pre>"+e.getSQLState()+"</pre>";
		} finally
		{
			if(s != null)
			{
				try
				{
					s.close();
				} catch (SQLException e)
				{
					logger.error(e);
				}
			}
		}
		
		// Empty output from sp_helptext becomes a message naming the procedure, so callers always
		// get text back.
		if(proctext == null || proctext.length() == 0)
		{
			proctext = new StringBuffer("The "+proc.getName()+" procedure is known, however we are unable to get it's definition.");
		}
		
		return proctext.toString();
	} 

	public boolean supportsRun() {
		return true;
	}
	
	public boolean isWindows()
	{
		return true;
	}
}
