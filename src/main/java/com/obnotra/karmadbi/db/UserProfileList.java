/*
 * Wraps an ArrayList of UserProfileInfo with add, size, get by index and lookup by title.
 * getUserProfileInfo() hands out the live list, so changes made through it are seen by size, get
 * and lookups. Lookup by title scans the list from the start.
 */
package com.obnotra.karmadbi.db;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class UserProfileList {
	
	private java.util.ArrayList<UserProfileInfo> _UserProfileInfo;
	
	// ----------/
	// - Methods -/
	// ----------/
	
	public UserProfileList() {
		_UserProfileInfo = new java.util.ArrayList<UserProfileInfo>();
	}
	
	public java.util.List<UserProfileInfo> getUserProfileInfo() {
		return this._UserProfileInfo;
	}
	
	public void add(UserProfileInfo ci) {
		this._UserProfileInfo.add(ci);
	}
	
	public int size() {
		return this._UserProfileInfo.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for i outside 0 to size()-1.
	 */
	public UserProfileInfo get(int i) {
		return this._UserProfileInfo.get(i);
	}
	
	/**
	 * Finds the entry whose title equals the given one.
	 * 
	 * @return UserProfileInfo or null
	 */
	public UserProfileInfo getUserProfileInfo(final String p) {
		if (p == null) {
			return null;
		}
		Iterator i = this._UserProfileInfo.iterator();
		while (i.hasNext()) {
			try {
				UserProfileInfo upi = (UserProfileInfo) i.next();
				// Null entries and entries without a title are skipped, never matched.
				if ((upi == null) || (upi.getTitle() == null)) {
					continue;
				}
				// The first match wins, so with duplicate titles later entries are never returned
				// here.
				if (p.equals(upi.getTitle())) {
					return upi;
				}
			} catch (ConcurrentModificationException cme) {
				// If the list changes during the scan, iteration restarts from the first element
				// and entries already checked are tested again.
				i = this._UserProfileInfo.iterator();
			}
		}
		return null;
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("<<UserProfileList");
		
		if (this._UserProfileInfo != null) {
			str.append(" UserProfileInfo=");
			str.append(_UserProfileInfo.toString());
		}
		
		str.append(">>");
		return str.toString();
	}
}
