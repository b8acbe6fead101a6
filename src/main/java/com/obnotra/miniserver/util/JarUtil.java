package com.obnotra.miniserver.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtil {
	/* Logger */
	private static Logger logger = Logger.getLogger(JarUtil.class);

	/**
	 * findJarFile searches the classpath for a given file name.  If found, it returns the 
	 * name of the jar file the contains the file, otherwise it returns null. 
	 * @param fileName the entry to look for
	 * @return the jar file name, or null
	 */
	public static String findJarFile(String fileName) {
		
		String classPath = System.getProperty("java.class.path", ".");
		
		if (classPath == null)
			return null;
		
		//Loop through all the jar tokens. 
		for (StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator); st
				.hasMoreTokens();) {
			
			String jarfile = st.nextToken();
			
			// Only classpath entries ending in ".jar" are searched, in path order, and the first
			// jar holding the entry wins.
			if (!jarfile.endsWith(".jar")) {
				continue;
			}
			
			File jfile = new File(jarfile);
			if (!jfile.exists()) {
				logger.debug("Jar file: " + jfile.getName() + " does not exist");
				continue;
			}
			
			logger.debug("Jar: looking in  file: " + jfile.getName() );

			try(JarFile jf = new JarFile(jarfile);) {
				// The name must match the entry exactly; no leading slash is stripped here.
				JarEntry je = jf.getJarEntry(fileName);
				if (je == null)
					continue;
				else {
					return jarfile;
				}
			} catch (IOException e) {
				// An unreadable jar is logged and the search goes on.
				logger.error(e);
			}
		}
		return null;
	}

}
