/*
 * Serves the full metadata of one user connection as JSON, cached in a file keyed by the
 * connection URL. When refresh is not Y and a cache file younger than the configured cache time
 * exists, run returns its text. Otherwise it normalizes the table, schema and catalog parameters
 * and opens the connection's metadata. It then builds a DBMetaInformation over all objects with
 * pattern %, writes it to the cache and returns it. returnCache reads the response from the
 * karmadbi field, which run sets first.
 */
package com.obnotra.karmadbi.rest.service.meta;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.DBMetaInformation;
import com.obnotra.karmadbi.db.entities.TableTag;
import com.obnotra.karmadbi.rest.RestStatus;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;
import com.obnotra.miniserver.util.Logger;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class MetaRestInformation extends AbstractServiceRoute {
	
	private static Logger logger = Logger.getLogger(MetaRestInformation.class);
	/**
	 * Marker meaning no filter; a schema, catalog or table type equal to it is treated as unset.
	 */
	private static final String ALL = "_ALL_";
	
	
	/**
	 * Set at the start of run and read by returnCache, so returnCache works only after run has set
	 * it.
	 */
	KarmaDBi karmadbi = null;
	
	@Override
	public void run() {

		karmadbi = getKarmaRest().getKarmaDBi();
		karmadbi.setStop(false);

		String connection = karmadbi.getRequest().getParameter("Connection");

		String db_data = karmadbi.getRequest().getParameter("db_data_sel");
		
		// The default n means a missing parameter never forces a refresh; Y in any letter case
		// does.
		String refreshStr = karmadbi.getRequest().getParameter("refresh", "n");
		boolean refresh = refreshStr.equalsIgnoreCase("Y");

		
		ConnectionInfo ci = KarmaDBiFactory.getUserConnectionInfo(getKarmaRest().getKarmaDBi().getUser(), connection);

		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci.getType());

		DBMetaData meta = null;
		
		// A fresh cache file is returned before any parameter parsing or database work.
		if (!refresh){
			if (isCached(ci.getUrl())) {
				returnCache(ci.getUrl());;
				return;
			}
		}
		
		
		List tables = null;
		
		
		String tableNm = karmadbi.getRequest().getParameter("tablenm");
		String tableTypeNm = karmadbi.getRequest().getParameter("tabletypenm");
		String schemaNm = karmadbi.getRequest().getParameter("schemanm");
		String catalogNm = karmadbi.getRequest().getParameter("catalognm");
		String[] tableTypeList = null;
		
		// The db_data_sel selection takes priority; db_data is read only when it is blank.
		if (db_data == null || db_data.trim().length()==0) {
			db_data = karmadbi.getRequest().getParameter("db_data");
		}
		
		TableTag dbTblTag = new TableTag(db_data);
		
		// Catalog and schema found in the TableTag override the catalognm and schemanm request
		// parameters.
		if (dbTblTag.getCatalog()!=null && dbTblTag.getCatalog().trim().length()>0)
			catalogNm = dbTblTag.getCatalog();
		
		if (dbTblTag.getSchema()!=null && dbTblTag.getSchema().trim().length()>0)
			schemaNm = dbTblTag.getSchema();

		
		
		if (tableTypeNm != null && tableTypeNm.trim().length()!=0 && ! tableTypeNm.equals(ALL)){
			tableTypeList = new String[1];
			tableTypeList[0] = tableTypeNm;
		}
		
		// A blank or _ALL_ schema or catalog becomes null, meaning no restriction.
		if (schemaNm != null && (schemaNm.trim().length()==0 || schemaNm.equals(ALL))) {
			schemaNm = null;
		}
	
		if (catalogNm != null && (catalogNm.trim().length()==0 || catalogNm.equals(ALL))) {
			catalogNm = null;
		}
		
		if (tableNm == null || tableNm.trim().length()==0) {
			tableNm = dbTblTag.getTableName();
		}
		
		
			
		logger.debug("listObject::tableNm-5="+tableNm);
		logger.debug("listObject::db_data-5="+db_data);
		// With no db_data, the table name becomes the pattern; if that is also blank, % matches
		// everything, so a request with none of these parameters ends with db_data and tableNm
		// both set to %.
		if (db_data == null || db_data.trim().length() == 0) {
			
			if (tableNm != null && tableNm.trim().length()!=0){
				db_data = tableNm;
			}
			else {
				db_data = "%";
				tableNm ="%";
			}
		}
		
		logger.debug("listObject::db_data-6="+db_data);
		
		
		NDB ndb = new NDB(karmadbi);
		
		
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		
		DBMetaInformation dbMetaInformation = null;
		
	   
		try {
			meta = ndb.getDBMetaData(ci, di);

			if (meta == null) {
				logger.debug("Error: DBMetaData Driver\",\"Can not find suitable DBMetaData Driver: "+db_data);
				RestStatus restStatus = new RestStatus("Error: DBMetaData Driver", "Can not find suitable DBMetaData Driver",false);
				getKarmaRest().jsonReturn(restStatus);
				return;
			}
		
			logger.debug("listObject::db_data-before-upper/lower="+db_data);
			
			// Names are folded to the case the database stores unquoted identifiers in, upper
			// checked first, then lower; a database reporting neither keeps the request's case.
			if (meta.getDatabaseMetaData().storesUpperCaseIdentifiers()) {
				logger.debug("Upper");
				db_data = db_data.toUpperCase();
				
				if(catalogNm!=null)
					catalogNm = catalogNm.toUpperCase();
				
				if(schemaNm!=null)
					schemaNm = schemaNm.toUpperCase();
				
				tableNm = tableNm.toUpperCase();
			}
			else if (meta.getDatabaseMetaData().storesLowerCaseIdentifiers()) {
				logger.debug("Mixed");
				db_data = db_data.toLowerCase();
				
				if(catalogNm!=null)
					catalogNm = catalogNm.toLowerCase();
				
				if(schemaNm!=null)
					schemaNm = schemaNm.toLowerCase();
				
				tableNm = tableNm.toLowerCase();
			}
			
			
			logger.debug("listObject::db_data-after-upper/lower="+db_data);			
			
			logger.debug("listObject::tableTag="+dbTblTag);
			
			boolean supportsSchemas = meta.supportsSchemas();
			
			boolean supportsCatalogs = meta.supportsCatalogs();
			
			boolean supportRun = meta.supportsRun();
					
			List columns = null;
			List procedures = null;
			
			logger.debug("DBMetaData Rest Information Start: ");
			dbMetaInformation = new DBMetaInformation();
			// The metadata gathered here always uses the % pattern, independent of the filters
			// parsed above.
			dbMetaInformation.initialize(meta, karmadbi,new TableTag("%"));

			logger.debug("DBMetaData Rest Information Complete: ");

		} catch (Exception e) {
			logger.error(e);
			logger.debug(e);
			logger.debug("Error with DB Meta Data");
			RestStatus restStatus = new RestStatus("Error: DBMetaData", "Error with Meta Data: "+e.getMessage(),false);
			getKarmaRest().jsonReturn(restStatus);

			return;
		}

		
		// The cache key holds only the URL, so every request for this connection within the cache
		// window gets the same cached result.
		logger.debug("listObject::tableTag="+dbTblTag);
		
		// Set Cache
		cacheMetaData(ci.getUrl(), dbMetaInformation);
		
		
		
		
		jsonReturn(dbMetaInformation);
	}
	
	
	
	
	
	
	/**
	 * A cache file counts only while its age is within getMetaDataCacheTimeInMillis; with 600000
	 * ms configured, a file modified 700000 ms ago is expired and false is returned.
	 */
	public boolean isCached(String connectionUrl) {
		logger.debug("MetaRestInformation: isCached: " + connectionUrl);

		File cachedMetaFile = getCacheFile(connectionUrl);
		if (!cachedMetaFile.exists()) {
			logger.debug("MetaRestInformation: isCached? File does not exists ");
			return false;
		}

		Date now = new Date();

		if (now.getTime() - cachedMetaFile.lastModified() > KarmaDBiProperties.getMetaDataCacheTimeInMillis()) {
			logger.debug("MetaRestInformation: isCached? cache expired ");
			return false;
		}

		logger.debug("MetaRestInformation: isCached? Found Cache File ");
		return true;
	}

	/**
	 * If the read fails, the logged IOException leaves an empty string, which is what gets sent.
	 */
	public void returnCache(String connectionUrl) {
		logger.debug("MetaRestInformation: returnCache: " + connectionUrl);
		File cachedMetaFile = getCacheFile(connectionUrl);

		karmadbi.getResponse().setContentType("application/json");

		String json = "";
		try {
			json = new String(Files.readAllBytes(Paths.get(cachedMetaFile.getAbsolutePath())));
		} catch (IOException e) {
			logger.debug(e);
		}
		
		jsonReturn(json);

	}

	/**
	 * Gson writes the whole DBMetaInformation; the file is overwritten and its new modification
	 * time restarts the cache window, and write errors are only logged.
	 */
	public void cacheMetaData(String connectionUrl, DBMetaInformation metaData) {
		logger.debug("MetaRestInformation: cacheMetaData: " + connectionUrl);

		File cachedMetaFile = getCacheFile(connectionUrl);

		Gson gson = new Gson();
		String jsonOutput = gson.toJson(metaData);

		try {
			try (FileWriter fileWriter = new FileWriter(cachedMetaFile)) {
				fileWriter.write(jsonOutput);
				fileWriter.flush();
			}
		} catch (IOException e) {
			logger.debug(e);
		}

		logger.debug("Gson CacheWrite Complete: ");

	}

	public File getCacheFile(String connectionUrl) {
		// The raw URL, with no prefix, is Base64 encoded using the platform default charset to
		// name the cache file.
		String encodedUrl = Base64.getEncoder().encodeToString(connectionUrl.getBytes());
		logger.debug("MetaRestInformation: getCacheFile: " + connectionUrl + " " + encodedUrl);
		return new File(KarmaDBiProperties.getTmpCacheMetaDir(encodedUrl));
	}
	

	/**
	 * Returning false means this route does not require the admin role.
	 */
	@Override
	public boolean requiresAdmin() {
		return false;
	}
	
}
