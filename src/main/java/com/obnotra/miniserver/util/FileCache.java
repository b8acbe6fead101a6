package com.obnotra.miniserver.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 *  FileCache - This class caches files in memory as char arrays
 * so the contents do not have to be read it from disk on 
 * every read.  For files that change only occasionly, this 
 *will greatly improve performance.
 */
public class FileCache {
	/* Logger */
	private Logger logger = Logger.getLogger(FileCache.class);

	/* Local storage for cached files.( char arrays ) */
	private  Hashtable fileCache = new Hashtable();

	/**
	 * 
	 *  This method will check to see if the file is in cache and return 
	 *  cached data.  If not in cache, it will be read from disk 
	 *  and cache it.  If the file was updated, it will be re-read 
	 *  and cached.
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public char[] getFileData(String fileName) throws Exception {
		CacheItem ci = getCacheItem(fileName);
		if (ci == null) {
			logger.debug("Creating new: " + fileName);
			ci = new CacheItem();
			ci.setFileName(fileName);
			// Stamping the time before reading means a change made during the read has a later
			// modification time and is picked up on a following call.
			ci.setLastRead(new Date());
			ci.setObject(readFile(fileName));
			set(ci);
		} else {
			logger.debug("Reading from cache: " + fileName);
		}
		/* If the file has been updated since the last read ( cached ), re-read it */
		File f = new File(fileName);
		if (f.lastModified() > ci.getLastRead().getTime()) {
			logger.debug("Re-Reading file: " + fileName);
			ci.setObject(readFile(fileName));
		}
		return (char [] ) ci.getObject();
	}
	/**
	 * This method will check to see if the file is in cache and return 
	 * data if it was cached.  If not in cache, it will read a file 
	 * out of a jar and cache.
	 * @param inFileName
	 * @param jarFile
	 * @return
	 * @throws Exception
	 */
	public char[] getFileData(final String inFileName,final String jarFile) throws Exception {

		String fileName = new String(inFileName);
		/* strip off path marker... */
		if (fileName.startsWith("/")) {
			// Jar entry names carry no leading slash, so "/a.txt" and "a.txt" map to the same
			// entry and cache key.
			fileName = fileName.substring(1);
		}
		// The key joins jar and entry name, so the same name read from different jars or from
		// the file system keeps separate cache items.
		String key = jarFile + "!/" + fileName;
		CacheItem ci = getCacheItem(key);
		if (ci == null) {
			logger.debug("Creating cache file from jar: " + fileName);
			ci = new CacheItem();
			ci.setFileName(key);
			ci.setLastRead(new Date());
			ci.setObject(readFile(fileName, jarFile));
			set(ci);
		} else {
			logger.debug("Reading from cache: " + fileName);
		}
		/* If the Jar file has been updated since the cache read, re-read the file */
		File f = new File(jarFile);
		// The jar's modification time is checked, so any change to the jar re-reads this entry.
		if (f.lastModified() > ci.getLastRead().getTime() ) {
			logger.debug("Re-Reading from Jar file: " + jarFile +" File: "+ fileName);
			ci.setObject(readFile(fileName, jarFile));
		}
		return (char [] )ci.getObject();
	}

	/**
	 * Get a file from cache
	 * @param  fileName     The name of the cached file
	 * @return              The cacheItem
	 */
	public CacheItem getCacheItem(String fileName) {
		// Hashtable rejects null keys, so a null name throws NullPointerException.
		return (CacheItem) fileCache.get(fileName);
	}

	/**
	 * Puts a file into cache
	 * @param  ci  The cacheItem
	 */
	public void set(CacheItem ci) {
		fileCache.put(ci.getFileName(), ci);
	}

	/* Reads until the buffer is full or the stream ends; trims the buffer to the chars read. */
	private static char[] readAll(Reader r, char[] buffer) throws IOException {
		int n = 0;
		int c;
		while (n < buffer.length && (c = r.read(buffer, n, buffer.length - n)) > 0) {
			n += c;
		}
		return n == buffer.length ? buffer : Arrays.copyOf(buffer, n);
	}

	/**
	 * Read a file and turn it into an char array...
	 * @param  fileName        The name of the file to read
         * @return                 A char buffer containing the contents of the file
         * @exception  IOException If the file can not be opened.
         */
	public char[] readFile(String fileName)
	throws IOException {
		File f = new File(fileName);
		if (!f.exists()) {
			throw new FileNotFoundException(fileName);
		}
		// The length is in bytes, an upper bound on the char count; the buffer is trimmed to
		// the chars actually read.
		int len = (int) f.length();
		char[] buffer = new char[len];
		try (BufferedReader br = new BufferedReader(new FileReader(f));) {
			buffer = readAll(br, buffer);
		} 
		return buffer;
	}

	/**
	 * Read a file and turn it into an char array...
	 * @param  fileName        The name of the file to read
         * @param  jarFile         The jar file to find the file to read
         * @return                 A char buffer containing the contents of the file
         * @exception  IOException If the file can not be opened.
         */
	public char[] readFile(final String fileName, final String jarFile)
	throws IOException {
		try(JarFile jf = new JarFile(jarFile);) {
			JarEntry je = jf.getJarEntry(fileName);
			if (je == null) {
				throw new FileNotFoundException(jarFile + "." + fileName);
			}
			int len = (int) je.getSize();
			char[] buffer = new char[len];
			InputStreamReader br = new InputStreamReader(jf.getInputStream(je));
			buffer = readAll(br, buffer);
			br.close();
			return buffer;
		} catch (IOException ex) {
			// Every IOException reaches callers as FileNotFoundException naming jar and entry.
			// That includes the FileNotFoundException thrown above and a jar that will not open.
			throw new FileNotFoundException(jarFile + "." + fileName);
		} 
	}
}
