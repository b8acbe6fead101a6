/*
 * Holds a mutable, ordered list of SqlStatement objects that callers fill through the live list
 * returned by getSqlStatement. cloneDecoded builds a new list by passing each entry through
 * SqlStatement.cloneDecoded. toString prints the entries only while the list exists.
 */
package com.obnotra.karmadbi.db;

import java.util.Iterator;

public class SqlStatementList {
	
	
	private java.util.ArrayList<SqlStatement> _SqlStatement;
	
	// ----------/
	// - Methods -/
	// ----------/
	
	public SqlStatementList() {
		_SqlStatement = new java.util.ArrayList<SqlStatement>();
	}
	
	public java.util.List<SqlStatement> getSqlStatement() {
		return this._SqlStatement;
	}
	
	/**
	 * After this the getter returns null, so adding through it throws NullPointerException, while
	 * cloneDecoded and toString handle the null.
	 */
	public void deleteSqlStatement() {
		this._SqlStatement = null;
	}
	
	public static SqlStatementList cloneDecoded(SqlStatementList ssl) {
		SqlStatementList sslClone = new SqlStatementList();
		// A null or empty source yields an empty, non-null clone.
		if ((ssl.getSqlStatement() == null) || ((ssl.getSqlStatement().size() == 0))) {
			return sslClone;
		}
		for (Iterator<SqlStatement> it = ssl.getSqlStatement().iterator(); it.hasNext();) {
			SqlStatement sqls = it.next();
			SqlStatement newSqls = SqlStatement.cloneDecoded(sqls);
			// Entries whose decoded clone is null are dropped, so the clone can be shorter than
			// the source.
			if (newSqls == null) {
				continue;
			}
			sslClone.getSqlStatement().add(newSqls);
		}
		return sslClone;
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("<<SqlStatementList");
		
		if (this._SqlStatement != null) {
			str.append(" SqlStatement=");
			str.append(_SqlStatement.toString());
		}
		
		str.append(">>");
		return str.toString();
	}

}
