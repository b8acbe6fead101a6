/*
 * Returns the source of stored procedures from one user connection as plain text. The name pattern
 * comes from db_data_sel, or from db_data when the selection is empty. Its case is adjusted to how
 * the database stores identifiers, and it is used to look up matching procedures. Each procedure's
 * formatted implementation is appended and followed by a blank line. Errors are answered with a
 * JSON RestStatus instead of text.
 */
package com.obnotra.karmadbi.rest.service.meta;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.Procedure;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.util.ArrayList;
import java.util.ListIterator;

public class MetaRestProcedureCode extends AbstractServiceRoute {
	private static Logger logger = Logger.getLogger(MetaRestProcedureCode.class);
	
	
	@Override
	public void run() {

		StringBuffer code = new StringBuffer();
		KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();


		karmadbi.setStop(false);

		
		String db_data = karmadbi.getRequest().getParameter("db_data");		
		String db_data_sel = karmadbi.getRequest().getParameter("db_data_sel");		
	
		String connection = karmadbi.getRequest().getParameter("Connection");	

		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());

		logger.debug("displayProcedureImplementation-1: db_data/db_data_sel = " + db_data+"/"+db_data_sel);

		
		// When both parameters are null or blank the method returns without writing any response.
		if (db_data == null || db_data.trim().length()==0){
			if (db_data_sel == null || db_data_sel.trim().length() == 0)
				return ;
		}
		
		// A non-blank selection takes precedence over db_data.
		if (db_data_sel == null || db_data_sel.trim().length()==0){
			db_data_sel = db_data;
		}
			
			
		logger.debug("displayProcedureImplementation-2: db_data/db_data_sel = " + db_data+"/"+db_data_sel);		
		
		NDB ndb = new NDB(karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		
		DBMetaData meta = null;
		
		
		try {
			meta = ndb.getDBMetaData(ci, di);

			logger.debug("displayProcedureImplementation-2: meta class = " + meta.getClass().getName());

			if (db_data_sel!=null){
				// For example, "my_proc" becomes "MY_PROC" when the database stores identifiers in
				// upper case; a database storing mixed case keeps the name as typed.
				if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
					db_data_sel = db_data_sel.toUpperCase();			
				} else if (meta.getDatabaseMetaData().storesLowerCaseIdentifiers()) {
					db_data_sel = db_data_sel.toLowerCase();			
				}			
			}
		
		
			ArrayList<Procedure> procedures = meta.getProcedures(new TableTag(db_data_sel), karmadbi);
			logger.debug("displayProcedureImplementation-2: procedures size = " + procedures.size());
						
			// Never changed in the loop, so every procedure is formatted with false.
			boolean dups = false;
			
		
			ListIterator<Procedure>  iterator = procedures.listIterator();
			while (iterator.hasNext()) {
				Procedure p = iterator.next();
				
				code.append( meta.formatProcedureImplementation(p, karmadbi, dups));
				code.append( "\n\n" );
			}
				

			// Closed here on success and in the catch block on failure, so the metadata connection
			// is released either way.
			meta.close();
		} catch (Exception e) {
			logger.error(e);
			if (meta != null) {
				try {
					meta.close();
				} catch (Exception ce) {
					logger.error(ce);
				}
			}
			logger.debug("Error with DB Meta Data Procedure Code");
			RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Procedure Code: "+e.getMessage(),false);
			getKarmaRest().jsonReturn(restStatus);
			return;
		}
		
		// Sends an empty text body when no procedure matches.
		textReturn(code);

	}
	
	

	@Override
	public boolean requiresAdmin() {
		return false;
	}
	

}
