/*
 * A leaf menu entry that adds a file name and marks itself TYPE_MENUITEM, which
 * Menu.findByFileName needs before it casts. Its access check repeats Menu's group-list logic with
 * its own private copy of containsGroup.
 */
package com.obnotra.guru.entities.menu;

import com.obnotra.karmadbi.UserInfo;

public class MenuItem
   extends  Menu  

{
	
	private String fileName;
	
	public MenuItem()
	{
		// This overwrites the TYPE_MENU value that the inherited no-argument constructor sets
		// first.
		this.setType(TYPE_MENUITEM); 
	}
	
	public String getFileName() { return fileName; }	
	public void setFileName(String fileName) { this.fileName = fileName; }	

	public String toString()
	{
		return( super.toString()+
				" MenuItem: fileName="+getFileName());
		
	}

	/**
	 * The result is the same as Menu's check: an empty group list denies access, and any one of
	 * the user's comma-separated groups appearing in the item's list allows it.
	 */
	public boolean userHasAccess(UserInfo u) {
		String[] uGroups;
		if (this.getGroupList() == null || this.getGroupList().length() == 0) return false;
		uGroups = u.getGroups().split(",");
		for (int i=0; i < uGroups.length; i++) {
			if (containsGroup(this.getGroupList(), uGroups[i])) {
				return true;
			};
		}
		return false;
	}

	/**
	 * Both the group and each list entry are trimmed. A blank group gives false.
	 */
	private static boolean containsGroup(String groupList, String group) {
		if (groupList == null || group == null) return false;
		String g = group.trim();
		if (g.length() == 0) return false;
		for (String entry : groupList.split(",")) {
			if (entry.trim().equals(g)) return true;
		}
		return false;
	}
}
