/*
 * Holds a saved SQL statement with its id, name, lock flag and last-run text, and keeps the SQL
 * body URL-encoded in the charset from KarmaDBiProperties. setSql encodes and getSql decodes,
 * while getSqlEncoded, setSqlEncoded and setDecodedSql read and write the stored field as it is.
 */
package com.obnotra.karmadbi.db;

import com.obnotra.karmadbi.KarmaDBiProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SqlStatement {

	private String _Id;
	private String _Name;
	private Boolean _Locked;
	private String _Sql;
	private String _LastRan;
	
	
	public String getId() {
		return _Id;
	}
	public void setId(String _Id) {
		this._Id = _Id;
	}
	public String getName() {
		return _Name;
	}
	public void setName(String _Name) {
		this._Name = _Name;
	}
	public Boolean getLocked() {
		return _Locked;
	}
	public void setLocked(Boolean _Locked) {
		this._Locked = _Locked;
	}
	public String getLastRan() {
		return _LastRan;
	}
	public void setLastRan(String _LastRan) {
		this._LastRan = _LastRan;
	}
	public String getSqlEncoded() {
		return _Sql;
	}
	/**
	 * Decodes the stored text, so "SELECT+1" becomes "SELECT 1". If decoding throws for any
	 * reason, the stored text is returned unchanged.
	 */
	public String getSql() {
		String s = null;
		try{
			s = URLDecoder.decode(_Sql, KarmaDBiProperties.getEncodingType());
		} catch (Exception e)
		{
			return _Sql;
		}
		return s;
	}
	public void setSqlEncoded(String _Sql) {
		this._Sql = _Sql;
	}
	/**
	 * Encodes with URLEncoder, so spaces become "+" and reserved characters become %XX. If the
	 * charset is unsupported, the stack trace is printed and the previous value is kept.
	 */
	public void setSql(String _Sql) {
		try {
			this._Sql = URLEncoder.encode(_Sql, KarmaDBiProperties.getEncodingType());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the text without encoding, so afterwards the field holds plain SQL.
	 */
	public void setDecodedSql(String _Sql) {
		this._Sql = _Sql;
	}
	
	/**
	 * Returns null when the source's decoded SQL is null; otherwise it copies each field into a
	 * new statement whose stored SQL is the decoded text. The id, last-run, lock flag and name are
	 * dereferenced, so each must be non-null.
	 */
	public static SqlStatement cloneDecoded(SqlStatement source)
	{
		if (source.getSql() == null){return null;}
		SqlStatement sqlCloned = new SqlStatement();
		sqlCloned.setId(new String(source.getId()));
		sqlCloned.setLastRan(new String(source.getLastRan()));
		sqlCloned.setLocked(new Boolean(source.getLocked().booleanValue()));
		sqlCloned.setName(new String(source.getName()));
		sqlCloned.setDecodedSql(new String(source.getSql()));
		
		return sqlCloned;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer("<<SqlStatement");
		if(_Id != null){ sb.append(" id="); sb.append(_Id.toString()); }
		if(_Name != null){ sb.append(" name="); sb.append(_Name.toString()); }
		if(_Locked != null){ sb.append(" locked="); sb.append(_Locked.toString()); }
		if(_Sql != null){ sb.append(" sql="); sb.append(_Sql.toString()); }
		if(_LastRan != null){ sb.append(" lastRan="); sb.append(_LastRan.toString()); }
		sb.append(">>");
		return sb.toString();
		
	}
	
}
