/*
 * Lists the process environment by running the platform shell's variable-listing command and
 * parsing its output into Properties, echoing each raw line and each parsed key and value to
 * standard output. The main method runs it once, discards the result, and prints the stack trace
 * of any failure, including a failure to start the command.
 */
package com.obnotra.miniserver.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The EnvTest reads the process environment and prints each entry.
 */
public class EnvTest {
	public static void main(String args[]) {
		try {
			readEnvironment();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/* Environment values are retrieved from a shell using 'set' or 'env'. */
	public static Properties readEnvironment() throws Throwable {
		Process p = null;
		Runtime r = Runtime.getRuntime();
		Properties envVars = new Properties();
		String OS = System.getProperty("os.name").toLowerCase();
		System.out.println("GOT OS="+OS);
		// "windows 9" is tested first because those names also contain "windows" and would
		// otherwise take the cmd.exe branch.
		if (OS.indexOf("windows 9") > -1) {
			System.out.println("OS=windows 9");
			p = r.exec("command.com /c set");
		} else if ( (OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1) ) {
			System.out.println("OS=nt/windows 2000/windows xp");
			p = r.exec("cmd.exe /c set");
		} else {
			System.out.println("OS=else -- assuming unix - env");
			p = r.exec("env");
		}

		BufferedReader br = new BufferedReader( new InputStreamReader(p.getInputStream()));
		try {

		String line;

		while( (line = br.readLine()) != null) {
			System.out.println("Environment.line: "+line);
			int idx = line.indexOf('=');
			if ( idx < 0 ) continue;
			String key = line.substring(0,idx);
			String value = line.substring(idx+1);
			envVars.setProperty( key , value );
			System.out.println("Environment.set: "+key+" = "+value);
		}

		} finally {
			br.close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.destroy();
		}
		return envVars;
	}
}
