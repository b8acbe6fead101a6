package com.obnotra.karmadbi.format.util;

/** This class is used to provide parameters for formating a string.
 * 
 * limited to:
 *   string, char, integer, decimal (long or double)
 *
 */
public class FormatDefinition {

	/**
	 * Format.pad centers any alignment other than left or right, so ALIGN_CENTER has no branch of
	 * its own.
	 */
	public final static short ALIGN_LEFT      = 1;
	public final static short ALIGN_RIGHT     = 2;
	public final static short ALIGN_CENTER    = 3;

	
    /**
     * The base is passed as the radix to Integer.toString or Long.toString; for example 125 gives
     * 7d in BASE_HEX and 175 in BASE_OCTAL.
     */
    public final static short BASE_DECIMAL    = 10;
    public final static short BASE_10         = 10;
    public final static short BASE_HEX        = 16;
    public final static short BASE_16         = 16;
    public final static short BASE_OCTAL      = 8;
    public final static short BASE_8          = 8;

	/**
	 * The parser only sets STRING, INTEGER, DOUBLE and CHAR; Format.format also handles LONG and
	 * FLOAT.
	 */
	public final static short TYPE_STRING     = 20;
	public final static short TYPE_INTEGER    = 21;
	public final static short TYPE_LONG       = 22;
	public final static short TYPE_FLOAT      = 23;
	public final static short TYPE_DOUBLE     = 24;
	public final static short TYPE_CHAR       = 25;
	    
	public final static short CASE_AS_IS      = 30;
	public final static short CASE_ALL_LOWER  = 31;
	public final static short CASE_ALL_UPPER  = 32;
	/**
	 * Format.applyCase returns the text unchanged for TITLE and PARAGRAGH, just as for AS_IS.
	 */
	public final static short CASE_TITLE      = 33;
	public final static short CASE_PARAGRAGH  = 34;

	private Object object;
	private short alignment = ALIGN_RIGHT;
	private int width = -1;
	private char padChar = ' ';
	private int precision = -1;
	private short type;
	private short base = BASE_10;
	private short _case = CASE_AS_IS;
	
	public FormatDefinition() {
		
	}
	public FormatDefinition(short type, int w, int p, char fill,  short a, short c) {
		this.setType(type);
		this.setWidth(w);
		this.setPrecision(p);
		this.setPadChar(fill);
		this.setAlignment(a);
		this.setCase(c);
	}
	
	public void setObject(Object o) {
		object = o;
	}
	
	public Object getObject() {
		return object;
	}
	
	public void setAlignment(short align) {
		this.alignment = align;
	}
	
	public short getAlignment() {
		return this.alignment;
	}
	
	public void setWidth(int i) {
		this.width = i;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public void setPadChar(char i) {
		this.padChar = i;
	}
	
	public char getPadChar() {
		return this.padChar;
	}
	
	public void setPrecision(int i) {
		this.precision = i;
	}
	
	public int getPrecision() {
		return this.precision;
	}
	
	public void setBase(short bas) {
		this.base = bas;
	}
	
	public short getBase() {
		return this.base;
	}
	
	
	public void setType(short typ) {
		this.type = typ;
	}
	
	public short getType() {
		return this.type;
	}
	
	public void setCase(short c) {
		this._case = c;
	}
	
	public short getCase() {
		return this._case;
	}
	
}
