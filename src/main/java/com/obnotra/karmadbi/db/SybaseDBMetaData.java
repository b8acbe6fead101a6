/*
 * Adds no behavior to SimpleDBMetaData; both constructors delegate to its matching constructors.
 */
package com.obnotra.karmadbi.db;

import java.sql.Connection;

public class SybaseDBMetaData extends SimpleDBMetaData {

	public SybaseDBMetaData() {
		super();
	}

	public SybaseDBMetaData(Connection c) {
		super(c);
	}

}
