/*
 * Describes one guru entry by name, menu directory, status, author, credopt and sequence, and
 * answers access questions by loading that guru's menu file. Each access check reads the file
 * again through GuruReader.crGuru and then tests only the top-level entries of the resulting Menu.
 */
package com.obnotra.guru.entities.menu;

import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;

import java.io.File;

public class GuruListItem
{
	private String	name;
	private String	menuDir;
	private String	status;
	private String	author;
	private String credopt;
	private int sequence;

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Appends the fixed file name to the directory, e.g. menuDir "/g/a" on a system whose
	 * separator is "/" gives "/g/a/guruMenu.xml".
	 */
	public String getMenuFile() {
		return menuDir+menuFileName();
	}

	public String getMenuDir() {
		return menuDir;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setMenuDir(String menuFile) {
		this.menuDir = menuFile;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String toString() {
		return("name="+getName()+ " menuFile="+getMenuFile()+" status="+getStatus()+" author="+getAuthor()+" credopt="+getCredopt()+" sequence="+getSequence());
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Starts with the platform separator, so menuDir is expected to end without one.
	 */
	public static String menuFileName() {
		return File.separator+"guruMenu.xml";
	}
	
	/**
	 * True as soon as any direct child of the loaded menu grants access to the user's groups;
	 * nested submenus are not visited by this loop.
	 */
	public boolean userHasAccess(UserInfo u) {
		Guru guru = GuruReader.crGuru(KarmaDBiProperties.getGuruDir(getMenuFile()));
		Menu guruMenu = guru.getMenu();
		for (int i=0; i < guruMenu.size(); i++) {
			if (guruMenu.get(i).userHasAccess(u)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same top-level scan as userHasAccess but for a single group id, and a guru with no menu
	 * yields false.
	 */
	public boolean groupHasAccess(String gId) {
		Guru guru = GuruReader.crGuru(KarmaDBiProperties.getGuruDir(getMenuFile()));
		Menu guruMenu = guru.getMenu();
		if (guruMenu != null) {
			for (int i=0; i < guruMenu.size(); i++) {
				if (guruMenu.get(i).groupHasAccess(gId)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public String getCredopt() {
		return credopt;
	}

	public void setCredopt(String s) { 
		this.credopt = s;
	}
}
