package com.obnotra.karmadbi.rest;

/**
 * A titled message with a success flag, answered as JSON.
 */
public class RestStatus {

	private String title;
	private String message;
	private boolean ok;

	public RestStatus(String title, String message, boolean ok) {
		this.title = title;
		this.message = message;
		this.ok = ok;
	}
}
