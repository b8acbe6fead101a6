/*
 * Holds a display string and an ordered, growable list of Field entries that callers fill with add
 * and read back by index, size or the list itself; print writes each field's toString to standard
 * output in insertion order.
 */
package com.obnotra.guru.entities.guru;

import java.util.ArrayList;

public class View
{
	private String	            display;
	ArrayList<Field>            fields = new ArrayList<Field>();
	
	public String	getDisplay() { return display; }
	public void		setDisplay( String display ) { this.display = display; }

	public void add( Field f )  {  this.fields.add(f); }
	public int	size() { return fields.size(); }
	public ArrayList<Field> getList() { return fields; }
	/**
	 * Returns null only when the list is empty; on a non-empty list an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public Field get( int index ) 
	{ 
		if (this.fields != null && this.fields.size() != 0) {
			return fields.get(index);   
		}
		else {
			return null;
		}
	}

	public void print() {
		for (int i=0; i < this.fields.size(); i++) {
			Field f = this.fields.get(i);
			System.out.println(f.toString());
		}
	}
}
