package com.obnotra.karmadbi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Puts every jar and zip in a directory on the system class loader, so classes in them can be
 * loaded by name afterwards. The class is also its own filter for listFiles.
 */
public class KarmaDBiDriverLoader implements FilenameFilter {
	public KarmaDBiDriverLoader() {
		super();
	}

	public static void main(String[] args) {
		KarmaDBiDriverLoader loader = new KarmaDBiDriverLoader();
		try {
			loader.loadDriverFiles("C:/u/KarmaDBi/karmadbi/lib");
			String driver = "org.gjt.mm.mysql.Driver";
			// Loading the driver class by name after its jar is added lets it register itself with
			// DriverManager before getConnection is called.
			Class.forName (driver);
			String url = "jdbc:mysql://localhost:3306/g2demo";
			String password = System.getProperty("dummy"); 
			try (Connection con=DriverManager.getConnection (url, "USERNAME", password);){
				System.out.println("con=" + con);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads every jar and zip file in the given directory.
	 * @param libDirName
	 * @throws MalformedURLException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 */
	public void loadDriverFiles(String libDirName) throws MalformedURLException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, FileNotFoundException {
		File libDir = new File(libDirName);
		if (!libDir.exists()) {
			throw new FileNotFoundException(libDirName + " Does not exist.");
		}
		if (!libDir.isDirectory()) {
			throw new FileNotFoundException(libDirName + " Is not a directory.");
		}
		// Passing this makes listFiles call accept for each entry, so only jar and zip names reach
		// loadClassFile.
		File files[] = libDir.listFiles(this);
		for (int i = 0; i < files.length; i++) {
			loadClassFile(files[i]);
		}
	}

	/**
	 * Adds a single file to the system class loader.
	 * @param fileToAdd
	 * @throws MalformedURLException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public void loadClassFile(File fileToAdd) throws MalformedURLException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException{
		URL u = fileToAdd.toURL();
		// Works only where the system class loader is a URLClassLoader; any other loader makes
		// this cast throw ClassCastException.
		URLClassLoader sysLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		@SuppressWarnings("rawtypes")
		Class sysLoaderClass = URLClassLoader.class;
		@SuppressWarnings("unchecked")
		Method method = sysLoaderClass.getDeclaredMethod("addURL", URL.class);
		method.setAccessible(true);
		method.invoke(sysLoader, u);
	}

	/**
	 * Returns true if this is a jar or zip file
	 */
	@Override
	public boolean accept(File file, String name) {
		// Only the last letters are checked, ignoring case: "Driver.JAR" and "lib.zip" both pass.
		if (name.toLowerCase().endsWith("jar")){
			return true;
		}
		if (name.toLowerCase().endsWith("zip")){
			return true;
		}
		return false;
	}
}
