/*
 * A Parameter that also carries a list of Option entries, an optional Query and an onchange
 * string. Options can be appended one at a time or replaced as a whole list.
 */
package com.obnotra.guru.entities.guru;

import java.util.ArrayList;

public class SelectParameter
   extends  Parameter 

{

    ArrayList  options = new ArrayList();
	Query      query = null;
	
	String onchange;

	public String getOnchange() { return this.onchange; }
	public void setOnchange( String onchange ) { this.onchange = onchange; }
	

	public void add( Option opt )  { this.options.add(opt); }
   
	public Option getOption(int index) { return (Option)options.get(index); }
	
	/**
	 * This is the option count. It is separate from the inherited getSize(), which returns the
	 * field width setting.
	 */
	public int size() { return options.size(); }
	
	/**
	 * The passed list itself becomes the backing list, so later add calls write into the caller's
	 * list.
	 */
	public void setOptionList(ArrayList optionList) {  this.options = optionList; }

	public Query getQuery() { return this.query; }
	public void  setQuery( Query query ) { this.query = query; }
	
	public String toString()
	{  return(super.toString()+
		      "  onchange="+getOnchange() );
	}

}
