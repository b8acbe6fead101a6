/*
 * Wraps one value in a boxed object so the formatter can later read it back as whatever type a
 * conversion asks for. Each constructor logs through the debug hook, then stores the value with
 * the matching setter. Every getter hands the held object to the inherited method of the same
 * name, which may throw ObjectConversionException. A setter replaces the value, so the last call
 * wins.
 */
package com.obnotra.karmadbi.format.util;

/** Class representing an unconverted (untyped) argument.  at some point there should be a service that
 *  will translate strings into objects given some indicator (e.g. metadata) about the class.  
 *  for now keep it simple.
 */
public class Argument extends ObjectConverter {
	
	/**
	 * The single held value; the setter that ran last decides its runtime class, e.g. new
	 * Argument(10) holds an Integer.
	 */
	private Object obj;
	
	private void pr(String s) {
		FormatDebug.debug("Argument: "+s);
	}
	
	public Argument(int i) {
		pr("int: "+i);
		setInt(i);
	}
	public Argument(long l) {
		pr("long: "+l);
		setLong(l);
	}
	public Argument(double d) {
		pr("double: "+d);
		setDouble(d);
	}
	
	public Argument(boolean b) {
		pr("boolean: "+b);
		setBoolean(b);
	}
	
	public Argument(char c) {
		pr("char: "+c);
		setChar(c);
	}
	
	public Argument(String s) {
		pr("String: "+s);
		setString(s);
	}
	
	/**
	 * Throws NullPointerException if a boxed or String setter stored null.
	 */
	public Class getObjectClass() {
		return obj.getClass();
	}
	
	public void setInt(int i) {
		obj = new Integer(i);
	}
	
	public void setInt(Integer i) {
		obj = i;
	}
	
	public int getInt() throws ObjectConversionException {
		return getInt(obj);
	}
	
	public void setLong(long l) {
		obj = new Long(l);
	}
	
	public void setLong(Long l) {
		obj = l;
	}
	
	public long getLong() throws ObjectConversionException {
		return getLong(obj);
	}
	
	public void setDouble(double d) {
		obj = new Double(d);
	}
	
	public void setDouble(Double d) {
		obj = d;
	}
	public double getDouble() throws ObjectConversionException {
		return getDouble(obj);
	}
	
	public void setBoolean(boolean b) {
		obj = new Boolean(b);
	}
	
	public void setBoolean(Boolean b) {
		obj = b;
	}
	
	public boolean getBoolean() throws ObjectConversionException {
		return getBoolean(obj);
	}
	
	public void setChar(char c) {
		obj = new Character(c);
	}
	
	public void setChar(Character c) {
		obj = c;
	}
	
	public char getChar() throws ObjectConversionException {
		return getChar(obj);
	}
	
	public void setString(String s) {
		obj = s;
	}
	
	public String getString() throws ObjectConversionException {
		return getString(obj);
	}
	
	@Override
	public String toString() {
		return obj.toString();
	}
	
	/**
	 * Demonstration entry point; builds an Argument from 10 and reads it back through getInt.
	 */
	public static void main(String[] args) {
		Argument a = new Argument(10);
		try {
			System.out.println("A: "+a.getInt()+"  "+a.getClass());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
