/*
 * Handles a run-procedure request. It resolves the user's connection and driver from the
 * Connection parameter, logs the db_data and db_data_sel values, and passes the shared KarmaDBi to
 * a ProcedureAction, whose action() call performs the run. Any exception from that call becomes a
 * JSON RestStatus with success false. On success, this method sends no response of its own.
 */
package com.obnotra.karmadbi.rest.service.meta;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.ProcedureAction;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

/**
* Run Procedure and get results
* 
* <pre><code>
* 
* Runs the Procedure and gets the results
* 
* INPUT: 
*   Parameters:
*       Connection=connection	  		- Connection name from sessions connections
* 		db_data=schemaTag       		- procedure search pattern
*       db_data_sel=FullSchemaTag 		- selected procedure tag
*       
* Uses:
* 	ProcedureAction
* </code></pre>
* 
* @see com.obnotra.karmadbi.ProcedureAction
* 
*/
public class MetaRestProcedureRun extends AbstractServiceRoute {

  private static Logger logger = Logger.getLogger(MetaRestProcedureRun.class);

  @Override
  public void run() {
    
    StringBuffer output = new StringBuffer();
    
    KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
    karmadbi.setStop(false);
    
    String db_data =      karmadbi.getRequest().getParameter("db_data");
    String db_data_sel =  karmadbi.getRequest().getParameter("db_data_sel");
    
    String connection = karmadbi.getRequest().getParameter("Connection");
    
    // The connection is looked up by name among the current user's connections, and its type
    // selects the driver info.
    ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(karmadbi.getUser(), connection);
    
    DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
    
    logger.debug("MetaRestProcedureRun-1: db_data/db_data_sel = " + db_data + "/" + db_data_sel);
    
    try {
        ProcedureAction pa = new ProcedureAction(karmadbi);
        pa.action();
    } catch (Exception e) {
        logger.error(e);
        logger.debug("Error with DB Meta Data Procedure Run");
        // The exception message is copied into the status text, so the caller sees why the run
        // failed.
        RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Procedure Run: " + e.getMessage(), false);
        getKarmaRest().jsonReturn(restStatus);
        return;
    }

    
    return;

  }

  
    /**
     * Reports that this route does not require admin rights.
     */
    @Override
  public boolean requiresAdmin() {
      return false;
  }

  
}
