package com.obnotra.miniserver.util;

import java.io.File;
import java.util.Date;

/**
 * This class defines an object to cache.  Each CacheItem 
 * keeps track of the date it was last read and can be checked 
 * to see if the file was updated after it was cached.  
 */
public class CacheItem {

	private String fileName;
	private Date lastRead;
	private Object object;

	/**
	 * Leaves every field null; set fileName and lastRead before calling isFileUpdated.
	 */
	public CacheItem() {
	}

	public CacheItem (String fileName, Object value) {
		setFileName(fileName);
		setObject(value);
		// The time stamp is taken after the value is supplied, so isFileUpdated measures changes
		// from this moment.
		setLastRead(new Date());

	}
	/**
	 * Gets the fileName attribute of the CacheItem object
	 * @return    The fileName value
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * Gets the lastRead attribute of the CacheItem object
	 * @return    The lastRead value
	 */
	public Date getLastRead() {
		return lastRead;
	}
	/**
	 * Gets the object attribute of the CacheItem object
	 * @return    The object value
	 */
	public Object getObject() {
		return object;
	}
	/**
	 * Sets the fileName attribute of the CacheItem object
	 * @param  ss  The new fileName value
	 */
	public void setFileName(String ss) {
		fileName = ss;
	}
	/**
	 * Sets the lastRead attribute of the CacheItem object
	 * @param  ss  The new lastRead value
	 */
	public void setLastRead(Date ss) {
		lastRead = ss;
	}
	/**
	 * Sets the object attribute of the CacheItem object
	 * @param  ss  The new object value
	 */
	public void setObject(Object ss) {
		object = ss;
	}

	/**
	 * Checks to determine if the file date is newer than the cacheItem date.  This indicates an update and that the 
	 * the file should be reparsed since this object should mirror the file.
	 * @return    True if file has been updated.
	 */
	public boolean isFileUpdated() {
		File  f = new File(getFileName());

		long lastMod = f.lastModified();
		// File.lastModified returns 0 for a missing or unreadable file, so a deleted file never
		// counts as updated. lastRead must be set first, or this throws NullPointerException.
		if (getLastRead().getTime() < lastMod) {
			return true;
		}
		return false;
	}

}
