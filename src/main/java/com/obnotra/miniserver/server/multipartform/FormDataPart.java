/*
 * Holds one part of a multipart/form-data body: its headers, the part's name, filename, type, a
 * file flag and the raw bytes. Setters fill it in, and getDataString turns the bytes into text
 * with the charset that MiniServerConfig.getEncoding names.
 */
package com.obnotra.miniserver.server.multipartform;

import com.obnotra.miniserver.server.MiniServerConfig;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;

/**
 * One part of a multipart/form-data body: its headers, its name, and its data.
 */
public class FormDataPart {

	private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	private String type;
	private String name;
	private String filename;
	private boolean file = false;
	/**
	 * Empty, not null, so getDataString on a part that was never given data returns an empty
	 * string.
	 */
	private byte[] data = new byte[0];

	/**
	 * A repeated tag replaces the earlier value but keeps its first position in the map.
	 */
	public void addHeader(String tag, String value) { headers.put(tag, value); }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public boolean isFile() { return file; }
	public void setFile(boolean file) { this.file = file; }
	public void setData(byte[] data) { this.data = data; }
	public String getDataString() { return new String(data, Charset.forName(MiniServerConfig.getEncoding())); }

	public String toString() { return "name=" + name + " type=" + type + " filename=" + filename + " headers=" + headers; }
}
