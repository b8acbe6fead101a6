/*
 * Splits a path list, by default the JVM boot class path property, into entries at the platform
 * path separator, handing them out one per getNextPath call.
 */
package com.obnotra.karmadbi.util;

import java.io.File;
import java.util.StringTokenizer;

public class Classpath {

	public String classpath=null;
	private StringTokenizer st  =null;
	
	public Classpath()
	{
		setClasspath( System.getProperty( "sun.boot.class.path", "" ) );	
	}
	
	public Classpath( String cp )
	{
		setClasspath( cp );
	}
	
	public String getNextPath()
	{
		// The tokenizer is built on the first call only, so after a later setClasspath,
		// parseClasspath must be called to restart. Null comes back once the entries run out, and
		// straight away for an empty string.
		if( st== null ) parseClasspath();
		if( st.hasMoreTokens() )
		{
			return st.nextToken();
		}
		return null;
	}
	
	public void parseClasspath()
	{
		st = new StringTokenizer( getClasspath(),File.pathSeparator);
	}
	
	public String getClasspath() {
		return classpath;
	}
	public void setClasspath(String str) {
		this.classpath = str;
	}
	
	
	public void print()
	{
		System.out.println( getClasspath() );
		String p = null;
		while( ( p = getNextPath() ) != null )
		{
			System.out.println(p);
		}
		System.getProperties().list( System.out );
	}
	public static void main( String [] args )
	{
		Classpath cp = new Classpath();
		cp.print();
	}
}
