/*
 * Serves a REST request returning DDL text for tables: the formatted definition, indexes and
 * triggers of each matched table. run() builds a tag from db_data_sel (or db_data when that is
 * blank) and merges it with the optional tablenm, tabletypenm, catalognm and schemanm parameters.
 * Catalog and schema taken from the tag override the parameters, the table name falls back to the
 * tag, and blank or "_ALL_" values leave that part unset. After metadata is opened through NDB
 * with the configured timeout, names are folded to the case the database stores identifiers in,
 * and the tables found are formatted into one plain-text response. A missing metadata driver or an
 * SQLException sends a JSON RestStatus instead.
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
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;

import java.sql.SQLException;
import java.util.List;
import java.util.ListIterator;

/**
* Return/format an individual table schema
* 
* <pre><code>
* 
* Gets the table DDL
* 
* INPUT: 
*   Parameters:
*       Connection          		 == Connection name from sessions connections
*       db_data_sel		        	 == Formated Schema tag (see table popup)
*       db_data       		         == Previous version
*                                      formated Schema tag (see table popup)
*                                      will use db_data_sel if present
*                                      default: to tablenm as start to all tables
*       tablenm=tableNm       		 == optional, default from db_data_sel
* 		tabletypenm=tableType        == optional, default to all table types
*                                      single table type to search for
*       catalognm=catalogNm 		 == optional, default from db_data_sel
*       schemanm=schemaNm        	 == optional, default from db_data_sel
* 
* OUTPUT: 
*       Schema
*       MIME type: text/plain
* 
* NDB calls:
* 		DBMetaData meta = ndb.getDBMetaData(ci, di);	
*		String tableDefinition = meta.formatTable(Table)
*       String indexDefinition = meta.formatIndex(Table)
*       String triggerDefinition = meta.formatTrigger(Table)
*      Using: meta.getTables(TableTag ...)
* 
* </code></pre>
* 
* @see com.obnotra.karmadbi.rest.service.meta.MetaRestTableSchema
* 
* 
* 
*/
public class MetaRestTableSchema extends AbstractServiceRoute {
  
  private static Logger logger = Logger.getLogger(MetaRestTableSchema.class);


  @Override
  public void run() {
    
    StringBuffer output = new StringBuffer();
    
    KarmaDBi karmadbi = getKarmaRest().getKarmaDBi();
    karmadbi.setStop(false);
    
    String connection = karmadbi.getRequest().getParameter("Connection");
    // db_data_sel is the preferred source of the tag; the older db_data parameter is read only
    // when it is blank.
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
    // The tag is parsed once here, and its catalog, schema and table name feed the defaults below.
    TableTag dbTblTag = new TableTag(db_data);
    
    // A non-blank catalog in the tag replaces the catalognm parameter, for example a tag catalog
    // "sales" wins over catalognm=archive; the schema is handled the same way.
    if( null != dbTblTag.getCatalog() && dbTblTag.getCatalog().trim().length() > 0 ) {
        catalogNm = dbTblTag.getCatalog();
    }
    
    if( null != dbTblTag.getSchema() && dbTblTag.getSchema().trim().length() > 0 ) {
        schemaNm = dbTblTag.getSchema();
    }

    // A blank or "_ALL_" type leaves tableTypeList null. Any other value becomes a one-element
    // list, for example tabletypenm=VIEW gives {"VIEW"}.
    if( null == tableTypeNm || tableTypeNm.trim().length() == 0 || tableTypeNm.equals(ALL)) {
    } else {
        tableTypeList = new String[1];
        tableTypeList[0] = tableTypeNm;
    }

    // A blank or "_ALL_" schema is turned into null, so no schema is given to the search; the
    // catalog gets the same treatment just below.
    if( null != schemaNm && ( schemaNm.trim().length() == 0 || schemaNm.equals(ALL) ) ) {
        schemaNm = null;
    }
    
    if( null != catalogNm && ( catalogNm.trim().length() == 0 || catalogNm.equals(ALL) ) ) {
        catalogNm = null;
    }

    // The tablenm parameter wins when given; otherwise the table name comes from the tag.
    if( null == tableNm || tableNm.trim().length() == 0 ) {
        tableNm = dbTblTag.getTableName();
    }
    
    logger.debug("listObject::tableNm-5=" + tableNm );
    logger.debug("listObject::db_data-5=" + db_data );
    
    // With neither tag nor table name, both become "%", the JDBC pattern wildcard, so the search
    // gets a pattern rather than an empty name; with a table name but no tag, db_data takes the
    // table name.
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
      
      // A null result means no metadata implementation suits this connection's driver, and the
      // client gets a JSON error instead of text.
      if (null == meta) {
          logger.debug("Error: DBMetaData Driver\",\"Can not find suitable DBMetaData Driver: " + db_data);
          RestStatus restStatus = new RestStatus("Error: DBMetaData Driver", "Can not find suitable DBMetaData Driver", false);
          getKarmaRest().jsonReturn(restStatus);
          return;
      }
      
      logger.debug("listObject::db_data-before-upper/lower=" + db_data );
      
      // Catalog and schema are folded only when set, because null means unfiltered. For example,
      // with tablenm=Orders on an upper-case database the search uses "ORDERS".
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
      
      // The search uses the names worked out above, after defaulting and case folding.
      tables = meta.getTables(new TableTag(catalogNm, schemaNm, tableNm), tableTypeList, karmadbi);
      
      logger.debug("DBMetaData Rest 2: " + dbTblTag + "   Found: " + tables.size() );
      
      // no extra differences checks for duplicate tables
      boolean dups = false;
      
      ListIterator<Table> tableIterator = tables.listIterator();
      
      // Each table contributes three sections in fixed order, definition, indexes, then triggers,
      // each followed by a blank line.
      while( tableIterator.hasNext() ) {
          Table table = tableIterator.next();
          output.append(meta.formatTable(table, karmadbi, dups));
          output.append("\n\n");
          output.append(meta.formatIndex(table, karmadbi));
          output.append("\n\n");
          output.append(meta.formatTrigger(table, karmadbi));
          output.append("\n\n");
      }
    } catch (SQLException e) {
        logger.error(e);
        logger.debug("Error with DB Meta Data");
        RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Meta Data: " + e.getMessage(), false);
        getKarmaRest().jsonReturn(restStatus);
        return;
    }
    
    logger.debug("listObject::tableTag=" + dbTblTag );
    
    // Sent only when the search completed; an empty table list yields an empty text body.
    textReturn(output);

   }
          

    @Override
    public boolean requiresAdmin() {
        return false;
    }

    /**
     * Sentinel a client sends in tabletypenm, schemanm or catalognm to mean no restriction on that
     * part.
     */
    private static final String ALL = "_ALL_";
    
}
