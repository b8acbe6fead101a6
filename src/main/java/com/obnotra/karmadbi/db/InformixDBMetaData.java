/*
 * Metadata subclass of SimpleDBMetaData whose only change is that useCatalog and useSchema both
 * return false.
 */
package com.obnotra.karmadbi.db;

import java.sql.Connection;

public class InformixDBMetaData extends SimpleDBMetaData {

 	public InformixDBMetaData() {
 		super();
 		return;
 	}
  	public InformixDBMetaData(Connection c) {
 		super(c);
 		return;
 	}

 	public boolean useCatalog() {
		return false;
	}
 	public boolean useSchema() {
 		return false;
 	}
}
