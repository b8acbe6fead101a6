/*
 * Returns the logged-in user's saved SQL statements as a JSON array. The list comes from
 * KarmaDBiFactory and passes through SqlStatementList.cloneDecoded before it is sent.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.db.SqlStatement;
import com.obnotra.karmadbi.db.SqlStatementList;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.util.List;

public class QueryHistoryRest extends AbstractServiceRoute {
	
	@Override public void run() {
		String[] emptyArray = {};
		
		// get users list
		SqlStatementList ssl = KarmaDBiFactory.getUserSqlStatementList(this.getKarmaRest().getRestUser().getUser());
		// A missing list and a missing inner statement list both give an empty JSON array.
		if (ssl == null) {
			this.jsonReturn(emptyArray);
			return;
		}

		List<SqlStatement> ssle = ssl.getSqlStatement();
		if (ssle == null) {
			this.jsonReturn(emptyArray);
			return;
		}

		// decode
		SqlStatementList newSsl = SqlStatementList.cloneDecoded(ssl);
		// Clearing these locals only drops the references; the reply is not affected.
		ssl = null;

		List<SqlStatement> newSsle = newSsl.getSqlStatement();

		this.jsonReturn(newSsle.toArray());

		newSsle = null;
	} // end run method

	
	@Override public  boolean requiresAdmin() {
		return false;
	}

} // end class
