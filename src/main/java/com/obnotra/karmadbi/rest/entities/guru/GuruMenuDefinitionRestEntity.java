/*
 * Builds the REST view of a guru definition: the constructor copies label, directory and style
 * from a Guru, converts its menu tree into GuruMenuRestEntity nodes, and reduces its connection
 * and environment lists to arrays of titles and labels. When includeNotInMenu is set,
 * loadNotInMenu then scans the guru's directory for .xml files that no menu entry references. It
 * appends them as items under an extra group at the end of the root menu, so it must run after the
 * menu, directory and flag are set.
 */
package com.obnotra.karmadbi.rest.entities.guru;

import com.obnotra.guru.entities.guru.EnvironmentList;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GuruMenuDefinitionRestEntity {
	private static Logger logger = Logger.getLogger(GuruMenuDefinitionRestEntity.class);
	
	private String label;
	private String dir;
	private String style;
	/**
	 * These two arrays stay null when the guru has no connections or environments, since the list
	 * setters return early on empty input.
	 */
	private String[] connections=null;
	private String[] environments=null;
	private GuruMenuRestEntity guruMenuRestEntity=null;
	private boolean includeNotInMenu = false;
	
	public  GuruMenuDefinitionRestEntity() {
		
	}

	public GuruMenuDefinitionRestEntity(Guru g, boolean includeNotInMenu) {
		this.setLabel(g.getLabel());
		this.setDir(g.getDir());
		this.setStyle(g.getStyle());
		this.setGuruMenuRestEntity(new GuruMenuRestEntity(g.getMenu()));
		this.setConnections(g.getConnectionList());
		this.setEnvironments(g.getEnvironmentList());
		this.setIncludeNotInMenu(includeNotInMenu);
		
		// Runs last because it reads dir and includeNotInMenu and appends to the menu tree built
		// above.
		this.loadNotInMenu(g);
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}

	public GuruMenuRestEntity getGuruMenuRestEntity() {
		return guruMenuRestEntity;
	}
	public void setGuruMenuRestEntity(GuruMenuRestEntity guruMenuRestEntity) {
		this.guruMenuRestEntity = guruMenuRestEntity;
	}
	public String[] getConnections() {
		return connections;
	}
	public void setConnections(String[] connections) {
		this.connections = connections;
	}
	public void setConnections(ConnectionList connections2) {
		// Null or empty input keeps the current array, which is null for a fresh object, rather
		// than storing an empty one.
		if (connections2==null || connections2.size()==0) {
			return;
		}
		this.connections = new String[connections2.size()];
		
		for (int j=0; j<connections2.size(); j++) {
			this.connections[j] = connections2.get(j).getTitle();
		}
	}
	public boolean isIncludeNotInMenu() {
		return includeNotInMenu;
	}
	public void setIncludeNotInMenu(boolean includeNotInMenu) {
		this.includeNotInMenu = includeNotInMenu;
	}
	public void loadNotInMenu(Guru g) {
		if (!this.isIncludeNotInMenu()) {
			return;
		}
		// Files.walk descends into subfolders, so .xml files at any depth are found, but only the
		// bare file name is later matched against the menu.
		String gd = KarmaDBiProperties.getGuruDir(this.getDir());
		List<File> filesInFolder = null;
		List<String> filesNotInMenu = new ArrayList<String>();
		
		try (Stream<Path> paths = Files.walk(Paths.get(gd))) {
			filesInFolder = paths
			    .filter(Files::isRegularFile)
			    .filter(p -> p.toString().endsWith(".xml"))
			    .map(Path::toFile)
			    .collect(Collectors.toList());
		} catch (IOException e) {
			// A failed walk leaves the menu unchanged; the IOException is printed and any other
			// exception is logged at debug level.
			e.printStackTrace();
			return;
		}
		catch (Exception e) {
			logger.debug(e);
			return;
		}
		
		for( File f: filesInFolder ) {
			Menu m = g.getMenu();
			// A file counts as unlisted when no menu entry carries its name; e.g. with a.xml and
			// b.xml on disk and only a.xml in the menu, b.xml alone is collected.
			if (m.findByFileName(f.getName())==null) {
				filesNotInMenu.add(f.getName());
			}
		}

		if (filesNotInMenu.isEmpty()) {
			return;
		}
		
		GuruMenuRestEntity mel[] = new GuruMenuRestEntity[filesNotInMenu.size()];
		int i=0;
		for (String fileName: filesNotInMenu) {
			GuruMenuRestEntity newFileMenuItem = new GuruMenuRestEntity();
			
			newFileMenuItem.setFileName(fileName);
			newFileMenuItem.setLabel(fileName);
			newFileMenuItem.setGroupList("");
			newFileMenuItem.setHasSubMenu(false);
			// Items are numbered 0, 1, 2 and so on in the order the walk returned them.
			newFileMenuItem.setSequence(i);
			newFileMenuItem.setType((short) 2);
			newFileMenuItem.setRoot(false);
			newFileMenuItem.setMenu(false);
			newFileMenuItem.setMenuItem(true);
			
			mel[i]=newFileMenuItem;
			i++;
		}
		
		GuruMenuRestEntity newFileMenu = new GuruMenuRestEntity();
		newFileMenu.setLabel("Available Guru Files");
		newFileMenu.setGroupList("");
		newFileMenu.setHasSubMenu(true);
		newFileMenu.setSequence(99999);
		newFileMenu.setType((short) 1);
		newFileMenu.setRoot(false);
		newFileMenu.setMenu(true);
		newFileMenu.setMenuItem(false);
		newFileMenu.setSubMenu(mel);
		
		// The root array is rebuilt one slot longer with the group in the last slot; e.g. three
		// existing entries become four, with the group at index 3.
		GuruMenuRestEntity[] melCopy = this.getGuruMenuRestEntity().getSubMenu();
		if (melCopy == null) {
			// a menu without entries has no sub menu array
			melCopy = new GuruMenuRestEntity[0];
		}
		GuruMenuRestEntity[] melNew = new GuruMenuRestEntity[melCopy.length+1];

		for (int j=0; j<melCopy.length; j++) {
			melNew[j] = melCopy[j];
		}
		melNew[melCopy.length]=newFileMenu;
		this.getGuruMenuRestEntity().setSubMenu(melNew);
	}

	public String[] getEnvironments() {
		return environments;
	}

	public void setEnvironments(EnvironmentList environmentList) {
		if (environmentList ==null || environmentList.size()==0) {
			return;
		}
		// Labels are kept in list order, one per environment.
		this.environments = new String[environmentList.size()];
		
		for (int j=0; j<environmentList.size(); j++) {
			this.environments[j] = environmentList.get(j).getLabel();
		}	}
	
}
