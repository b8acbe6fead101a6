/*
 * Scans class-path entries for classes assignable to a given type and reports where each was
 * found, here aimed at JDBC drivers. getClassPathRoots merges three system properties into a set
 * of paths. walkClassPath reads the entries of each jar, or hands a directory to the recursive
 * traverse. determine turns each entry name into a loaded class and tests it. Each hit becomes a
 * DriverLocation, whose constructor instantiates the class as a java.sql.Driver to read its
 * version and compliance flag, and findAllMatchingTypes copies the results into a list.
 */
package com.obnotra.karmadbi;

import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JavaClassFinder 
{	
	/**
	 * Logs every Driver implementation reachable from the class paths at debug level, then ends
	 * the JVM with status 0.
	 */
	public static void main(String args[])
	{
		JavaClassFinder jcf = new JavaClassFinder();
		jcf.listAllMatchingTypes(Driver.class);
	
		System.exit(0);
	}

	private static Logger logger = Logger.getLogger(JavaClassFinder.class);
	public static final String JAVA_CLASS_PATH_PROPERTY = "java.class.path";
	public static final String CUSTOM_CLASS_PATH_PROPERTY = "custom.class.path";
	public static final String BOOT_CLASS_PATH_PROPERTY = "sun.boot.class.path";
	/**
	 * Matched against the end of a file name by inarray, so a name like my-rt.jar is skipped as
	 * well as rt.jar.
	 */
	public static final String skipJars[] = { "jfr.jar", "rt.jar", "resources.jar", "wrapper.jar" };
	
	/**
	 * queries Logs subsystem to log a list of all matching classes/types
	 * @param toFind
	 */
	public void listAllMatchingTypes(Class<?> toFind)
	{
		List<DriverLocation> list = findAllMatchingTypes(toFind);
		// Each line reads FOUND: followed by DriverLocation.toString, e.g. FOUND: org.example.Drv
		// 4.2 true /lib/x.jar.
		for (DriverLocation item : list)
			logger.debug("FOUND: " + item.toString());
	}
	  
	
	/**
	 * Finds all types in a classpath matching a super class
	 * @param toFind Class object of super type to search for
	 * @return list of locations of matching classes
	 */
	public static List<DriverLocation> findAllMatchingTypes(Class<?> toFind) 
	{
		List<DriverLocation> returnedClasses = new ArrayList<DriverLocation>();
		Set<DriverLocation> foundClasses = walkClassPath(toFind);	
		
		// Order follows the HashSet's iteration order, so callers get no ordering guarantee.
		for(DriverLocation clazz : foundClasses) {
			  returnedClasses.add(clazz);
		}
		
		return returnedClasses;
	}	
	  
	/**
	 * Walks all classpaths and determines if a class on the path matches a toFind criteria.
	 * @param toFind
	 * @return set of locations of classes assignable to toFind
	 */
	private static Set<DriverLocation> walkClassPath(Class<?> toFind)
	{
		Set<DriverLocation> results = new HashSet<DriverLocation>();
		Set<String>classPathRoots = getClassPathRoots();
		
		for (String classpathEntry : classPathRoots)
		{
			logger.debug("Walk: " + classpathEntry);
			
			// Only entries whose path contains jar in any letter case go on, so a directory is
			// walked only when its path carries that text too.
			if (!classpathEntry.toLowerCase().contains("jar"))
			{
				continue;
			}
			
			File f = new File(classpathEntry);
		
			if (!f.exists())
				continue;
			
			if (inarray(f.getName(), skipJars))
				continue;
			
			if (f.isDirectory()) 
			{
				traverse(f.getAbsolutePath(), f, toFind, results);
			} 
			else 
			{		
			    File jar = new File(classpathEntry);
			    
			    try { 
			    	logger.debug("CP Entry: " + classpathEntry);	 
			    	// try-with-resources closes the jar stream, and the file stream under it,
			    	// however the loop ends.
			    	try (JarInputStream is = new JarInputStream(new FileInputStream(jar))) {
				          JarEntry entry;
				          while ((entry = is.getNextJarEntry()) != null) 
				          {
				        	   // Every entry is tested, including directories and resources;
				        	   // determine returns null for anything that is not a matching
				        	   // top-level .class file.
				        	   Class<?> c = determine(entry.getName(), toFind);
				        	   
				        	   if (c != null)
				        	   {
				        		   // DriverLocation is an inner class, so a static method needs an
				        		   // enclosing instance; a new one is made only for that.
				        		   JavaClassFinder x = new JavaClassFinder();
				        		   results.add(x.new DriverLocation(c.getName(), classpathEntry));
				        	   }
				          }	
			    	}
			    
				} catch (IOException e) { }
			    
			} // <--end of (file entry is regular file type else)			
		} // <--end of (for classpathEntry in classPathRoots)
			
		return results;
	}
		
	  
	private static Set<String> getClassPathRoots() 
	{
		   // Parts are joined in the order custom, application, boot, each followed by a separator
		   // so they stay apart; an unset property is left out.
		   String customClassPath = System.getProperty(CUSTOM_CLASS_PATH_PROPERTY);
		   String javaClassPath = System.getProperty(JAVA_CLASS_PATH_PROPERTY);
		   String bootClassPath = System.getProperty(BOOT_CLASS_PATH_PROPERTY);
		   
		   String classpath = "";
		   if (customClassPath != null) {
		          classpath += customClassPath + File.pathSeparator;
		   }
		   if (javaClassPath != null) {
		          classpath += javaClassPath + File.pathSeparator;
		   }
		   if (bootClassPath != null) {
		          classpath += bootClassPath + File.pathSeparator;
		   }
		   
		   // split drops the trailing empty piece left by the final separator, and the HashSet
		   // merges a path named in more than one property so it is scanned once.
		   String path[] = classpath.split(File.pathSeparator);
		   Set<String> s = new HashSet<String>(Arrays.asList(path));
		   return s;
	}
	  
	  
	  
	private static Class<?> determine(String name, Class<?> toFind) 
	{
		//Skip inner and anonymous classes
		if (name.contains("$"))
		{
			return null;
		}
		
	    try {				
	    	
	    	if (!name.endsWith(".class")) 
	    	{
	    		return null;
	    	}
	    	
	    	// Turns an entry path into a binary class name, e.g. org/example/Drv.class becomes
	    	// org.example.Drv; the backslash case covers paths built by traverse on Windows.
	    	name = name.replace(".class", "");
	    	name = name.replace("/", ".");
	    	name = name.replace("\\", ".");

	    	// Class.forName loads and initializes the class, running its static initializers; any
	    	// failure, linkage errors included, is caught below and counts as no match.
	    	Class<?> clazz = Class.forName(name);
	    	// isAssignableFrom accepts toFind itself as well as its subclasses and implementers.
	    	if (!toFind.isAssignableFrom(clazz))
	    	{
	    		return null;
	    	}
	    	
	    	return clazz;
	    } 
	    catch (Throwable e) 
	    {
	    	return null;
	    }
	}	  
	 
	
	/**
	 * root is the directory first handed in and stays fixed through the recursion, so every file
	 * can be named relative to it.
	 */
	private static void traverse(String root, final File current, Class<?> toFind, Set<DriverLocation> result) 
	{
	    for (File f : current.listFiles()) 
	    {		    	
	    	logger.debug("Traverse: " + f.getName());
	    	if (!f.isDirectory()) 
	    	{
	    		String ff = f.getAbsolutePath();
		    	// Cutting the root prefix and any leading separators leaves a path such as
		    	// org/example/Drv.class, which determine converts to a class name.
		    	String name = ff.substring(root.length());
		    	
		    	while(name.startsWith(File.separator))
		    	{
		    		name = name.substring(1);
		    	}
		    	
		    	Class<?> c = determine(name, toFind);
		    	if (c != null) 
		    	{
		    		JavaClassFinder x = new JavaClassFinder();
		    		// Here the location is that relative path, whereas the jar branch records the
		    		// jar's own path.
		    		result.add(x.new DriverLocation(c.getName(), name));
		    	}
		    } else {
		    	traverse(root, f, toFind, result);
		    }
	    }
	  }

	  
	  
	private static boolean inarray(String needle, String haystack[])
	{
		for (int i=0; i < haystack.length; i++)
		{
			if (needle.endsWith(haystack[i]))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Result record for one matching class; because it is an inner class, every instance is
	 * created through a JavaClassFinder object.
	 */
	public class DriverLocation
	{
		private String className;
		private String location;
		private int majorNumber = 0;
		private int minorNumber = 0;
		private boolean jdbcCompliant = false;
		
		public DriverLocation(String className, String location)
		{
			setClassName(className);
			setLocation(location);
			
			Driver driver = null;
			
			// Loads the class again and builds it through its no-argument constructor; if loading,
			// construction or the Driver cast throws an Exception, the version stays 0.0 and
			// jdbcCompliant false.
			try {
				Class<?> clazz = Class.forName(className);
				driver = (Driver) clazz.newInstance();
			
				setMajorNumber(driver.getMajorVersion());
				setMinorNumber(driver.getMinorVersion());
				setJdbcCompliant(driver.jdbcCompliant());
			} catch (Exception e) { }			
		}
		

		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		

		public int getMajorNumber() {
			return majorNumber;
		}


		public void setMajorNumber(int majorNumber) {
			this.majorNumber = majorNumber;
		}


		public int getMinorNumber() {
			return minorNumber;
		}


		public void setMinorNumber(int minorNumber) {
			this.minorNumber = minorNumber;
		}


		public boolean isJdbcCompliant() {
			return jdbcCompliant;
		}


		public void setJdbcCompliant(boolean jdbcCompliant) {
			this.jdbcCompliant = jdbcCompliant;
		}


		@Override
		public String toString() 
		{
			// Formats as class, major.minor, compliance flag and location, e.g. org.example.Drv
			// 4.2 true /lib/x.jar.
			return className + " " + majorNumber + "." + minorNumber + " " + isJdbcCompliant() + " " + location;
		}
		
	 
	}
}
