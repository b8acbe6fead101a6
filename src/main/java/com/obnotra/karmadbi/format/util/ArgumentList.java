/*
 * Ordered queue of Argument values that Format consumes. Each conversion, and each * width or
 * precision, pops the first entry, so values must be added in the order the format string uses
 * them. Every add returns this so calls chain.
 */
package com.obnotra.karmadbi.format.util;

import java.util.LinkedList;

/** class representing the arguments we depend on.
 *
 */
public class ArgumentList {
	
	private LinkedList argList = new LinkedList();

	public LinkedList getArgList() {
		return argList;
	}

	public void setArgList(LinkedList argList) {
		this.argList = argList;
	}
	
	public ArgumentList add(Argument a) {
		getArgList().add(a);
		return this;
	}
	
	public ArgumentList add(int i) {
		getArgList().add(new Argument(i));
		return this;
	}
	
	public ArgumentList add(long l) {
		getArgList().add(new Argument(l));
		return this;
	}
	
	public ArgumentList add(double d) {
		getArgList().add(new Argument(d));
		return this;
	}
	
	public ArgumentList add(boolean b) {
		getArgList().add(new Argument(b));
		return this;
	}
	public ArgumentList add(char c) {
		getArgList().add(new Argument(c));
		return this;
	}
	
	public ArgumentList add(String s) {
		getArgList().add(new Argument(s));
		return this;
	}
	
	public int size() {
		return getArgList().size();
	}
	
	public Object get(int i) {
		return getArgList().get(i);
	}
	
	/**
	 * Removing from an empty list throws NoSuchElementException, e.g. when a format string has
	 * more conversions than arguments.
	 */
	public Argument pop() {
		return (Argument) getArgList().removeFirst();
	}

}
