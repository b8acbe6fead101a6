/*
 * Keeps GuruProfileInfo entries in insertion order in one ArrayList created by the constructor;
 * add, size and get all delegate straight to it.
 */
package com.obnotra.guru.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of <code>GuruProfileInfo</code> entries.
 * 
 */
public class GuruProfileList {
	private ArrayList<GuruProfileInfo> _GuruProfileInfo;

	public GuruProfileList() {
		super();
		_GuruProfileInfo = new ArrayList<GuruProfileInfo>();
	}

	/**
	 * Returns the internal list itself, so entries added or removed through it are seen by size
	 * and get.
	 */
	public List<GuruProfileInfo> getGuruProfileInfo() {
		return _GuruProfileInfo;
	}

	public void add(GuruProfileInfo profileInfo) {
		_GuruProfileInfo.add(profileInfo);
	}

	public int size() {
		return _GuruProfileInfo.size();
	}

	public GuruProfileInfo get(int index) {
		return _GuruProfileInfo.get(index);

	}

	/**
	 * The list is never null after construction, so the GuruProfileInfo= part always appears,
	 * rendered by the list's own toString, which calls each entry's toString.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("<<GuruProfileList");

		if (_GuruProfileInfo != null) {
			sb.append(" GuruProfileInfo=");
			sb.append(_GuruProfileInfo.toString());
		}

		sb.append(">>");
		return sb.toString();
	}

}
