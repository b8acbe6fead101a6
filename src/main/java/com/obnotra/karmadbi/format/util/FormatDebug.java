/*
 * Gates debug messages behind the constant _debug, which is false, so nothing prints.
 */
package com.obnotra.karmadbi.format.util;

public class FormatDebug {
	
	private final static boolean _debug = false;
	
	public FormatDebug() {
	}
	
	public static void debug(String msg) {
		if ( _debug) {
			System.out.println(msg);
		}
	}
}
