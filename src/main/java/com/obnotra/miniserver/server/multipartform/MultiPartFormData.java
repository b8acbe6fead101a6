/*
 * Result of a multipart parse: the boundary string and the parts in the order they were added,
 * read by zero-based index.
 */
package com.obnotra.miniserver.server.multipartform;

import java.util.ArrayList;

public class MultiPartFormData {

	private String boundary;
	private ArrayList parts = new ArrayList();
	
	public MultiPartFormData(){}
	public MultiPartFormData(String bnd) { setBoundary(bnd); }
	
	public String getBoundary() { return boundary; }
	public void setBoundary(String boundry) { this.boundary = boundry; }
	/**
	 * Replaces the list outright, so later addPart calls go into the caller's list.
	 */
	public void setParts(ArrayList parts) { this.parts = parts; }

	public void addPart(FormDataPart part) { parts.add(part); }
	public ArrayList getParts(){ return parts; }
	public FormDataPart getPart(int idx){return (FormDataPart) parts.get(idx); }
	public int getPartSize() { return parts.size(); }
	
}
