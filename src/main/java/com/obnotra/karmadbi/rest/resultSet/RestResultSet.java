/*
 * Holds a tabular result as two lists of string-keyed maps: one map per column description in
 * fields and one map per row in data. The getters return the lists themselves, not copies, so
 * appends made through addField, addRow or a caller show up in rows(), which is the size of data.
 */
package com.obnotra.karmadbi.rest.resultSet;

import java.util.ArrayList;
import java.util.HashMap;

public class RestResultSet {
	private ArrayList<HashMap<String, String>> fields = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	// methods
	public int rows() {
		return data.size();
	}

	public ArrayList<HashMap<String, String>> getData() {
		return data;
	}

	public void setData(ArrayList<HashMap<String, String>> data) {
		this.data = data;
	}

	public ArrayList<HashMap<String, String>> getFields() {
		return fields;
	}

	/**
	 * Replaces the list outright; passing null makes later addField calls throw
	 * NullPointerException.
	 */
	public void setFields(ArrayList<HashMap<String, String>> fields) {
		this.fields = fields;
	}

	public void addField(HashMap<String, String> f) {
		getFields().add(f);
	}

	public void addRow(HashMap<String, String> r) {
		getData().add(r);
	}

}
