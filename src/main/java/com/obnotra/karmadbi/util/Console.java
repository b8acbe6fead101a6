/*
 * Reads answers from standard input line by line. Its prompt helpers repeat the question until the
 * reply is a yes/no answer, an existing directory or an existing file. Each helper returns null
 * when input ends or reading fails.
 */
package com.obnotra.karmadbi.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console {

	private BufferedReader console=null;
	
	public Console()
	{
		console = new BufferedReader( new InputStreamReader(System.in ));
	}

	public String promptYNQuestion( String q )
	{
		String fval = "";
		boolean complete = false;
		while( ! complete )
		{
			// Null means end of input or a read error, so the loop stops here instead of asking
			// forever.
			String val =promptQuestion( q );
			if( val == null )
				return null;
			if( val != null )
			{
		        fval = val.toUpperCase();
		        if( fval.startsWith("Y") ||  fval.startsWith("N") )
		        {
		        	complete=true;
		        }
			}
		}
		// Only the first letter of the uppercased reply is returned, so "yes" gives "Y"; an empty
		// or any other reply asks again.
		return fval.substring(0,1);
	}
	
	public String promptQuestion( String q )
	{
		pr( q );
		String val = null;
		try {
			val = console.readLine();
		} catch (IOException e) {
			// On failure the trace is printed and null is returned, which callers treat like end
			// of input.
			e.printStackTrace();
		}
		
		return val;
	}
	
	public String promptForDirectory( String q )
	{
		boolean valid = false;
		String value = null;
		while( ! valid )
		{
			value = promptQuestion("Enter " + q + "\n" );
			if( value == null )
				return null;
			File srcFile = new File( value );
			if( ! srcFile.exists() )
			{
				prln( "The Path:  " + value + " does not exist." );
			}
			else if( ! srcFile.isDirectory() )
			{
				prln( "The Path:  " + value + " is not a directory." );
			}
			else valid = true;
		}
		return value;
	}

	public String promptForFile( String q )
	{
		boolean valid = false;
		String value = null;
		while( ! valid )
		{
			value = promptQuestion( "Enter " + q  );
			if( value == null )
				return null;
			File srcFile = new File( value );
			if( ! srcFile.exists() )
			{
				pr( q + value + " does not exist." );
			}
			else valid = true;
		}
		return value;
	}

	public static void prln( String msg )
	{
		System.out.println( msg );
	}
	
	public static void prln( )
	{
		System.out.println( );
	}
	
	public static void pr( String msg )
	{
		System.out.print( msg );
	}
	
}
