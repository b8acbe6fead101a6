package com.obnotra.karmadbi.db;

import java.sql.Connection;

public class OracleDBMetaData extends SimpleDBMetaData {

 	public OracleDBMetaData() {
 		super();
 		return;
 	}
  	public OracleDBMetaData(Connection c) {
 		super(c);
 		return;
 	}

}
