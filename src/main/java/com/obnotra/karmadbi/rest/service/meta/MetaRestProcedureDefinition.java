/*
 * Serves a REST request that returns the text definitions of the stored procedures matching a tag
 * given in the db_data parameter. run() resolves the caller's named connection and its driver,
 * opens database metadata through an NDB bound to the request's KarmaDBi with the configured
 * maximum query time, and folds the tag to the identifier case the database stores. It then
 * appends each matching procedure's formatted definition and sends the collected text as plain
 * text. If reading metadata throws, it sends a JSON RestStatus with success false instead.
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

/**
* Get Procedure Definition
* 
* <pre><code>
* Gets the Procedure Definition 
* 
* INPUT: 
*   Parameters:
*       Connection          == Connection name from sessions connections
* 		db_data=schemaTag   == (SEE Database.getProcedures(TableTag))
*                      	   acts as the start of the search pattern 
* 
* OUTPUT: 
*       Procedure Definition
*       MIME type: text/plain
*   
* 
* NDB calls:
* 		DBMetaData meta = ndb.getDBMetaData(ci, di);	
*		String procedureDefinition = meta.formatProcedureDefinition(Procedure)
*       Using: meta.getProcedures(TableTag ...)
* </code></pre>
* 
* 
* 
* Procedure Definition:
* 
* @see com.obnotra.karmadbi.rest.service.meta.MetaRestProcedureDefinition
* @see com.obnotra.karmadbi.db.entities.Procedure
* 
* 
* 
*/
public class MetaRestProcedureDefinition extends AbstractServiceRoute {
  
  private static Logger logger = Logger.getLogger(MetaRestProcedureDefinition.class);

  @Override
  public void run() {
    
    StringBuffer output = new StringBuffer();
    
    KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
    // Resets the stop flag on the request's KarmaDBi before any metadata work begins.
    karmadbi.setStop(false);
    
    String db_data = karmadbi.getRequest().getParameter("db_data");
    String connection = karmadbi.getRequest().getParameter("Connection");
    
    // The connection is looked up by name among the current user's connections, and its type
    // selects the driver info.
    ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
    
    DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
    
    DBMetaData meta = null;

    logger.debug("procedure definition: db_data: " + db_data);
    
    // A blank or whitespace-only tag ends the request here, before an NDB is created and without
    // calling textReturn or jsonReturn.
    if( null == db_data || db_data.trim().length() == 0 ) {
        return;
    }
    
    NDB ndb = new NDB(karmadbi);
    ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
    
    try {
      meta = ndb.getDBMetaData(ci, di);
      
      // Matches the tag to how the database stores unquoted identifiers, for example "hr.payroll"
      // becomes "HR.PAYROLL" on an upper-case database; on a mixed-case database it stays as
      // typed.
      if( meta.getDatabaseMetaData().storesUpperCaseIdentifiers() ) {
          db_data = db_data.toUpperCase();
      } else if(meta.getDatabaseMetaData().storesLowerCaseIdentifiers() ){
          db_data = db_data.toLowerCase();
      }

      ArrayList<Procedure> procedures = meta.getProcedures(new TableTag(db_data), karmadbi);
      ListIterator<Procedure> procedureIterator = procedures.listIterator();
      
      while( procedureIterator.hasNext() ) {
          Procedure procedure = procedureIterator.next();
          // A blank line separates each definition from the next; with no matches the output stays
          // empty and an empty text body is returned.
          output.append(meta.formatProcedureDefinition(procedure, karmadbi, false));
          output.append("\n\n");
      }
      meta.close();
    } catch (Exception e) {
        logger.error(e);
        logger.debug("Error with DB Meta Data");
        // meta is still null when getDBMetaData itself threw, so there is nothing to close; a
        // failing close is only logged so the error response still goes out.
        if( meta != null ) {
            try {
                meta.close();
            } catch (Exception closeEx) {
                logger.error(closeEx);
            }
        }
        // The exception message is passed back to the client inside the JSON status.
        RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Procedure Definition: " + e.getMessage(), false);
        getKarmaRest().jsonReturn(restStatus);
        return;
    }
    
    textReturn(output);

   }
          

    /**
     * Non-admin users may call this route.
     */
    @Override
    public boolean requiresAdmin() {
        return false;
    }

    
}
