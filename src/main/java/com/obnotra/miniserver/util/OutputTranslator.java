/*
 * Declares a single method that maps an input string to an output string.
 */
package com.obnotra.miniserver.util;

public interface OutputTranslator {
	
	String translate( String str );

}
