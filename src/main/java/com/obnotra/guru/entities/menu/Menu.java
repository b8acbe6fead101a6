/*
 * Builds a menu tree whose nodes are either menus or menu items, told apart by the type code, with
 * children kept in insertion order and an optional parent link. Ids combine into dotted path ids,
 * built upward through parents by getPathId and resolved downward by findByPathId. Lookups by file
 * name and the maximum id walk the subtree depth-first. Access is granted by matching
 * comma-separated group names against this node's group list.
 */
package com.obnotra.guru.entities.menu;

import com.obnotra.karmadbi.UserInfo;

import java.util.ArrayList;

public class Menu
{
	private String 				  label;
	private String                groupList;
	private short				  type;
	private int                   id = 0;
	private int sequence;
	/**
	 * Must be set by whoever builds the tree; getPathId relies on it and a node with no parent is
	 * treated as a root.
	 */
	private Menu parent = null;
	
	private ArrayList<Menu>		  subMenu = new ArrayList<Menu>();
	
	public static final short     TYPE_MENU     = 1;
	public static final short     TYPE_MENUITEM = 2;
	
	public int getId() {
		return this.id;
	}
	
	public Menu()                 { this.setType(Menu.TYPE_MENU); }
	public Menu(short type)       { this.setType(type); }
	
	public String getLabel() 	  { return label; }
	public String getGroupList() {return groupList;}	
	public short getType() { return type; }

	public void setLabel(String label) { this.label = label; }
	public void setType(short type) { this.type = type; }
	
	public boolean hasSubMenu() { return subMenu.size() != 0; }
	
	public ArrayList<Menu> getList() { return subMenu; }
	
	public void add( Menu m )  {  this.subMenu.add(m); }
	
	public int    size() { return subMenu.size(); }
	
	public Menu get( int index )  { return subMenu.get(index); }
	
	public boolean isMenu()
	{ 
		if (this.type == TYPE_MENU ) return true;
		else return false;
	}
	
	
	public boolean isMenuItem()
	{ 
		if (this.type == TYPE_MENUITEM ) return true;
		else return false;
	}
	
	/**
	 * Recurses into menu children and compares only the id of item children, e.g. root 0 with item
	 * 4 and a submenu 2 holding item 9 returns 9.
	 */
	public int getMaxId() {
		int id = this.getId();
		for (int i=0; i < this.size(); i++) {
			Menu m = this.get(i);
			if (m.isMenu()) {
				int mid = m.getMaxId();
				if (mid > id) {
					id = mid;
				}
			}
			else if (m.isMenuItem()) {
				if (m.getId() > id) {
					id = m.getId();
				}
			}
			
		}
		return(id);
	}
	
	public String toString()
	{
		// Calls getMaxId, so printing walks the whole subtree.
		return( "Menu: type="+getType()+" label="+getLabel()+" Id="+getId()+" Seq="+getSequence()+" maxId="+getMaxId());
	}
	
	/**
	 * Prints this node and then its children, indenting two spaces per level of depth.
	 */
	public void print(int level) {
		for(int i=0; i < level; i++) System.out.print("  ");
		System.out.println( this );
		for(int i=0; i < this.subMenu.size(); i++) {
			Menu m = this.subMenu.get(i);
			m.print( level + 1 );
		}
	}

	/**
	 * Prefixes the parent's path, e.g. root 0, child 3, grandchild 7 gives "0.3.7".
	 */
	public String getPathId()
	{
		if (this.getParent() != null)
		{
			return(this.getParent().getPathId()+"."+this.getId());
		}
		else
		{
			return(""+this.getId());
		}
	}
	
	/**
	 * Null or empty input yields null, a string such as "." that splits into no parts yields this,
	 * and a non-numeric part throws NumberFormatException.
	 */
	public Menu  findByPathId(String pathId)
	{
		int level = 0;
		String ids[];
		int    nids[];
		if ( pathId == null || pathId.length() == 0 ) return(null);
		ids = pathId.split("\\.");
		if ( ids.length == 0 ) return(this);
		nids = new int[ids.length];
		for( int i=0; i < ids.length; i++) {
			nids[i]=Integer.parseInt(ids[i]);
		}
		return(findByPathId(nids, level));
	}
	
	/**
	 * Consumes ids[level] if it is this node's own id, then scans direct children for the next id;
	 * for "0.3.7" from root 0 the level moves to 1, child 3 matches and the call recurses with
	 * level 2, where child 7 is returned.
	 */
	public Menu findByPathId( int[] ids, int level ) {
		Menu subMenu;

		if ( this.getId() == ids[level] ) {
			if (  level+1  >= ids.length )
				return(null);
			level++;
		}
		
		for( int i=0; i < this.size(); i++)
		{
			subMenu = this.get(i);
			if ( subMenu.getId() == ids[level] )
			{
				// Found, if last item return it else recurse
				if ( level+1 == ids.length )
					return(subMenu);
				else
				{
					return( subMenu.findByPathId( ids, level+1 ) );
				}
			}
		}
		return(null);
	}
	
	/**
	 * Depth-first in child order, returning the first item whose file name matches ignoring case;
	 * any non-item child is searched recursively.
	 */
	public Menu findByFileName(String fileName) {
		Menu subMenu;

		for( int i=0; i < this.size(); i++) {
			subMenu = this.get(i);
			// The cast assumes every node typed as a menu item is a MenuItem instance.
			if ( subMenu.getType() == Menu.TYPE_MENUITEM ) {
				if ( ((MenuItem)subMenu).getFileName().equalsIgnoreCase(fileName) ) {
					return subMenu;
				}
			} else {
				// Recursively call
				Menu foundMenu = subMenu.findByFileName(fileName);
				if (foundMenu != null) {
					return foundMenu;
				}
			}
		}
		return(null);
	}
	
	public int getSequence() {
		return sequence;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public Menu getParent() {
		return parent;
	}

	public void setParent(Menu menu) {
		this.parent = menu;
	}
	
	public void setGroupList(String groupList) {
		this.groupList = groupList;
	}
	
	/**
	 * An empty or missing group list denies everyone; otherwise each of the user's comma-separated
	 * groups is tried, e.g. list "admin, ops" and user groups "dev,ops" gives true.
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
	
	public boolean groupHasAccess(String gId) {
		if (this.getGroupList() == null || this.getGroupList().length() == 0) return false;
		if (containsGroup(this.getGroupList(), gId)) return true;
		return false;
	}

	/**
	 * Entries and the requested group are trimmed and compared case-sensitively; a null or blank
	 * group never matches.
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
