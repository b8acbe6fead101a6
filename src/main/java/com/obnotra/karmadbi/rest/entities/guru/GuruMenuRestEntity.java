/*
 * Mirrors a Menu tree as REST nodes: the Menu constructor copies the node's fields, marks it root
 * when it has no parent, and converts its children recursively through setSubMenu, which orders
 * them by sequence. Nodes built with the no-argument constructor are filled through setters
 * instead, as for the extra file entries added by the menu definition.
 */
package com.obnotra.karmadbi.rest.entities.guru;

import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.guru.entities.menu.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuruMenuRestEntity {

	private String label;
	private String groupList;
	private String fileName;
	private short type;
	/**
	 * Remains 0 for nodes not built from a Menu.
	 */
	private int id=0;
	private int sequence;
	private boolean menu;
	private boolean menuItem;
	private boolean root;
	private boolean hasSubMenu;
	private GuruMenuRestEntity[] subMenu = null;

	public GuruMenuRestEntity() {		
	}
	
	public GuruMenuRestEntity(Menu menu) {
		this.setLabel(menu.getLabel());
		this.setGroupList(menu.getGroupList());
		this.setType(menu.getType());
		this.setId(menu.getId());
		this.setSequence(menu.getSequence());
		this.setRoot(menu.getParent()==null);
		this.setSubMenu(menu.getList());
		this.setMenu(menu.isMenu());
		this.setMenuItem(menu.isMenuItem());
		this.setHasSubMenu(menu.hasSubMenu());
		// Only menu items carry a file name, so the cast to MenuItem is reached only for those.
		if (menu.isMenuItem()) {
			this.setFileName(((MenuItem) menu).getFileName());
		}
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getGroupList() {
		return groupList;
	}
	public void setGroupList(String groupList) {
		this.groupList = groupList;
	}
	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public GuruMenuRestEntity[] getSubMenu() {
		return subMenu;
	}
	public void setSubMenu(GuruMenuRestEntity[] sm) {
		this.subMenu = sm;
	}
	public void setSubMenu(ArrayList<Menu> sm) {
		// Null or empty child lists give a null array, not an empty one, which loadNotInMenu
		// checks for.
		if (sm==null || sm.size()==0) {
			this.subMenu = null;
			return;
		}
		
		this.subMenu = new GuruMenuRestEntity[sm.size()];
		// Sorts the passed list itself, not a copy; e.g. children with sequences 3, 1, 2 are
		// converted in the order 1, 2, 3.
		Collections.sort(sm, new listSorter());
		for (int j=0; j<sm.size(); j++) {
			Menu	m = sm.get(j);
			
			// Each child recurses through the Menu constructor, so the whole subtree is converted.
			this.subMenu[j] = new GuruMenuRestEntity(m);
		}
	}
	public boolean isMenu() {
		return menu;
	}
	public void setMenu(boolean menu) {
		this.menu = menu;
	}
	public boolean isMenuItem() {
		return menuItem;
	}
	public void setMenuItem(boolean menuItem) {
		this.menuItem = menuItem;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public boolean hasSubMenu() {
		return hasSubMenu;
	}

	public void setHasSubMenu(boolean hasSubMenu) {
		this.hasSubMenu = hasSubMenu;
	}
	
	
    /**
     * Orders Menu objects by ascending sequence; both arguments must be Menu instances or the cast
     * fails.
     */
    public class listSorter implements Comparator<Object> {
        public int compare(Object obj1, Object obj2) {
        	return((Menu)obj1).getSequence()-((Menu)obj2).getSequence();        	
        }
    }

}
