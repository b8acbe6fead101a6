package com.obnotra.karmadbi;

import com.obnotra.miniserver.server.MiniHttpUtil;
import com.obnotra.miniserver.server.MiniServerConfig;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.Logger;

import java.io.File;

/**
 * This class is helpful in initializing and reading properties that define
 * the operation of KarmaDBi: For example Directories, limits and intervals.
 */
public class KarmaDBiProperties {
	
    // -------------------------------------------------------  Static Variables
	private static Logger logger = Logger.getLogger(KarmaDBiProperties.class);
	/**
	 * Set by init. Until then every property lookup returns null, and the directory getters pass a
	 * null directory to makeFileName.
	 */
	private static MiniServletConfig msc = null;
	
	public final static int DEF_USER_CACHE_TIME = 30;
	public final static int DEF_MAX_QUERY_TIME = 30;
	/**
	 * 10 * 1024 * 1024 = 10485760, the default for MaxDataResults.
	 */
	public final static int DEF_MAX_DATA_RESULTS = 10 * 1024 * 1024;
	public final static int DEF_MAX_THREAD_TIME = 300;
	public final static int DEF_MAX_GURU_TIME = 30;
	/**
	 * In minutes, as getMetaDataCacheTimeInMillis multiplies it by 60 * 1000.
	 */
	public final static int DEF_METADATA_CACHE_TIME = 240;
	
	
	/**
	 * This method initialized the properties for reading.
	 * Various properties are used throughout the server
	 * for setting directories, intervals, document paths etc. 
	 * @param config
	 */
	public static void init(MiniServletConfig config) {
		msc = config;
	}

	/**
	 * Returns the CGI directory.
	 * @return
	 */
	public static String getCgiDir() {
		return KarmaDBiProperties.getProperty("CgiDir");
	}

	/**
	 * Looks up a property; null if not initialized.
	 * @param key
	 * @return
	 */
	public static String getProperty(String key) {
		if(msc == null) return null;
		return msc.getInitParameter(key);
	}

	/**
	 * This method checks return boolean values for a given parameter
	 * @param key
	 * @return
	 */
	public static boolean getBooleanProperty(String key) {
		String val = getProperty(key);
		if(val == null) return false;
		// Only "true" or "yes", ignoring case, give true. Anything else, including "1" or a
		// missing key, gives false.
		if(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * @param key
	 * @param defVal used when the property is missing or not a number
	 * @return
	 */
	public static Integer getIntegerProperty(String key, int defVal) {
		String val = null;
		// The default is boxed first, so a missing key and an unparsable value both return defVal.
		// A parse failure such as "abc" or "30 " is logged.
		Integer ival = new Integer(defVal);
		try { 
			if((val = getProperty(key)) != null) {
				ival = new Integer(val);
			} 
		}
		catch(NumberFormatException e) { 
			logger.error(e);
		}
		return ival;
	} 

	/**
	 * Returns the main data dir.
	 * @return
	 */
	public static String getDataDir() {
		return KarmaDBiProperties.getProperty("KarmaDBiDataDir");
	}
	/**
	 * Returns the chart directory.
	 * @return
	 */
	public static String getChartDir() {
		return makeFileName(getDataDir(), "chart");
	} 

	/**
	 * Returns the directory that contains server config  files.
	 * @return
	 */
	public static String getConfDir() {
		return makeFileName(getDataDir(), "conf");
	}

	/**
	 * Returns the lib directory.
	 * @return
	 */
	public static String getLibDir() {
		return makeFileName(getDataDir(), "lib");
	}

	/**
	 * Returns a directory used to store paged results.
	 * @return
	 */
	public static String getPagedDir() {
		return makeFileName(getDataDir(), "pagedData");
	}
	
	public static String getDataDir(String name) {
		return makeFileName(getDataDir(), name);
	} 

	public static String getInfoDir() {
		return makeFileName(getDataDir(), "info");
	}

	/**
	 * @param file
	 * @return
	 */
	public static String getInfoDir(String file) {
		return makeFileName(getInfoDir(), file);
	} 

	public static String getGuruDir() {
		return makeFileName(getDataDir(), "guru");
	}
	/**
	 * @param file
	 * @return
	 */
	public static String getGuruDir(String file) {
		return makeFileName(getGuruDir(), file);
	}

	/**
	 * Get the archive dir
	 * @return
	 */
	public static String getGuruArchiveDir() {
		return makeFileName(getGuruDir(), "archive");
	}
	/**
	 * @param file
	 * @return
	 */
	public static String getGuruArchiveDir(String file) {
		return makeFileName(getGuruArchiveDir(), file);
	}

	/**
	 * @param file
	 * @param dir   (directory under the guru dir)
	 * @return
	 */
	public static String getGuruFile(String file, String dir) {
		// dir is resolved under the guru dir first, so ("a.txt", "b") names a.txt inside directory
		// b within the guru dir.
		return makeFileName(getGuruDir(dir), file);
	}

	public static String getDriversDir() {
		// The drivers dir sits under the info dir, not directly under the data dir.
		return makeFileName(getInfoDir(), "drivers");
	}

	public static String getUserDataDir() {
		return makeFileName(getDataDir(), "users");
	}

	/**
	 * @param name
	 * @return
	 */
	public static String getUserDataDir(String name) {
		return makeFileName(getUserDataDir(), name); 
	}

	public static String getSharedConnectionFile() {
		return makeFileName(getUserDataDir(), "shared.dbs");
	}

	/**
	 * Returns the meta cache dir, creating it if missing.
	 * @return
	 */
	public static String getTmpCacheMetaDir() {
		// The only getter that creates its directory. The name is returned whether or not mkdirs
		// succeeds.
		String fileName = makeFileName(getDataDir(), "users/tmp/cache/meta");
		File file = new File(fileName);
		if(file.exists() == false) {
			file.mkdirs();
		}
		return fileName;
	}

	/**
	 * @param name
	 * @return
	 */
	public static String getTmpCacheMetaDir(String name) {
		return makeFileName(getTmpCacheMetaDir(), name);
	}

	public static String getKarmaDBiHome() {
		return KarmaDBiProperties.getProperty("KarmaDBiHomeDir");
	}

	/**
	 * @param file
	 * @return
	 */
	public static String getKarmaDBiHome(String file) {
		return makeFileName(KarmaDBiProperties.getProperty("KarmaDBiHomeDir"), file);
	}

	/**
	 * @param dir
	 * @param file
	 * @return
	 */
	public static String makeFileName(String dir, String file) {
		return MiniHttpUtil.makeFileName(dir, file);
	}

	/**
	 * Get the inactive time to keep a user in memory
	 * @return
	 */
	public static int getUserInactiveTime() {
		Integer value = getIntegerProperty("UserInactiveTime", KarmaDBiProperties.DEF_USER_CACHE_TIME);
		return value.intValue();
	}

	/**
	 * Get the max elapsed time allowed to wait 
	 *  in a call to an engine or destination.
	 * @return
	 */
	public static int getMaxQueryTime() {
		Integer value = getIntegerProperty("MaxQueryTime", KarmaDBiProperties.DEF_MAX_QUERY_TIME);
		return value.intValue();
	}

	/**
	 * Get the max elapsed time returned for anything that can be run as a detached thread, and checked by the user.
	 * @return
	 */
	public static int getMaxLongThreadTime() {
		Integer value = getIntegerProperty("MaxLongThreadTime", KarmaDBiProperties.DEF_MAX_THREAD_TIME);
		return value.intValue();
	}

	/**
	 * Get the max elapsed time returned for anything that can be run as a detached guru process, and checked by the user.
	 * @return
	 */
	public static int getMaxGuruTime() {
		Integer value = getIntegerProperty("MaxGuruTime", KarmaDBiProperties.DEF_MAX_GURU_TIME);
		return value.intValue();
	}

	/**
	 * Get the max size of results allowed in the non paging option.
	 * @return
	 */
	public static int getMaxDataResults() {
		Integer value = getIntegerProperty("MaxDataResults", KarmaDBiProperties.DEF_MAX_DATA_RESULTS);
		return value.intValue();
	}

	/**
	 * Returns the encoding type of the server config.
	 */
	public static String getEncodingType() {
		return MiniServerConfig.getEncoding();
	}

	public static int getMetaDataCacheTime() {
		Integer value = getIntegerProperty("MetaDataCacheTime", KarmaDBiProperties.DEF_METADATA_CACHE_TIME);
		return value.intValue();
	}
	/**
	 * Returns the number of minutes and its values converted
	 * into milliseconds.
	 * @return
	 */
	public static long getMetaDataCacheTimeInMillis() {
		// Example: the default 240 minutes * 60 * 1000 = 14400000 ms. The product is computed in
		// int before widening, so it holds only up to 35791 minutes.
		return KarmaDBiProperties.getMetaDataCacheTime() * 60 * 1000;
	}
	
	
}
