/*
 * Serves static files for requests under /karmadbi, either from the directory named by the
 * KarmaDBiHomeDir init parameter or from entries inside a jar file. init stores the servlet config
 * in a static field and sets the static jarFile from JarUtil's lookup of "xtm/sql.xtm"; a non-null
 * result switches every later request to jar mode. doGet trims the URL prefix and any query
 * string, turns away names containing "..", then hands the name to one of the two readAndWriteFile
 * overloads, which set the content length, write headers and stream the bytes. init must run
 * before doGet, because doGet reads the stored config.
 */
package com.obnotra.karmadbi;

import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.JarUtil;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class KarmaDBiFileRequest extends MiniServlet {
	
	private static Logger logger = Logger.getLogger(KarmaDBiFileRequest.class);
	/**
	 * msc and jarFile are static, so every instance of this servlet shares the config and the
	 * serving mode set by the latest init call.
	 */
	private static MiniServletConfig msc = null;
	private static String jarFile = null;
	
	public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
		logger.debug("KarmaDBiFileRequest doGet ");
		String fileName = "";
		String uri = request.getHttpExchange().getRequestURI().toString();
		
		//send the file to the client
		String URLPattern = "/karmadbi";
		// Drops the first nine characters, the length of "/karmadbi"; for example
		// "/karmadbi/html/index.html?x=1" becomes "/html/index.html?x=1", and the query cut below
		// leaves "/html/index.html".
		fileName = uri.substring(URLPattern.length(), uri.length());

		logger.debug("KarmaDBiFileRequest doGet file name orig: " + fileName);
		int qPos = fileName.indexOf('?');
		if(qPos >= 0) {
			fileName = fileName.substring(0, qPos);
		}

		// reject paths that could leave the home directory
		if(fileName.contains("..")) {
			response.notFound(fileName);
			return;
		}
			
		String realFileName = makeFileName(msc.getInitParameter("KarmaDBiHomeDir"), fileName);

		logger.debug("KarmaDBiFileRequest doGet file name: qPos=(" + qPos + ") : " + fileName);
		logger.debug("KarmaDBiFileRequest doGet real file name: " + realFileName);
		
		// Jar mode gets the trimmed request name, not the home-directory path, because jar entries
		// are looked up by a relative name.
		if(usingJarFile()) {
			readAndWriteFile(request, response, fileName, getJarFile());
		} else {
			readAndWriteFile(request, response, realFileName);
		}
	}
		
	public void readAndWriteFile(MiniHttpRequest request, MiniHttpResponse response, String fileName) {
		// used for the content length
		File file = new File(fileName);
		try(FileInputStream fis = new FileInputStream(fileName);){
			// The stream has already opened, so a missing file has gone to the
			// FileNotFoundException branch before any length or header is written.
			response.setContentLength(file.length());
			response.getWriter().writeHeaders(getContentType(fileName), fileName);
			sendBytes(fis, response.getOutputStream(), response.getWriter().getPrintWriter());
		} 
		catch(FileNotFoundException fnfe) { 
			logger.error("KarmaDBiFileRequest NOT FOUND: " + fileName);
			// The not-found reply names the request action rather than the file path that failed.
			response.notFound(request.getAction());
			return; 
		}			
		
		catch(IOException ex) { 
			ex.printStackTrace();// invalid stream
		} 
		catch(Exception e) {
			logger.error("Error sending file: " + fileName); 
			logger.error(e);	
			e.printStackTrace();
		}
	}

	/**
	 * This version will read from the jar file.
	 * @param inFileName
	 */
	public void readAndWriteFile(MiniHttpRequest request, MiniHttpResponse response, String inFileName, String jarFile) {
		String fileName = new String(inFileName);
		logger.debug("Looking for file: " + fileName);
		// Strips a leading "/karmadbi/" and then the slash before "html", so "/html/index.html"
		// becomes the entry name "html/index.html", since jar entry names carry no leading slash.
		if(fileName.startsWith("/karmadbi/")) {
			fileName = fileName.substring("/karmadbi/".length());
		}
		if(fileName.startsWith("/html")) {
			fileName = fileName.substring(1);
		}
		// The jar is opened for each request and closed by try-with-resources after sending; any
		// IOException here, including one from opening the jar, becomes a not-found reply.
		try(JarFile jf = new JarFile(jarFile);) {
			JarEntry je = jf.getJarEntry(fileName);
			if(je == null) {
				logger.error("File not found in jar file: " + fileName);
				response.notFound(fileName);
				return;
			}
			response.setContentLength(je.getSize());
			response.getWriter().writeHeaders(getContentType(fileName), fileName);
			sendBytes(jf.getInputStream(je), response.getOutputStream(), response.getWriter().getPrintWriter());
		} 
		catch(IOException ex) { 
			response.notFound(fileName);
			return;
		} 
		catch(Exception e) {
			logger.error("Error sending file from jar: " + fileName + "  " + e.getMessage()); 
			e.printStackTrace();
		}
	}

	/**
	 * Stores the config and decides whether files are served from a jar file.
	 */
	public void init(MiniServletConfig config) {
		msc = config;
				
		// The lookup result becomes the static jarFile; a null result leaves the servlet serving
		// from the file system.
		setJarFile(getJarFile("xtm/sql.xtm"));
		if(usingJarFile()) {
			logger.info("Using JarFile: " + getJarFile()); 
		} else {
			logger.info("Using FileSystem"); 
		}
	}

	
	/**
	 * Looks up the jar file for the given file name.
	 * @param fileName
	 * @return
	 */
	public static String getJarFile(String fileName) {
		return JarUtil.findJarFile(fileName);
	} // getJarFile
	
	
	/**
	 * Diagnostic tool: splits java.class.path on the platform separator, prints every entry of
	 * each element ending in ".jar", and reports when one fixed class entry is absent from a jar.
	 */
	public static void main(String argv[]) {
		String classPath = System.getProperty("java.class.path", ".");
		System.out.println("Classpath: " + classPath);
		System.out.println("ClasspathSep: " + File.pathSeparator);
		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			String jarfile = st.nextToken();
			if(!jarfile.endsWith(".jar")) {
					continue;
			}
			System.out.println(jarfile);
			try (JarFile jf = new JarFile(jarfile);){
				for(Enumeration<JarEntry> entries = jf.entries(); entries.hasMoreElements();){
					System.out.println(entries.nextElement());
				}
				JarEntry je = jf.getJarEntry("com/obnotra/util/format/Format.class");
				if(je == null) {
					System.out.println("NOT FOUND: ");
				}
			}
			catch(IOException e) {
				System.out.println("Jar file not found.");
				e.printStackTrace();
			}
		} 		
	}
	
	public static String getJarFile() {
		return jarFile;
	}

	public static void setJarFile(String string) {
		jarFile = string;
	}

	/**
	 * Jar mode depends only on jarFile being non-null.
	 */
	public static boolean usingJarFile() {
		if(getJarFile() != null) {
			return true;
		} else {
			return false;
		}
		
	}

	private String makeFileName(String dir, String file) {
		return KarmaDBiProperties.makeFileName(dir, file);
	}
	
}
