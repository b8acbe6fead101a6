/*
 * Fetches a stored procedure's definition text from a MySQL server over the connection held by the
 * SimpleDBMetaData base. A failed query comes back as a small HTML fragment rather than an
 * exception, and an empty definition becomes a readable notice.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.miniserver.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySqlDBMetaData extends SimpleDBMetaData {
	private static Logger logger = Logger.getLogger(MySqlDBMetaData.class);
	
	public MySqlDBMetaData() {
		super();
		return;
	}
	public MySqlDBMetaData(Connection c) {
		super(c);
		return;
	}
	/**
	 * Returns null only for a null procedure; every other path returns a non-empty string.
	 */
	public String formatProcedureImplementation(Procedure proc, KarmaDBi karmadbi, boolean dups) {
		if(proc == null) return null;
		String proctext = "";
		PreparedStatement s = null;
		try {
			String sql = "SHOW CREATE PROCEDURE "+proc.getName();
			s = getConnection().prepareStatement(sql);
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				// Column 3 of a SHOW CREATE PROCEDURE row carries the definition text; if several
				// rows came back, the last one wins.
				proctext = rs.getString(3);
			}
			s.close();
		} 
		catch (SQLException e) {
		    logger.error(e);
		    return ("<h3>"+e.getMessage()+"</h3><pre>"+
			        e.getSQLState()+"</pre>");
	   }
		finally {
			if(s != null) {
				try { s.close(); } catch (SQLException e) { logger.error(e); }
			}
		}
       if(proctext == null || proctext.length() == 0) proctext = "The " + proc.getName() + " procedure is known, however we are unable to get it's definition.";
	   return proctext;
	}
}
