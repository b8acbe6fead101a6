/*
 * Checked exception that _sprintf throws for malformed specs; the print methods catch it.
 */
package com.obnotra.karmadbi.format.util;

public class FormatException extends Exception {
    static final long serialVersionUID = 1L;
    
    public FormatException() {
	super();
    }
    public FormatException(String s) {
	super(s);
    }
}
