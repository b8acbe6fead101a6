package com.obnotra.guru.entities.guru;

import java.util.Enumeration;
import java.util.Hashtable;

public class Environment {

  private String label;

  private String defaultEnv;

  /**
   * Hashtable rejects null keys and values with NullPointerException, so both label and id must be
   * set.
   */
  private Hashtable<String, String> connectionMap;

  public Environment() {
    connectionMap = new Hashtable<String, String>();
  }

  // Retrieves the Connection Id from the connectionMap and returns it
  public String getConnectionMap(String key) {
    // Returns null for a label with no mapping.
    return connectionMap.get(key);
  }

  public void printConnectionMap() {
  }

  /**
   * Adds a new entry to the environment specific mapping between dataset labels
   * and connection ids.
   * 
   * @param key -
   *          dataset label
   * @param value -
   *          connection id
   */
  public void addConnectionMap(String key, String value) {
    // A second call with the same label replaces the earlier connection id.
    connectionMap.put(key, value);
  }

  public Enumeration<String> getKeys() {
    return connectionMap.keys();
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDefault() {
    return defaultEnv;
  }

  public void setDefault(String defaultEnv) {
    this.defaultEnv = defaultEnv;
  }

}
