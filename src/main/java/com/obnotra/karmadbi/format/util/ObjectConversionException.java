/*
 * A checked exception that carries a message and, optionally, the cause it wraps.
 */
package com.obnotra.karmadbi.format.util;

public class ObjectConversionException extends Exception {

	public ObjectConversionException(String message) {
		super(message);
	}

	public ObjectConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
