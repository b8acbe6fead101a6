/*
 * Collects generated markup in one StringBuffer: pr appends, prln adds a newline, getText reads
 * it, and the content builds up until clear is called. Static helpers build double-quoted
 * attributes and the addValidate script call.
 */
package com.obnotra.guru.factory.html;

import com.obnotra.guru.entities.guru.Parameter;

public class GuruHtmlUtil {
	private StringBuffer sb = new StringBuffer();

	protected void pr(String str) {
		sb.append(str);
	}

	protected void prln(String str) {
		pr(str + "\n");
	}

	public void clear() {
		sb.delete(0, sb.length());
	}

	public String getText() {
		return sb.toString();
	}

	/**
	 * Wraps the value in double quotes without escaping its contents.
	 */
	public static String q(String s) {
		return "\"" + s + "\"";
	}

	public static String qc(String s) {
		return q(s) + ",";
	}

	public static String nv(String n, String v) {
		return n + "=" + q(v) + " ";
	}

	public static String nv(String n, int iv) {
		return nv(n, String.valueOf(iv));
	}

	public static String getVerifyScript(Parameter param) {
		// A null parameter, or a null or blank validation, yields an empty string.
		if ((param == null) || (param.getValidation() == null) || (0 == param.getValidation().trim().length()))
			return "";
		return "<script type='text/javascript'>parent.dbform.addValidate(" + qc(param.getName()) + qc(param.getLabel()) + q(param.getValidation()) + ");" + "</script>";
	}
}
