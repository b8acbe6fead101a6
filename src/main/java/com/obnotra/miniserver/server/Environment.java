/*
 * Holds a set of environment variables as Properties. loadFromEnvironment fills it by running the
 * platform shell command that lists variables and splitting each output line at its first '=';
 * setProperty adds or overrides single entries; getEnvironment exports them as "key=value"
 * strings, the shape Runtime.exec accepts as an environment array. Loading replaces the whole
 * table, so overrides must be set after loading. The main method exercises this and prints a few
 * String.matches results.
 */
package com.obnotra.miniserver.server;

import com.obnotra.miniserver.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The Environment object reads the process environment and holds it as properties.
 * <em>getEnvironment</em> returns it as "key=value" entries.
 */
public class Environment {
	Properties environment = new Properties();
	private static Logger logger = Logger.getLogger( Environment.class );
	
	public void loadFromEnvironment() throws Throwable {
		environment = readEnvironment();
	}

	public void setProperty( String key, String value ) {
		environment.setProperty( key , value );
	}
	public String getProperty(String key) {
        return environment.getProperty(key);
	}
	
    public String[] getEnvironment() {
        String[] envp = new String[ environment.size() ];
        int ind = 0;
        Enumeration e = environment.propertyNames();
        while( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            // Each entry becomes key=value, so an empty value gives a bare "key=", as main's
            // "value=" entry shows.
            envp[ind] = new String( key+"="+environment.getProperty( key ) );
            ind++;
        }
        return envp;
    }	

	/* Environment values are retrieved from a shell using 'set' or 'env'. */
	public static Properties readEnvironment() throws Throwable {
		Process p = null;
		Runtime r = Runtime.getRuntime();
		Properties envVars = new Properties();
		String OS = System.getProperty("os.name").toLowerCase();
		logger.info("GOT OS="+OS);
		if (OS.indexOf("windows 9") > -1) {
			logger.info("OS=windows 9");
			p = r.exec("command.com /c set");
		} else if ( (OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1) ) {
			logger.info("OS=nt/windows 2000/windows xp");
			p = r.exec("cmd.exe /c set");
		} else {
			System.out.println("OS=else -- assuming unix - env");
			p = r.exec("env");
		}

		BufferedReader br = new BufferedReader( new InputStreamReader(p.getInputStream()));
		try {

		String line;

		while( (line = br.readLine()) != null) {
			// Splitting at the first '=' keeps any later ones in the value, e.g. "A=x=y" gives key
			// A and value "x=y"; lines without '=' are dropped.
			int idx = line.indexOf('=');
			if ( idx < 0 ) continue;
			String key = line.substring(0,idx);
			String value = line.substring(idx+1);
			envVars.setProperty( key , value );
		}

		} finally {
			br.close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.destroy();
		}
		return envVars;
	}
	
	public static void match(String exp , String str) {
	    // matches needs the whole string to fit the pattern, so main prints false for "a" against
	    // "ab" and true for both path cases.
	    System.out.println(str+" in "+exp+"  "+str.matches(exp));
	}
	
    public static void main(String args[]) {
        try {
            Environment p = new Environment();
            p.loadFromEnvironment();
            p.setProperty("value", "");
        	String[] s = p.getEnvironment();
        	System.out.println("Env len : "+s.length);
        	for (int i = 0; i < s.length; i++) {
        		System.out.println("Env : "+i+" "+s[i]);
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        match("ab","a");
        match(".*/foo/.*" , "/foo/");
        match(".*.cgi" , "/foo/bar/a.cgi");
    }	
}
