package com.obnotra.miniserver.key;

/**
 * Base64 decoding of keys and HTTP Basic credentials, handed on to java.util.Base64.
 */
public class Base64 {

	/**
	 * @return the decoded text, or null when the text is not Base64.
	 */
	public static String decodeToString(String text) {
		try {
			return new String(java.util.Base64.getMimeDecoder().decode(text.trim()), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
