package com.obnotra.karmadbi;

/**
 * A user group: a numeric string id and a name.
 */
public class GroupInfo {

	private String id;
	private String name;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
