/*
 * Installs KarmaDBi from the jar it runs from. It checks the Java version, finds the jar that
 * holds the install resources, and chooses an install directory, either prompted or fixed for a
 * docker install. It then builds the server and data directory trees, extracts resources, writes
 * properties and run scripts with "${...}" placeholders filled in, and copies the running jar into
 * the install directory. On a fresh install it also writes an administrator record to users.xml.
 * install() drives the whole flow after main sets the docker flag; the directory File fields are
 * filled by setDirectoryStructure and then read by the create and conversion methods, so it must
 * run before them.
 */
package com.obnotra.karmadbi.install;

import com.obnotra.karmadbi.util.Console;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.util.JarUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installation Program for KarmaDBi.
 */

public class KarmaDBiInstall {

	/**
	 * Resource path inside the jar that JarUtil.findJarFile is asked to locate; the returned jar
	 * name is then used for the later extractions, and createFileStructure also copies this same
	 * resource to README.txt in the install directory.
	 */
	private String JAR_LOOKFOR_FILE = "com/obnotra/karmadbi/install/misc-files/README.txt";
	/**
	 * Values used instead of console prompts when dockerInstall is true: the fixed install root
	 * and the administrator id, password, name and email written to users.xml.
	 */
	private String DOCKER_ROOT_DIR = "/karmadbi";
	private String DOCKER_ID = "admin";
	private String DOCKER_PWD = "admin";
	private String DOCKER_ADMIN_USER = "docker_admin";
	private String DOCKER_USER_EMAIL = "docker@installer.example";
	/**
	 * Set from main when the first argument is exactly "docker"; install then asks nothing on the
	 * console.
	 */
	private boolean dockerInstall = false;
	private String installDirName = null;
	private String jarFile = null;
	/**
	 * Path of the jar this class was loaded from, taken from its code source URI;
	 * setDirectoryStructure needs it to be non-null to build the copy source and destination.
	 */
	private String runningJarFile = null;
	/**
	 * Set by failures that do not end the process; install carries on, and main prints a warning
	 * if the flag is true when install returns.
	 */
	private boolean error = false;
	/**
	 * Becomes false when users.xml already exists; the properties file and the administrator
	 * record are then not written, so an update keeps the existing settings and users.
	 */
	private boolean freshInstall = true;

	private Console console = new Console();
	private File cgiDir, docsDir, curDir, installDir, servDir, ediDir, javaHomeDir;
	private File runningJarFileDestination, runningJarFileSource;
	private File userFile;

	private File dataDir = null;
	private File infoDir = null;
	private File guruDir = null;
	private File binDir = null;
	private File htmlDir = null;
	private File chartDir = null;
	private File pagedDir = null;
	private File userDir = null;
	private File libDir = null;
	private File logDir = null;
	private File confDir = null;
	private File configDir = null ;
	
	private File driversDir = null;
	private File db2Dir = null;
	private File KarmaDBiXmlDir = null;
	private File InformixDir = null;
	private File MySqlDir = null;
	private File sqlserverDir = null;
	private File OracleDir = null;
	private File SybaseDir = null;

	/**
	 * Derives every path from installDirName, so it must run after that name and runningJarFile
	 * are set; new File(null) throws NullPointerException. Server items go under <install>/server,
	 * application data under <install>/karmadbi, and the per-database template directories under
	 * karmadbi/info/drivers. It only builds File objects and prints them; nothing is created on
	 * disk here.
	 */
	private void setDirectoryStructure() {

		curDir = new File(System.getProperty("user.dir"));
		setInstallDir(new File(getInstallDirName()));
		servDir = new File(getInstallDir(), "server");
		ediDir = new File(getInstallDir(), "karmadbi");
		htmlDir = new File(ediDir, "html");
		configDir = new File(getInstallDir(), "config");
		binDir = new File(getInstallDir(),"bin");
		runningJarFileSource = new File(runningJarFile);
		runningJarFileDestination = new File(getInstallDir(), runningJarFileSource.getName());
		// dataDir is the same directory as ediDir, so ${DataDir} and ${EdiDir} expand to the same
		// path.
		dataDir = ediDir;
		userDir = new File(ediDir,"users");
		infoDir = new File(ediDir, "info");
		guruDir = new File(ediDir, "guru");
		chartDir = new File(ediDir, "chart");
		pagedDir = new File(ediDir, "pagedData");
		libDir = new File(ediDir, "lib");
		
		driversDir = new File(infoDir, "drivers");
		db2Dir = new File(driversDir, "db2");
		InformixDir = new File(driversDir, "Informix");
		KarmaDBiXmlDir = new File(driversDir, "KarmaDBiXml");
		MySqlDir = new File(driversDir, "MySql");
		sqlserverDir = new File(driversDir, "sqlserver");
		OracleDir = new File(driversDir, "Oracle");
		SybaseDir = new File(driversDir, "Sybase");

		confDir = new File(servDir, "conf");
		logDir = new File(servDir, "logs");
		docsDir = new File(servDir, "docs");
		cgiDir = new File(servDir, "cgi");

		prln("Current Dir: " + curDir.getAbsolutePath());
		prln("Server Dirs:");
		prln("  Server Dir : " + servDir.getAbsolutePath());
		prln("  Karma Dir  : " + ediDir.getAbsolutePath());
		prln("  Html Dir   : " + htmlDir.getAbsolutePath());
		prln("  Config Dir : " + configDir.getAbsolutePath());
		prln("  Bin Dir    : " + binDir.getAbsolutePath());
		prln("  Log Dir    : " + logDir.getAbsolutePath());
		prln("  Docs Dir   : " + docsDir.getAbsolutePath());
		prln("  CGI Dir    : " + cgiDir.getAbsolutePath());
		prln("Karma Dirs:");
		prln("  Data Dir    : " + dataDir.getAbsolutePath());
		prln("  User Dir    : " + userDir.getAbsolutePath());
		prln("  Info Dir    : " + infoDir.getAbsolutePath());
		prln("  Chart Dir   : " + chartDir.getAbsolutePath());
		prln("  Page Dir    : " + pagedDir.getAbsolutePath());
		prln("  Lib Dir     : " + libDir.getAbsolutePath());
		prln("  Conf Dir    : " + confDir.getAbsolutePath());
		
		// install checks whether this file exists to choose between a fresh install and an update.
		userFile = new File(userDir, "users.xml");
		prln("Special Files:");
		prln("  Users File  : " + userFile.getAbsolutePath());
		
	}

	/**
	 * Driver for the main installation program
	 *
	 * @param args
	 */

	public static void main(String[] args) {
		KarmaDBiInstall me = new KarmaDBiInstall();
		// Only the first argument is checked; it must equal "docker" exactly, including case, and
		// any other value runs the interactive install.
		if (args.length > 0 && args[0] != null && (args[0].contentEquals("docker"))){
			me.setDockerInstall(true);
		}
		me.install();
		// The flag covers only errors that did not already end the process through System.exit.
		if (me.isError()) {
			prln("Errors encountered during installation. Please check errors and reinstall.");
		}
	}

	/**
	 * Prints a line to standard output
	 *
	 * @param msg
	 */

	public static void prln(String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints a new line to standard out
	 */
	public static void prln() {
		System.out.println();
	}

	/**
	 * Prints a message without a new line
	 *
	 * @param msg
	 */
	public static void pr(String msg) {
		System.out.print(msg);
	}

	/**
	 * Prints out a error message
	 *
	 * @param msg
	 */
	public static void perror(String msg) {
		prln("ERROR: " + msg);
	}

	/**
	 * Escapes characters that are special inside an XML attribute value.
	 *
	 * @param s
	 * @return escaped value
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// "&" is replaced first so the entities added by the later replacements are not escaped a
		// second time. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns
		// null, which string concatenation writes as "null".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Main installation driver program
	 */

	public void install() {
		// Check that the running JDK is at least version 1.8
		String jvRequired = "1.8";
		String jv = System.getProperties().getProperty("java.version");
		// Only the first three characters are compared, as strings. "1.7.0_80" gives "1.7", which
		// sorts below "1.8" and fails. "11.0.2" gives "11.", which passes because '1' sorts after
		// '.'. "9" is compared whole and passes.
		String jv2 = jv.length() > 3 ? jv.substring(0, 3) : jv;
		if (jv2.compareTo(jvRequired) < 0) {
			prln("Your JAVA version is " + jv
					+ ". KarmaDBi requires version " + jvRequired
					+ " or greater, please download/install/use correct version to continue.");
			// Exit status 5 marks a JVM that is too old; below, 3 marks a missing install jar and
			// 4 a bad code source URI.
			System.exit(5);
		}
		
		//Get Java Home Directory, used in script etc
		
		String jhd = System.getProperties().getProperty("java.home");
		javaHomeDir = new File(jhd);
		
		// look for the jar file that has the install data
		jarFile = JarUtil.findJarFile(JAR_LOOKFOR_FILE);
		// Nothing can be extracted without the jar, so the run stops here, before any directory is
		// created.
		if (jarFile == null) {
			prln("The Jar file is not correct. Please get a valid jar file to continue.");
			System.exit(3);
		}
		
		// Obtain location where current jar file is located - move from
		try {
			// createRunFiles copies the jar at this location into the install directory, while
			// every extraction reads from jarFile.
			URI u = KarmaDBiInstall.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI();
			prln("Jar File: " + u.getPath());
			runningJarFile = u.getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			System.exit(4);
		}

		// get the installation directory. This may not exists.

		if (!isDockerInstall()) {
			boolean readyToInstall = false;
			// Loops until a name without blanks is confirmed; each rejected or unconfirmed answer
			// starts over at the directory prompt.
			while (!readyToInstall) {
	
				installDirName = console
						.promptForDirectory("the installation directory");
				// A null answer from the console ends the program with status -1.
				if (installDirName == null) {
					prln("Installation Aborted.");
					System.exit(-1);
				}
	
				prln("Validating path name");
				// Names that hold a space or a tab are rejected, and the user is asked again.
				if (installDirName.indexOf(" ") >= 0
						|| installDirName.indexOf("\t") >= 0) {
					prln("You can not have blank spaces in the pathname.");
					prln("Please choose another installation directory.");
					continue;
				} else {
					prln("The installation directory is: " + installDirName);
				}
	
				String yn = console.promptYNQuestion("Is this correct (Y/N): ");
				// Only an exact "Y" accepts the directory; any other answer goes back to the
				// directory prompt.
				if (!("Y".equals(yn))) {
					continue;
				}
				prln();
	
				readyToInstall = true;
	
			}
		} else {
			installDirName = DOCKER_ROOT_DIR;
		}
		setInstallDir(new File(installDirName));

		setDirectoryStructure();
		
		// Decided before any extraction, because createFileStructure copies a template users.xml
		// into an empty user directory; a check made afterwards would always find the file and
		// treat every run as an update.
		if (userFile.exists()) {
			freshInstall = false;
			prln("Updating Current Installation.");
		} else {
			prln("New Installation.");
		}

		// Do The installation

		try {
			// Server directories are built before the data tree; an InstallationException from any
			// of these steps skips the remaining steps and ends the process with status -1.
			prln("Extracting Files");
			createServerFileStructure();
			createFileStructure();
			prln("Extract Complete");
			prln();
			createPropertiesFile();
			prln("Creating Run Files");
			createRunFiles();

		} catch (InstallationException e) {

			e.printStackTrace();
			prln("Installation Aborted.");
			System.exit(-1);

		}

		// On a fresh install this replaces the template users.xml extracted above with a single
		// administrator entry.
		if (freshInstall) {
		// Create the administrator information or user.
		
			String aUser = DOCKER_ID;
			String aPass = DOCKER_PWD;
			String aName = DOCKER_ADMIN_USER;
			String aEmail = DOCKER_USER_EMAIL;
	
			if (!isDockerInstall()) {
				aUser = console.promptQuestion("Enter Administrator KarmaDBi Id: ");
				aPass = console.promptQuestion("Enter Administrator Password: ");
				aName = console.promptQuestion("Enter Administrator User Name: ");
				aEmail = console.promptQuestion("Enter Administrator Email Address: ");
			}
			
			prln();
			// put user information into XML file
			String userFileData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<userList>";
	
			userFileData += "<userInfo admin=\"Yes\" allowConnection=\"Yes\" ";
			userFileData += " allowGuru=\"Yes\" allowGuruDesigner=\"Yes\" ";
			userFileData += " defaultOutput=\"" + "Html - Table" + "\"";
			userFileData += " email=\"" + escapeXml(aEmail) + "\"";
			userFileData += " name=\"" + escapeXml(aName) + "\" ";
			// The password is stored as the value returned by JCrypt.crypt rather than as typed;
			// email, name and user id pass through escapeXml, so any quote or ampersand in them is
			// written as an entity.
			userFileData += " password=\"" + JCrypt.crypt(aPass) + "\" ";
			userFileData += " sqlLimit=\"500\" status=\"Active\" user=\""
					+ escapeXml(aUser) + "\"/>";
			userFileData += "</userList>";
	
			// Written as UTF-8 to match the encoding declared in the XML header; a write failure
			// only sets the error flag, so the completion messages are still printed.
			try (FileOutputStream fos = new FileOutputStream(userFile)) {
				byte[] data = userFileData.getBytes(StandardCharsets.UTF_8);
				fos.write(data, 0, data.length);
			} catch (FileNotFoundException e) {
				prln("Errors on initializing user file:1: " + e);
				e.printStackTrace();
				setError(true);
			} catch (IOException e) {
				prln("Errors on initializing user file:2: " + e);
				e.printStackTrace();
				setError(true);
			}
		} else {
			prln("User file exitsts - do not overwrite.");
		}
		prln();
		prln("Installation is complete.");
		prln("Please refer to the README.txt file for further instructions");
	}

	/**
	 * Creates a directory that if direcoty does not exists.
	 *
	 * @param dir
	 * @throws InstallationException
	 */
	
	public void crDir(File dir) throws InstallationException {
		// A path that already exists is left as it is, so running the installer again over an
		// existing installation goes through.
		if (!dir.exists()) {
			prln("Creating Directory: " + dir.getAbsolutePath());
			try {
				// mkdirs can return false if the directory appeared in the meantime; the
				// isDirectory check accepts that case, so only a directory that is still missing
				// counts as a failure, which is turned into InstallationException after the error
				// flag is set.
				if (!dir.mkdirs() && !dir.isDirectory()) {
					throw new IOException("mkdirs failed");
				}
			} catch (Exception e) {
				perror("Can not create directory: " + dir.getPath());
				setError(true);
				throw new InstallationException(
						"Can not create directory: " + dir.getPath());
			}
		} else {
			prln("Directory Exists: " + dir.getAbsolutePath());
		}
	}

	/**
	 * Extract from jar file
	 * @param dir
	 * @param dest
	 * @param source
	 * @throws InstallationException 
	 */
	
	public void extract(File dir, String dest, String source)
			throws InstallationException {
		File destinationFile = new File(dir,dest);
		// An existing destination is never overwritten, which is how an update keeps files that
		// were edited after installation.
		if (!destinationFile.exists()) {
			prln("Extracting from jar file to: " + destinationFile.getAbsolutePath());
			extractFromJarTo(source, destinationFile);
		}
	}

	/**
	 * Extracts information from a jar file to an output directory.
	 *
	 * @param destdir
	 * @param sourcePathName
	 * @throws IOException
	 */
	
	public void extractDir(File destdir, String sourcePathName)
			throws IOException {

			prln("Extract from: " + jarFile);
			prln("Looking for: " + sourcePathName);
			
			// Without a jar name the method returns without extracting anything, leaving only the
			// error flag set.
			if (jarFile == null) {
				prln("Jar File name is null.");
				setError(true);
				return;
			}
	
			try (JarFile jf = new JarFile(jarFile);){
	
				Enumeration<JarEntry> entries = jf.entries();
				while (entries.hasMoreElements()) {
					JarEntry je = entries.nextElement();
					// Entry names are matched by prefix, and the prefix is cut off: with prefix
					// "html", the entry "html/css/site.css" becomes "/css/site.css" and lands at
					// htmlDir/css/site.css.
					if (je.getName().startsWith(sourcePathName)) {
						String fileName = je.getName().substring(
								sourcePathName.length());
						File toFile = new File(destdir, fileName);
						prln(je.getName() + " TO: " + toFile.getAbsolutePath());
						// Parent directories are created for each matching entry, including
						// directory entries, which are then skipped because they have no content
						// to copy.
						toFile.getParentFile().mkdirs();
						if (je.isDirectory()) {
							continue;
						}
						InputStream is = jf.getInputStream(je);
						try (FileOutputStream fo = new FileOutputStream(toFile);) {
							while (is.available() > 0) {
								fo.write(is.read());
							}
						}
						is.close();
					}
				}
			}
	}

	/**
	 * Creates the Karmadbi directory structure from template.
	 *
	 * @throws InstallationException
	 */
	public void createFileStructure() throws InstallationException {
		// ----------------------------------------------------------
		// Create directories for information
		// ----------------------------------------------------------
		crDir(ediDir);
		crDir(userDir);
		crDir(infoDir);
		crDir(chartDir);
		crDir(configDir);
		crDir(pagedDir);
		crDir(guruDir);
		crDir(binDir);
		crDir(libDir);
		crDir(htmlDir);
		crDir(driversDir);
		crDir(db2Dir);
		crDir(InformixDir);
		crDir(KarmaDBiXmlDir);
		crDir(OracleDir);
		crDir(sqlserverDir);
		crDir(MySqlDir);
		crDir(SybaseDir);

		// ----------------------------------------------------------
		// Extract README.txt file
		// ----------------------------------------------------------

		extract(installDir, "README.txt",
				"com/obnotra/karmadbi/install/misc-files/README.txt");

		// ----------------------------------------------------------
		// Extract Karmadbi directory information
		// ----------------------------------------------------------

		// copy from jar file
		try {
			// Unlike the single-file extractions, these copy whole jar trees and overwrite
			// existing files; an IOException becomes an InstallationException, which aborts
			// install.
			extractDir(libDir, "include_lib");
			extractDir(htmlDir, "html");
			extractDir(new File(ediDir, "rest"), "rest");
		} catch (IOException e) {
			setError(true);
			throw new InstallationException(e.getMessage());
		}

		// Skipped when users.xml already exists; on a fresh install, install later overwrites this
		// copy with the administrator record.
		extract(userDir, "users.xml",
				"com/obnotra/karmadbi/install/misc-files/users.xml");

		extract(userDir, "groups.xml",
				"com/obnotra/karmadbi/install/misc-files/groups.xml");

		// ----------------------------------------------------------
		// Extract special information files file
		// ----------------------------------------------------------
		
		extract(guruDir, "InstalledGurus.xml",
				"com/obnotra/karmadbi/install/misc-files/InstalledGurus.xml");

		extract(infoDir, "driverInfo.xml",
				"com/obnotra/karmadbi/install/misc-files/driverInfo.xml");

		extract(infoDir, "outputFormat.xml",
				"com/obnotra/karmadbi/install/misc-files/outputFormat.xml");

		// ----------------------------------------------------------
		// Extract Informix
		// ----------------------------------------------------------

		extract(InformixDir, "conInfo.xtm",
					"com/obnotra/karmadbi/install/info-drivers/Informix/conInfo.xtm");

		extract(InformixDir, "sql.xtm",
					"com/obnotra/karmadbi/install/info-drivers/Informix/sql.xtm");

		extract(InformixDir, "fnc.xtm",
					"com/obnotra/karmadbi/install/info-drivers/Informix/fnc.xtm");

		// ----------------------------------------------------------
		// Extract KarmaDBiXml
		// ----------------------------------------------------------

		extract(KarmaDBiXmlDir, "conInfo.xtm",
				"com/obnotra/karmadbi/install/info-drivers/KarmaDBiXml/conInfo.xtm");

		extract(KarmaDBiXmlDir, "sql.xtm",
				"com/obnotra/karmadbi/install/info-drivers/KarmaDBiXml/sql.xtm");

		extract(KarmaDBiXmlDir, "fnc.xtm",
				"com/obnotra/karmadbi/install/info-drivers/KarmaDBiXml/fnc.xtm");

		// ----------------------------------------------------------
		// Extract Oracle
		// ----------------------------------------------------------

		extract(OracleDir, "conInfo.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Oracle/conInfo.xtm");

		extract(OracleDir, "sql.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Oracle/sql.xtm");

		extract(OracleDir, "fnc.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Oracle/fnc.xtm");

		// ----------------------------------------------------------
		// Extract MySql
		// ----------------------------------------------------------

		extract(MySqlDir, "conInfo.xtm",
					"com/obnotra/karmadbi/install/info-drivers/MySql/conInfo.xtm");

		extract(MySqlDir, "sql.xtm",
					"com/obnotra/karmadbi/install/info-drivers/MySql/sql.xtm");

		extract(MySqlDir, "fnc.xtm",
					"com/obnotra/karmadbi/install/info-drivers/MySql/fnc.xtm");

		// ----------------------------------------------------------
		// Extract sqlserver
		// ----------------------------------------------------------

		extract(sqlserverDir, "conInfo.xtm",
				"com/obnotra/karmadbi/install/info-drivers/sqlserver/conInfo.xtm");

		extract(sqlserverDir, "sql.xtm",
				"com/obnotra/karmadbi/install/info-drivers/sqlserver/sql.xtm");

		extract(sqlserverDir, "fnc.xtm",
				"com/obnotra/karmadbi/install/info-drivers/sqlserver/fnc.xtm");

		// ----------------------------------------------------------
		// Extract db2
		// ----------------------------------------------------------

		extract(db2Dir, "conInfo.xtm",
				"com/obnotra/karmadbi/install/info-drivers/db2/conInfo.xtm");

		extract(db2Dir, "sql.xtm",
				"com/obnotra/karmadbi/install/info-drivers/db2/sql.xtm");

		extract(db2Dir, "fnc.xtm",
				"com/obnotra/karmadbi/install/info-drivers/db2/fnc.xtm");

		// ----------------------------------------------------------
		// Extract Sybase
		// ----------------------------------------------------------

		extract(SybaseDir, "conInfo.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Sybase/conInfo.xtm");

		extract(SybaseDir, "sql.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Sybase/sql.xtm");

		extract(SybaseDir, "fnc.xtm",
				"com/obnotra/karmadbi/install/info-drivers/Sybase/fnc.xtm");
		
	}

	/**
	 * Creates the web server side: the server, logs and conf directories, mime.types taken from
	 * the jar's conf entry, and the docs and cgi directories. A failure in any step propagates as
	 * InstallationException.
	 */
	public void createServerFileStructure() throws InstallationException {
		// ----------------------------------------------------------
		// Create directories for server
		// ----------------------------------------------------------
		crDir(servDir);
		crDir(logDir);
		crDir(confDir);
		
		// copy from jar file conf stuff
		extract(confDir,"mime.types","conf/mime.types");
		
		crDir(docsDir);
		crDir(cgiDir);
	}

	/**
	 * Extracts a single entry of the jar file to the given output file.
	 *
	 * @param jarFileName
	 * @param outputFile
	 * @throws InstallationException
	 */
	
	private void extractFromJarTo(String jarFileName, File outputFile)
			throws InstallationException {

			InputStream is = null;

			// With no jar name, nothing is written and no output file is created, and no error is
			// recorded.
			if (jarFile == null) {
				return;
			}
			try {
				is = openJarInputStream(jarFileName);
			} catch (IOException e) {
				perror(e.getMessage());
				setError(true);
				throw new InstallationException(e.getMessage());
			}
			try (FileOutputStream fos = new FileOutputStream(outputFile);) {

				int blen;
				byte[] buffer = new byte[1024];

				// Copies in 1024-byte blocks until read returns -1, so binary files such as
				// wrapper.exe are copied byte for byte.
				while ((blen = is.read(buffer)) != -1) {
					fos.write(buffer, 0, blen);
				}
				is.close();
			} catch (FileNotFoundException e) {
				perror(e.getMessage());
				setError(true);
				throw new InstallationException(e.getMessage());
			} catch (IOException e) {
				perror(e.getMessage());
				setError(true);
				throw new InstallationException(e.getMessage());
			}
	}

	/**
	 * open a input stream to read from within a jar file
	 *
	 * @param jarFileName
	 * @throws IOException
	 */
	private InputStream openJarInputStream(String jarFileName)
			throws IOException {
		// Opens the jar named by jarFile again on each call and returns the stream of the named
		// entry, which the caller reads and closes.
		@SuppressWarnings("resource")
		JarFile jf = new JarFile(jarFile);
		JarEntry je = jf.getJarEntry(jarFileName);
		return jf.getInputStream(je);
	}

	/**
	 * Returns a directory below the installation directory
	 *
	 * @param subdir
	 */
	public String getInstallSubDir(String subdir) {
		// For example, the install name "/opt/karma" and subdir "bin" give "/opt/karma/bin" where
		// the separator is "/".
		return getInstallDirName() + File.separator + subdir;
	}

	/**
	 * Returns the installation directory name
	 *
	 * @return installDirName
	 */
	public String getInstallDirName() {
		return installDirName;
	}

	/**
	 * Sets the installation directory name
	 *
	 * @param instDir
	 */
	public void setInstallDirName(String instDir) {
		installDirName = instDir;
	}

	/**
	 * Return the installDir
	 *
	 * @return installDir
	 */
	public File getInstallDir() {
		return installDir;
	}

	/**
	 * Set the installDir
	 *
	 * @param inst
	 */
	public void setInstallDir(File inst) {
		installDir = inst;
	}

	/**
	 * Return if there is an error
	 *
	 * @return error
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * Set error flag
	 *
	 * @param b
	 */
	public void setError(boolean b) {
		error = b;
	}

	/**
	 * Create the properties file
	 */
	private void createPropertiesFile() {
		
		// On an update neither the properties file nor wrapper.conf is written, even if one of
		// them is missing.
		if (!freshInstall) {
			prln("Update mode: Do not overwrite Properties File. Skipping...");
			return;
		}

		prln("Creating Properties File");
		
		// Read the properties file and replace variables

		extractFile(getInstallSubDir("config"), "karmadbi.properties",
				"com/obnotra/karmadbi/install/misc-files/karmadbi.properties");

		String OS = System.getProperty("os.name").toLowerCase();

		// os.name is lowercased first, so any system name that contains "windows" selects the
		// Windows-only files.
		if (OS.indexOf("windows") > -1) {
			extractFile(getInstallSubDir("config"), "wrapper.conf",
					"com/obnotra/karmadbi/install/misc-files/wrapper.conf");
		}
		
	}

	/**
	 * Create the server run files
	 */
	private void createRunFiles() {

		String OS = System.getProperty("os.name").toLowerCase();

		// On Windows, templates stored with a ".bt" suffix are written out as ".bat" scripts after
		// placeholder substitution.
		if (OS.indexOf("windows") > -1) {
			extractFile(getInstallSubDir("bin"), "run.bat",
					"com/obnotra/karmadbi/install/misc-files/run.bt");
			extractFile(getInstallSubDir("bin"), "cpap.bat",
					"com/obnotra/karmadbi/install/misc-files/cpap.bt");
			extractFile(getInstallSubDir("bin"), "KarmaDBi.bat",
					"com/obnotra/karmadbi/install/misc-files/KarmaDBi.bt");
			extractFile(getInstallSubDir("bin"), "Install-KarmaDBi.bat",
					"com/obnotra/karmadbi/install/misc-files/Install-KarmaDBi.bt");
			extractFile(getInstallSubDir("bin"), "Uninstall-KarmaDBi.bat",
					"com/obnotra/karmadbi/install/misc-files/Uninstall-KarmaDBi.bt");
			
			try {
				// wrapper.exe is binary, so it goes through extract, which copies bytes without
				// placeholder substitution; a failure here is only printed and does not set the
				// error flag.
				extract(binDir, "wrapper.exe", "com/obnotra/karmadbi/install/misc-files/wrapper.exe");
			} catch (InstallationException e) {
				perror(e.getMessage());
			}

		} else {
			// The last argument asks extractFile to run chmod +x on each file, which happens only
			// where the path separator is "/".
			extractFile(getInstallSubDir("bin"), "run.sh",
					"com/obnotra/karmadbi/install/misc-files/run.sh", true);
			extractFile(getInstallSubDir("bin"), "karma.sh",
					"com/obnotra/karmadbi/install/misc-files/karma.sh", true);
			extractFile(getInstallSubDir("bin"), "Karma.plist",
					"com/obnotra/karmadbi/install/misc-files/Karma.plist", true);
		}
		
		try {
			// An existing jar at the destination is replaced; a failure is recorded with setError
			// and installation continues.
			Files.copy(runningJarFileSource.toPath(), runningJarFileDestination.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			setError(true);
			perror(e.getMessage());
			prln("Can not move jar file to: " + runningJarFileDestination.toPath());
		}
		
	}

	/**
	 * Read and convert file, convert "${variable}" to it's value.
	 *
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */

	private void readAndConvertFile(String inFile, String outFile)
			throws IOException {
		
			prln("Extracting/Converting from jar file to: " + outFile);
			// The reader and FileWriter use the platform default charset, and println writes the
			// platform line separator, so the generated files follow the conventions of the
			// installing system.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(openJarInputStream(inFile)));

			try (PrintWriter out = new PrintWriter(new BufferedWriter(
					new FileWriter(outFile)));) {

				String line = null;
				while ((line = in.readLine()) != null) {
					readAndConvert(out, line);
				}
			}
			in.close();
			
	}

	/**
	 * Substitute for the line for the value.
	 *
	 * @param out
	 * @param il
	 */

	private void readAndConvert(PrintWriter out, String il) {
		int ind = -1;
		// Lines without "${" are copied as they are.
		if ((ind = il.indexOf("${")) < 0) {
			out.println(il);
			return;
		}
		// Only the first placeholder on a line is replaced: "path=${BinDir}/x" prints "path=",
		// then the bin directory, then "/x".
		out.print(il.substring(0, ind));
		int eot = il.indexOf("}", ind + 1);
		String token = il.substring(ind + 2, eot);
		if (token.equals("HomeDir")) {
			// HomeDir and KarmaDBiHomeDir both expand to the install directory name exactly as it
			// was entered or set for docker.
			out.print(getInstallDirName());
		} else if (token.equals("KarmaDBiHomeDir")) {
			out.print(getInstallDirName());			
		} else if (token.equals("ServName")) {
			try {
				// ServName expands to the local host name; if the name cannot be resolved, nothing
				// is printed in its place and the error flag is set.
				out.print(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {
				setError(true);
				e.printStackTrace();
			}
		} else if (token.equals("DataDir")) {
			// Directory tokens print the File objects, which gives their paths as built from the
			// install name in setDirectoryStructure.
			out.print(dataDir);
		} else if (token.equals("UserDir")) {
			out.print(userDir);
		} else if (token.equals("InfoDir")) {
			out.print(infoDir);
		} else if (token.equals("ChartDir")) {
			out.print(chartDir);
		} else if (token.equals("PagedDir")) {
			out.print(pagedDir);
		} else if (token.equals("GuruDir")) {
			out.print(guruDir);
		} else if (token.equals("ConfDir")) {
			out.print(confDir);
		} else if (token.equals("ConfigDir")) {
			out.print(configDir);
		} else if (token.equals("BinDir")) {
			out.print(binDir);
		} else if (token.equals("LogDir")) {
			out.print(logDir);
		} else if (token.equals("CgiDir")) {
			out.print(cgiDir);
		} else if (token.equals("DocsDir")) {
			out.print(docsDir);
		} else if (token.equals("EdiDir")) {
			out.print(ediDir);
		} else if (token.equals("ServDir")) {
			out.print(servDir);
		} else if (token.equals("HtmlDir")) {
			out.print(htmlDir);
		} else if (token.equals("JavaHomeDir")) {
			out.print(javaHomeDir);
		} else {
			// An unknown token name is replaced by "?????" in the output, and the rest of the line
			// is still copied.
			out.print("?????");
		}
		out.println(il.substring(eot + 1));
	}

	/**
	 * Create a file for extracted data
	 *
	 * @param toDir
	 * @param toFileName
	 * @param sourceFile
	 */
	public void extractFile(String toDir, String toFileName, String sourceFile) {
		extractFile(toDir, toFileName, sourceFile, false);
	}

	/**
	 * Extract file and make executable (on linux) if true.
	 * 
	 * @param toDir
	 * @param toFileName
	 * @param sourceFile
	 * @param mkExecutable
	 */

	public void extractFile(String toDir, String toFileName, String sourceFile,
			boolean mkExecutable) {
		try {
			File f = new File(toDir, toFileName);
			// Existing files are left untouched, which is how edited scripts and properties
			// survive an update.
			if (f.exists()) {
				prln("Update Intallation: File Exists: " + f.getName()
						+ " skipping... Do not overwrite.");
			} else {
				readAndConvertFile(sourceFile, f.getAbsolutePath());
			}

			// chmod runs even when the file already existed, so an update also sets the execute
			// bit again; systems whose separator is "\" skip this step.
			if (mkExecutable && File.separator.equals("/")) {
				@SuppressWarnings("unused")
				Process p = Runtime.getRuntime().exec(
						"chmod +x " + f.getAbsolutePath());
			}
		} catch (IOException e) {
			// An IOException from reading the template or writing the file only sets the error
			// flag; the caller goes on to its next file.
			setError(true);
			perror(e.getMessage());
		}
	}

	/**
	 * Read by install to skip the console prompts and use the fixed docker values instead.
	 */
	public boolean isDockerInstall() {
		return dockerInstall;
	}

	public void setDockerInstall(boolean dockerInstall) {
		this.dockerInstall = dockerInstall;
	}
		

}
