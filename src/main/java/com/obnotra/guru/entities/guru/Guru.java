/*
 * Root of a loaded configuration: a label, a directory, a style name, the top Menu, a
 * ConnectionList and an EnvironmentList, each null until its setter is called.
 */
package com.obnotra.guru.entities.guru;

import com.obnotra.guru.entities.menu.Menu;
import com.obnotra.karmadbi.db.ConnectionList;

public class Guru {

  private String label;

  private String dir;

  private String style;

  private Menu menu;

  private ConnectionList connectionList;

  private EnvironmentList environmentList;

  public ConnectionList getConnectionList() {
    return connectionList;
  }

  public EnvironmentList getEnvironmentList() {
    return environmentList;
  }

  public String getLabel() {
    return label;
  }

  public String getDir() {
    return dir;
  }

  public String getStyle() {
    return style;
  }

  public Menu getMenu() {
    return menu;
  }

  public void setConnectionList(ConnectionList connectionList) {
    this.connectionList = connectionList;
  }

  public void setEnvironmentList(EnvironmentList environmentList) {
    this.environmentList = environmentList;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setDir(String dir) {
    this.dir = dir;
  }

  public void setMenu(Menu menu) {
    this.menu = menu;
  }

  /**
   * Prints the menu tree starting at depth 0. Calling it before setMenu throws
   * NullPointerException, since getMenu then returns null.
   */
  public void print() {
    getMenu().print(0);
  }

}
