/*
 * Adds only the two superclass constructors, so all metadata behaviour is inherited unchanged from
 * SimpleDBMetaData.
 */
package com.obnotra.karmadbi.db;

import java.sql.Connection;

public class KarmaDBiXmlDriverMetaData extends SimpleDBMetaData {

   	public KarmaDBiXmlDriverMetaData() {
   		super();
   		return;
   	}
   	public KarmaDBiXmlDriverMetaData(Connection c) {
   		super(c);
   		return;
   	}

}
