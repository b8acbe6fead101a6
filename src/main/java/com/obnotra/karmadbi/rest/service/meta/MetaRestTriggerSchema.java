/*
 * Serves a REST request returning the trigger definitions of one table as plain text. run()
 * resolves the caller's named connection and driver. It then combines the db_data_sel tag, or
 * db_data when that is blank, with the tablenm, catalognm and schemanm parameters. A non-blank tag
 * catalog or schema wins, blank or "_ALL_" values become null, and the table name falls back to
 * the tag and then to "%". After opening metadata with the configured maximum query time and
 * folding the names to the database's identifier case, it fills a Trigger with catalog, schema and
 * table name and appends its formatted definition. A missing metadata driver or an SQLException
 * sends a JSON RestStatus instead of text.
 */
package com.obnotra.karmadbi.rest.service.meta;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.Table;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.db.entities.Trigger;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.sql.SQLException;
import java.util.List;

/**
* Return/format an individual trigger schema
* 
* <pre><code>
* 
* Gets the trigger DDL
* 
* INPUT: 
*   Parameters:
*       Connection          		 == Connection name from sessions connections
*       db_data_sel		        	 == Formated Schema tag (see table popup)
*       db_data       		         == Previous version
*                                      formated Schema tag (see table popup)
*                                      will use db_data_sel if present
*       tablenm=tableNm       		 == optional, default from db_data_sel
* 		tabletypenm=tableType        == optional
*       catalognm=catalogNm 		 == optional, default from db_data_sel
*       schemanm=schemaNm        	 == optional, default from db_data_sel
* 
* OUTPUT: 
*      Trigger definitions for the Table 
*       MIME type: text/plain
* 
* NDB calls:
*       
*       	DBMetaData meta = ndb.getDBMetaData(ci, di);
*       	String triggerDefinition = meta.formatTriggerDefinition(Trigger)
* 
* </code></pre>
* 
* @see com.obnotra.karmadbi.rest.service.meta.MetaRestTriggerSchema
* 
* 
* 
*/
public class MetaRestTriggerSchema extends AbstractServiceRoute {
  
  private static Logger logger = Logger.getLogger(MetaRestTriggerSchema.class);


  @Override
  public void run() {
    
    StringBuffer output = new StringBuffer();
    
    KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
    // Resets the stop flag on the request's KarmaDBi before the lookup starts.
    karmadbi.setStop(false);
    
    String connection = karmadbi.getRequest().getParameter("Connection");
    // db_data_sel is read first; db_data is only the fallback when it is blank.
    String db_data = karmadbi.getRequest().getParameter("db_data_sel");
    
    ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(getKarmaRest().getKarmaDBi().getUser(), connection);
    
    DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());
    
    DBMetaData meta = null;
    List<Table> tables = null;
    
    String tableNm      =   karmadbi.getRequest().getParameter("tablenm");
    String tableTypeNm  =   karmadbi.getRequest().getParameter("tabletypenm");
    
    String schemaNm     =   karmadbi.getRequest().getParameter("schemanm");
    String catalogNm    =   karmadbi.getRequest().getParameter("catalognm");
    
    String tableTypeList[] = null;
    
    if( null == db_data || db_data.trim().length() == 0 ) {
        db_data = karmadbi.getRequest().getParameter("db_data");
    }
    // Parsed once, the tag supplies defaults for catalog, schema and table name.
    TableTag dbTblTag = new TableTag(db_data);
    
    // A non-blank tag catalog overrides the catalognm parameter; the schema check below does the
    // same for schemanm.
    if( null != dbTblTag.getCatalog() && dbTblTag.getCatalog().trim().length() > 0 ) {
        catalogNm = dbTblTag.getCatalog();
    }
    
    if( null != dbTblTag.getSchema() && dbTblTag.getSchema().trim().length() > 0 ) {
        schemaNm = dbTblTag.getSchema();
    }

    if( null == tableTypeNm || tableTypeNm.trim().length() == 0 || tableTypeNm.equals(ALL)) {
    } else {
        tableTypeList = new String[1];
        tableTypeList[0] = tableTypeNm;
    }

    // Blank or "_ALL_" schema and catalog become null so the Trigger carries no restriction for
    // them.
    if( null != schemaNm && ( schemaNm.trim().length() == 0 || schemaNm.equals(ALL) ) ) {
        schemaNm = null;
    }
    
    if( null != catalogNm && ( catalogNm.trim().length() == 0 || catalogNm.equals(ALL) ) ) {
        catalogNm = null;
    }

    // An explicit tablenm takes priority over the tag's table name.
    if( null == tableNm || tableNm.trim().length() == 0 ) {
        tableNm = dbTblTag.getTableName();
    }
    
    logger.debug("listObject::tableNm-5=" + tableNm );
    logger.debug("listObject::db_data-5=" + db_data );
    
    // Without any tag, the table name is kept, or "%" is used for both values when it is also
    // blank, so tableNm has a value before case folding.
    if( null == db_data || db_data.trim().length() == 0 ) {
        if( null != tableNm && tableNm.trim().length() != 0 ) {
            db_data = tableNm;
        } else {
            db_data = "%";
            tableNm = "%";
        }
    }
    
    logger.debug("listObject::db_data-6=" + db_data );
    
    NDB ndb = new NDB(karmadbi);
    ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
    
    try {
      meta = ndb.getDBMetaData(ci, di);
      
      // A null metadata object means no implementation fits this driver; the client receives a
      // JSON error and no text.
      if (null == meta) {
          logger.debug("Error: DBMetaData Driver\",\"Can not find suitable DBMetaData Driver: " + db_data);
          RestStatus restStatus = new RestStatus("Error: DBMetaData Driver", "Can not find suitable DBMetaData Driver", false);
          getKarmaRest().jsonReturn(restStatus);
          return;
      }
      
      logger.debug("listObject::db_data-before-upper/lower=" + db_data );
      
      // Folds names to the database's stored identifier case, for example schemanm=hr on an
      // upper-case database becomes "HR". Null catalog and schema are skipped so they stay unset.
      if( meta.getDatabaseMetaData().storesUpperCaseIdentifiers() ) {
          logger.debug("Upper");
          db_data = db_data.toUpperCase();
          if( null != catalogNm ) catalogNm = catalogNm.toUpperCase();
          if( null != schemaNm)   schemaNm = schemaNm.toUpperCase();
          tableNm = tableNm.toUpperCase();
      } else if(meta.getDatabaseMetaData().storesLowerCaseIdentifiers() ){
          logger.debug("Mix\u00c3\u0178");
          db_data = db_data.toLowerCase();
          if( null != catalogNm ) catalogNm = catalogNm.toLowerCase();;
          if( null != schemaNm)   schemaNm = schemaNm.toLowerCase();
          tableNm = tableNm.toLowerCase();
      }
      
      logger.debug("listObject::db_data-after-upper/lower=" + db_data );
      
      logger.debug("listObject::tableTag=" + dbTblTag );

      logger.debug("DBMetaData: meta info: " + meta.getClass().getName() + "  " );
      
      // The Trigger holds only the catalog, schema and table name worked out above and is handed
      // to the formatter to select which triggers to describe.
      Trigger trigger = new Trigger();
      
      trigger.setCatalog(catalogNm);
      
      trigger.setSchema(schemaNm);
      
      trigger.setTableName(tableNm);
      
      // A single formatted block is appended, with no separating blank lines.
      output.append(meta.formatTriggerDefinition(trigger, karmadbi));

    } catch (SQLException e) {
        logger.error(e);
        logger.debug("Error with DB Meta Data");
        RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Meta Data: " + e.getMessage(), false);
        getKarmaRest().jsonReturn(restStatus);
        return;
    }
    
    logger.debug("listObject::tableTag=" + dbTblTag );
    
    textReturn(output);

   }
          

    @Override
    public boolean requiresAdmin() {
        return false;
    }

    /**
     * Value a client sends in tabletypenm, schemanm or catalognm to mean "no restriction".
     */
    private static final String ALL = "_ALL_";
    
}
