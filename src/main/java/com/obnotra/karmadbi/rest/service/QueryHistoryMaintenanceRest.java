/*
 * Saves the current query through DBAction.save_db_data using the db_lock, db_sql_name and
 * db_action request parameters, then replies with a Complete status.
 */
package com.obnotra.karmadbi.rest.service;

import com.obnotra.karmadbi.DBAction;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

public class QueryHistoryMaintenanceRest extends AbstractServiceRoute {

	@Override public void run() {
		boolean lock_sql = false;
		DBAction dbAction = new DBAction(this.getKarmaRest().getKarmaDBi());
		
		String actionParam = this.getKarmaDBi().getRequest().getParameter("db_action");
		String action = "U";
		
		String nameSQL = this.getKarmaDBi().getRequest().getParameter("db_sql_name");
		String lock_sql_str = this.getKarmaDBi().getRequest().getParameter("db_lock");

		// Only an exact "Y" locks; an empty name becomes null, and an empty db_action keeps the
		// default "U". equals is called on each value, so each parameter must be present.
		if (lock_sql_str.equals("Y")) lock_sql = true;
		if (nameSQL.equals("")) nameSQL = null;
		
		if (!actionParam.equals("")) {
			action = actionParam;
		}
		
		dbAction.save_db_data(lock_sql, nameSQL, action);
		
		RestStatus restStatus = new RestStatus("Complete", "Complete", true);
		getKarmaRest().jsonReturn(restStatus);
		
	}
	
	@Override public boolean requiresAdmin() {
		return false;
	}
	
}
