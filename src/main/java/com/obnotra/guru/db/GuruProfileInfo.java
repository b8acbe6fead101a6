/*
 * Holds four optional text values (guru, environment, connection and profile), each set and read
 * on its own, with null meaning not given. toString turns whichever values are present into a
 * one-line summary.
 */
package com.obnotra.guru.db;

public class GuruProfileInfo {

	private String _Guru = null;
	private String _Environment = null;
	private String _Connection = null;
	private String _Profile = null;

	// GuruProfileInfo GET and SET methods

	public String getGuru() {
		return _Guru;
	}

	public void setGuru(String value) {
		this._Guru = value;
	}

	public String getEnvironment() {
		return _Environment;
	}

	public void setEnvironment(String value) {
		this._Environment = value;
	}

	public String getConnection() {
		return _Connection;
	}

	public void setConnection(String value) {
		this._Connection = value;
	}

	public String getProfile() {
		return _Profile;
	}

	public void setProfile(String value) {
		this._Profile = value;
	}

	/**
	 * Appends name=value only for non-null fields, between a fixed <<ConnectionInfo prefix and >>.
	 * For example, guru g1 with the rest null gives <<ConnectionInfo guru=g1>>, and a fresh object
	 * gives <<ConnectionInfo>>.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("<<ConnectionInfo");

		if (_Guru != null) {
			sb.append(" guru=");
			sb.append(_Guru.toString());
		}

		if (_Environment != null) {
			sb.append(" environment=");
			sb.append(_Environment.toString());
		}

		if (_Connection != null) {
			sb.append(" connection=");
			sb.append(_Connection.toString());
		}

		if (_Profile != null) {
			sb.append(" profile=");
			sb.append(_Profile.toString());
		}

		sb.append(">>");
		return sb.toString();
	}
}
