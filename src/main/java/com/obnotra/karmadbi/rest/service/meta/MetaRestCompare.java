/*
 * Handles a request that compares the schema metadata of two named user connections. It reads
 * Connection1, Connection2 and an optional forceCompare flag. Unless the flag is set and a cache
 * file keyed by both connection URLs exists, it returns that file as-is. Otherwise it writes a
 * "Running" status map to that cache file. It then loads the tables and settings of each database
 * and passes them, with the same map, to a DBMetaDataCompare that runs on a new thread. The
 * request answers at once with the map instead of waiting for the comparison.
 */
package com.obnotra.karmadbi.rest.service.meta;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DBMetaData;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.db.NDB;
import com.obnotra.karmadbi.db.entities.DBMetaDataCompare;
import com.obnotra.karmadbi.db.entities.DBMetaInformation;
import com.obnotra.karmadbi.db.entities.DBSetting;
import com.obnotra.karmadbi.db.entities.Table;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

public class MetaRestCompare extends AbstractServiceRoute {

	private static Logger logger = Logger.getLogger(MetaRestCompare.class);
	/**
	 * Assigned at the start of run and read by returnCache, so returnCache needs run (or another
	 * assignment) to have set it first.
	 */
	private KarmaDBi karmadbi = null;
	
	/**
	 * Formats the startDate and statusDate values kept in the status map as year-month-day and
	 * 24-hour time.
	 */
	private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void run() {

		
		HashMap<String, Object> compareInfo = new HashMap<String, Object>();
		
		karmadbi = getKarmaRest().getKarmaDBi();
		// Clears the stop flag on the request's KarmaDBi before any work starts.
		karmadbi.setStop(false);

		String connection1 = karmadbi.getRequest().getParameter("Connection1");
	
		String connection2 = karmadbi.getRequest().getParameter("Connection2");
		
		String forceCompareStr = karmadbi.getRequest().getParameter("forceCompare");
		boolean forceCompare = false;
		
		// Only the exact string "Y" forces a new comparison, so "y", "yes" or a missing parameter
		// leave it false.
		if (forceCompareStr != null && forceCompareStr.equals("Y")) {
			forceCompare = true;
		}
		
		ConnectionInfo ci1 = KarmaDBiFactory.getUserConnectionInfo(getKarmaRest().getKarmaDBi().getUser(), connection1);
		ConnectionInfo ci2 = KarmaDBiFactory.getUserConnectionInfo(getKarmaRest().getKarmaDBi().getUser(), connection2);

		System.out.println("Connection 1: "+connection1);
		System.out.println("Connection 2: "+connection2);
		System.out.println("Force Compare: "+forceCompare);
		System.out.println("Force Compare Str: "+forceCompareStr);
		

		if (!forceCompare){
			// A cache hit only means the file exists, so a stored "Running" or "Failed" status is
			// also returned until forceCompare=Y is sent.
			if (isCached(ci1.getUrl(), ci2.getUrl())) {
				returnCache(ci1.getUrl(), ci2.getUrl());;
				return;
			}
		}
		
		compareInfo.put("title", "DB Compare: "+connection1+" to "+connection2);
		compareInfo.put("status", "Running");
		compareInfo.put("startDate", dateFmt.format(new Date()));
		compareInfo.put("statusDate", dateFmt.format(new Date()));
		compareInfo.put("thread", Thread.currentThread().getName());
		compareInfo.put("Connection1",connection1);
		compareInfo.put("Connection2",connection2);
		// Written to the cache before any database work, so an immediate repeat request finds this
		// "Running" entry.
		compareInfo.put("findings", "");
		
		// Set Cache
		cacheMetaData(ci1.getUrl(), ci2.getUrl(), compareInfo);
		
		
		
		// The driver info comes from the first connection's type; the second connection uses its own type.
		DriverInfo di = KarmaDBiFactory.getDriverInfo(ci1.getType());

		DBMetaData meta1 = null;
		DBMetaData meta2 = null;
		
		DBMetaDataCompare comp = new DBMetaDataCompare();
		
		// Every query through this NDB is limited by the configured maximum query time.
		NDB ndb = new NDB(karmadbi);
		ndb.setTimeout(KarmaDBiProperties.getMaxQueryTime());
		
		DBMetaInformation dbMetaInformation1 = null;
		DBMetaInformation dbMetaInformation2 = null;
		
	   
		try {
			meta1 = ndb.getDBMetaData(ci1, di);

			
			meta2 = ndb.getDBMetaData(ci2, KarmaDBiFactory.getDriverInfo(ci2.getType()));
			
			// Both metadata lookups run before these checks. On a null result the cached
			// "Running" status is replaced with a failed status.
			if (meta1 == null || meta2 == null) {
				// Persisting the failure means later non-forced requests get this failed status
				// from the cache.
				compareInfo.put("status", "Failed: Can not find suitable DBMetaData Driver");
				compareInfo.put("statusDate", dateFmt.format(new Date()));
				cacheMetaData(ci1.getUrl(), ci2.getUrl(), compareInfo);
			}
			
			if (meta1 == null) {
				logger.debug("Error: DBMetaData Driver 1\",\"Can not find suitable DBMetaData Driver");
				RestStatus restStatus = new RestStatus("Error: DBMetaData Driver", "Can not find suitable DBMetaData Driver",false);
				getKarmaRest().jsonReturn(restStatus);
				return;
			}
			
			if (meta2 == null) {
				logger.debug("Error: DBMetaData Driver 2\",\"Can not find suitable DBMetaData Driver");
				RestStatus restStatus = new RestStatus("Error: DBMetaData Driver", "Can not find suitable DBMetaData Driver",false);
				getKarmaRest().jsonReturn(restStatus);
				return;
			}
			
			// Uses "%", the SQL wildcard, as the name pattern for both getTables and getSettings
			// calls on each database.
			TableTag tag = new TableTag("%");
			
			
			logger.debug("DBMetaData Rest Information Start: ");
			
			dbMetaInformation1 = new DBMetaInformation();
			dbMetaInformation2 = new DBMetaInformation();
			
			logger.debug("DBMetaData Rest Information Complete: ");
			
			System.out.println("Get Tables 1");
			ArrayList<Table> tabsAL1 = meta1.getTables(tag, null, karmadbi);
			
			System.out.println("Get Tables 2");
			ArrayList<Table> tabsAL2 = meta2.getTables(tag, null, karmadbi);
			
			System.out.println("Compare");
			// The lists become arrays because the DBMetaInformation setters take arrays; an empty
			// list gives an empty array.
			Table[] tab1 = tabsAL1.toArray(new Table[tabsAL1.size()]);
			Table[] tab2 = tabsAL2.toArray(new Table[tabsAL2.size()]);
			
			dbMetaInformation1.setConnection(ci1);
			dbMetaInformation1.setTables(tab1);
			
			dbMetaInformation2.setConnection(ci2);
			dbMetaInformation2.setTables(tab2);
			
			ArrayList<DBSetting> dbSetting1 = meta1.getSettings(tag,karmadbi);
			// A null result leaves the settings of that side unset rather than failing the
			// compare.
			if(dbSetting1 != null) {
				
				DBSetting[] setting1 = dbSetting1.toArray(new DBSetting[dbSetting1.size()]);
				
				dbMetaInformation1.setSettings(setting1);
			}
			
			ArrayList<DBSetting> dbSetting2 = meta2.getSettings(tag,karmadbi);
			if(dbSetting2 != null) {
				DBSetting[] setting2 = dbSetting2.toArray(new DBSetting[dbSetting2.size()]);
				dbMetaInformation2.setSettings(setting2);
			}
			
			comp.pr("Compare: "+connection1+" to "+connection2);
			comp.setCompare(karmadbi, meta1, 
					dbMetaInformation1, meta2, dbMetaInformation2, compareInfo);
			
			// The comparison runs off the request thread; the map's thread entry is changed to the
			// worker's name here, while the cache file still holds the request thread's name.
			Thread thread = new Thread(comp);
			compareInfo.put("thread", thread.getName());
			thread.start();
			

		} catch (Exception e) {
			logger.error(e);
			logger.debug(e);
			logger.debug("Error with DB Meta Data");			
		
			e.printStackTrace();
			
			// If the exception has no message this status reads "Failed: null".
			compareInfo.put("status", "Failed: "+e.getMessage());
			compareInfo.put("statusDate", dateFmt.format(new Date()));
			cacheMetaData(ci1.getUrl(), ci2.getUrl(), compareInfo);
			getKarmaRest().jsonReturn(compareInfo);

			return;
		}
		
		// Reached only when the worker thread was started, so the reply carries status "Running".
		jsonReturn(compareInfo);
		
	}
	
	
	
	
	/**
	 * Decides by file existence only, with no check of age or content.
	 */
	public boolean isCached(String connectionUrl1, String connectionUrl2) {
		logger.debug("MetaRestCompare: isCached: " + connectionUrl1);

		File cachedMetaFile = getCacheFile(connectionUrl1, connectionUrl2);
		if (!cachedMetaFile.exists()) {
			logger.debug("MetaRestCompare: isCached? File does not exists ");
			return false;
		}

		logger.debug("MetaRestCompare: isCached? Found Cache File ");
		return true;
	}

	/**
	 * Reads the cached JSON with the platform default charset; if reading fails the reply body is
	 * an empty string.
	 */
	public void returnCache(String connectionUrl1, String connectionUrl2) {
		logger.debug("MetaRestCompare: returnCache: " + connectionUrl1);
		File cachedMetaFile = getCacheFile(connectionUrl1, connectionUrl2);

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
	 * Serializes the whole map with Gson and overwrites any earlier file for the same URL pair;
	 * write errors are only logged, so callers cannot tell a failed write.
	 */
	public static void cacheMetaData(String connectionUrl1, String connectionUrl2, HashMap<String, Object> findings) {
		logger.debug("MetaRestInformation: cacheMetaData: " + connectionUrl1);

		File cachedMetaFile = getCacheFile(connectionUrl1, connectionUrl2);

		Gson gson = new Gson();
		String jsonOutput = gson.toJson(findings);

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

	/**
	 * The key depends on order: comparing A to B and B to A uses two different files. For URLs "a"
	 * and "b" the encoded text is "comp_a_b".
	 */
	public static File getCacheFile(String connectionUrl1, String connectionUrl2) {
		
		String url = "comp_"+connectionUrl1+"_"+connectionUrl2;
		String encodedUrl = Base64.getEncoder().encodeToString(url.getBytes());
		logger.debug("MetaRestInformation: getCacheFile: " + url + " " + encodedUrl);
		return new File(KarmaDBiProperties.getTmpCacheMetaDir(encodedUrl));
	}

}
