/*
 * Keeps Environment objects in insertion order in an untyped list. get casts each entry back, and
 * an index outside 0 to size()-1 throws IndexOutOfBoundsException.
 */
package com.obnotra.guru.entities.guru;

import java.util.ArrayList;

public class EnvironmentList {
  private ArrayList list;
  
  public EnvironmentList()
  {
    list = new ArrayList();
  }
  
  public void add(Environment env)
  {
    list.add(env);
  }
  
  public int size()
  {
    return list.size();
  }
  
  public Environment get(int index)
  {
    return (Environment)list.get(index);
  }

}
