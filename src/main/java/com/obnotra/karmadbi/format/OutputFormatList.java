/*
 * Keeps an ordered list of OutputFormat objects and finds or removes them by comparing a given
 * string with each format's getName; where names repeat, only the first match is found or removed.
 */
package com.obnotra.karmadbi.format;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * OutputFormatList holds the output formats available for the data, looked
 * up by name.
 * 
 */
public class OutputFormatList {

	private ArrayList<OutputFormat> _OutputFormat = new ArrayList<OutputFormat>();
	
	/**
	 * Constructor for the output format list
	 */
	public OutputFormatList() {
		super();
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this list.
	 */
	public List<OutputFormat> getOutputFormat() {
		return _OutputFormat;
	}

	public void addOutputFormat(OutputFormat OF) {
		_OutputFormat.add(OF);
	}

	public void rmOutputFormat(String OF){
		
		Iterator<OutputFormat> i = _OutputFormat.iterator();
		while(i.hasNext()){
			try{

				OutputFormat ofi = i.next();
				if( OF.equals( ofi.getName() ) ){
					// Breaking right after the removal keeps the now stale iterator from being
					// advanced again.
					_OutputFormat.remove( ofi );
					break;
				}
			}catch( ConcurrentModificationException cme ){
				// If the list changes during the walk, the search restarts from the first element.
				i = _OutputFormat.iterator();
			}
		}
		
	}
	
	/**
	 * Returns null when no name matches; a null argument throws NullPointerException.
	 */
	public OutputFormat getOutputFormat(String OF){
		
		Iterator<OutputFormat> i = _OutputFormat.iterator();
		while(i.hasNext()){
			try{

				OutputFormat ofi = i.next();
				if( OF.equals( ofi.getName() ) ){
					return ofi ;
				}
			}catch( ConcurrentModificationException cme ){
				i = _OutputFormat.iterator();
			}
		}
		return null;
		
	}
	public String toString() {
		StringBuffer sb = new StringBuffer("<<OutputFormatList");
		if(this._OutputFormat != null){
			sb.append(" OutputFormat=");
			sb.append(this._OutputFormat.toString());
		}
		sb.append(">>");
		return sb.toString();
	}
}
