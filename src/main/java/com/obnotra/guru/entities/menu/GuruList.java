/*
 * Keeps GuruListItem entries in insertion order and exposes add, indexed get, size and the list
 * itself.
 */
package com.obnotra.guru.entities.menu;

import java.util.ArrayList;
import java.util.List;

public class GuruList
{
	private ArrayList<GuruListItem> list = new ArrayList<GuruListItem>();
	
	public void add(GuruListItem guruli) {
		list.add(guruli);
	}
	
	public int size() {
		return(list.size());
	}
	
	public GuruListItem get(int index) {
		return( list.get(index) );
	}
	
	/**
	 * Returns the internal list, so changes made through it change this GuruList.
	 */
	public List<GuruListItem> getList() {
		return list;
	}

}
