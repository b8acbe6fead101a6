/*
 * Serves static files for the "file" component, either from disk or from a single jar whose path
 * is held in a static field. There are two entry points: doGet works through the server's own
 * request and response wrappers, while handlex answers a raw HttpExchange. Each checks
 * usingJarFile and dispatches to the matching readAndWriteFile or readAndWriteFileHX overload.
 * Every overload strips the component's URL pattern from the requested path, looks up what remains
 * in a directory or jar, sets content type and length, then streams the bytes with sendBytes. The
 * shared static config msc must be set by init before any request is handled.
 */
package com.obnotra.miniserver.component;

import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniHttpServer;
import com.obnotra.miniserver.server.MiniHttpUtil;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.JarUtil;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileRequest extends MiniServlet {

	private static Logger logger = Logger.getLogger(FileRequest.class);

	/**
	 * Held statically, so the config from the most recent init call is shared by every instance;
	 * all read methods take the URL pattern and directories from it.
	 */
	private static MiniServletConfig msc = null;

	public static String COMPONENT_NAME = "file";

	/**
	 * When non-null, every request is answered from this jar instead of the filesystem; it is
	 * assigned only through setJarFile.
	 */
	private static String jarFile = null;
	
	/**
	 * init runs only when the server config has a component named COMPONENT_NAME; otherwise msc
	 * keeps whatever value an earlier instance set.
	 */
	public FileRequest() {
		if (MiniHttpServer.getConfig().getComponentByName(COMPONENT_NAME) != null) {
			logger.debug("File Request init: INITIALIZE COMPONENT - file");
			init(MiniHttpServer.getConfig().getComponentByName(COMPONENT_NAME).getMiniServletConfig());
		}
	}

	@Override
	public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
		// action is the url minus the servlet name
		String fileName = request.getAction();
		try {
			if (usingJarFile()) {
				readAndWriteFile(request, response, fileName, getJarFile());
			} else {
				readAndWriteFile(request, response, fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the raw URI path rather than the action, so the pattern stripping in the HX overloads
	 * removes the component prefix; the exchange is closed after either branch, including after a
	 * caught exception has been printed.
	 */
	public void handlex(HttpExchange hx) throws IOException {
		String fileName = hx.getRequestURI().getPath();
		try {
			if (usingJarFile()) {
				readAndWriteFileHX(hx, fileName, getJarFile());
			} else {
				readAndWriteFileHX(hx, fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hx.close();
	}

	public void readAndWriteFile(MiniHttpRequest request, MiniHttpResponse response, String fileName)
			throws IOException {

		String componentPath = msc.getComponent().getUrlPattern();
		
		// On this path the KarmaDBiHomeDir init parameter is the root directory, whereas the
		// HttpExchange path uses the server document root.
		String dirName = msc.getInitParameter("KarmaDBiHomeDir");
		logger.debug("Looking for file1: " + fileName);
		logger.debug("MSC1: " + componentPath);
		// strip the file request of the servlet url pattern
		if (fileName.startsWith(componentPath)) {
			// With pattern "/file" and fileName "/file/css/a.css", fileName becomes "/css/a.css";
			// a path that does not start with the pattern is used whole.
			fileName = fileName.substring(componentPath.length());
		}

		logger.debug("dirName / subfile: " + dirName + " / " + fileName);
		String realFileName = makeFileName(dirName, fileName);
		
		File file = new File(realFileName);

		// openInside throws FileNotFoundException both for a missing file and for one that
		// resolves outside dirName, so both cases end in the notFound response below.
		try (FileInputStream fis = openInside(dirName, realFileName)) {

			response.setContentLength(file.length());

			response.getWriter().writeHeaders(getContentType(realFileName), realFileName);
			sendBytes(fis, response.getOutputStream(), response.getWriter().getPrintWriter());

		} catch (FileNotFoundException e) {
			logger.error("FileRequest NOT FOUND: " + realFileName);
			response.notFound(request.getAction());

		} catch (Exception e) {
			logger.error("Error sending file: " + realFileName);
			logger.error(e);
			e.printStackTrace();
		}

	}

	public void readAndWriteFileHX(HttpExchange hx, String fileName) throws IOException {

		String componentPath = msc.getComponent().getUrlPattern();
		
		String dirName = msc.getServerConfig().getDocumentRoot();  // URL / Document Root Dir
		
		logger.debug("Read Write File COmponent Path: (" + componentPath + ")");

		logger.debug("Looking for file: (" + fileName + ")");
		logger.debug("MSC2: " + componentPath);
		// strip the file request of the servlet url pattern
		if (fileName.startsWith(componentPath)) {
			fileName = fileName.substring(componentPath.length());
		} 

		logger.debug("dirName / subfile: " + dirName + " / (" + fileName + ")");
		
		String realFileName = makeFileName(dirName, fileName);
		
		logger.debug("Real File Name: (" + realFileName + ")");

		File file = new File(realFileName);

		try (FileInputStream fis = openInside(dirName, realFileName)) {

			Headers responseHeaders = hx.getResponseHeaders();
	        responseHeaders.add("Content-Type", getContentType(realFileName));
			
	        // Headers must be sent before anything is written to the response body, and the length
	        // given here is the byte count the body is expected to match.
	        hx.sendResponseHeaders(200, file.length());
			
			sendBytes(fis, hx.getResponseBody(), null);

		} catch (FileNotFoundException e) {
			logger.error("FileRequest NOT FOUND: " + realFileName);
			String data = "Requested Item Not Found";
            // The declared length is the byte count of the default-charset encoding, which matches
            // the bytes written on the next line.
            hx.sendResponseHeaders(404, data.getBytes().length);
            hx.getResponseBody().write(data.getBytes());

		} catch (Exception e) {
			logger.error("Error sending file: " + realFileName);
			logger.error(e);
			e.printStackTrace();
		}

	}

	public void readAndWriteFile(MiniHttpRequest request, MiniHttpResponse response, String inFileName, String jarFile) throws IOException {
		String fileName = new String(inFileName);
		String componentPath = msc.getComponent().getUrlPattern();
		logger.debug("Looking for file2: " + fileName);
		logger.debug("MSC3: " + componentPath);
		// strip the file request of the servlet url pattern
		if (fileName.startsWith(componentPath)) {
			fileName = fileName.substring(componentPath.length());
		}
		logger.debug("Looking for file (De IO): " + fileName);
		// try-with-resources closes the jar at the end of each request, so the jar is reopened for
		// every file served.
		try (JarFile jf = new JarFile(jarFile))
		{
			// A null entry means the jar has no entry whose name is exactly the stripped path.
			JarEntry je = jf.getJarEntry(fileName);
			if (je != null) {
				// getSize is read from the jar directory and is -1 when the size is not recorded
				// there.
				response.setContentLength(je.getSize());

				response.getWriter().writeHeaders(getContentType(fileName), fileName);

				sendBytes(jf.getInputStream(je), response.getOutputStream(), response.getWriter().getPrintWriter());
			} else {
				logger.error("File not found in jar file: " + fileName);
				response.notFound(fileName);
			}

		}catch (IOException ioe) {
			// Any I/O failure while opening or reading the jar is reported to the client as not
			// found.
			response.notFound(fileName);
		} catch (Exception ex) {
			logger.error("Error sending file from jar x: " + fileName + "  " + ex.getMessage());
		}

	}

	public void readAndWriteFileHX(HttpExchange hx, String inFileName, String jarFile)
			throws IOException {
		String fileName = new String(inFileName);
		String componentPath = msc.getComponent().getUrlPattern();
		logger.debug("Looking for file3: " + fileName);
		logger.debug("MSC4: " + componentPath);
		// strip the file request of the servlet url pattern
		if (fileName.startsWith(componentPath)) {
			fileName = fileName.substring(componentPath.length());
		}
		logger.debug("Looking for file (De IO): " + fileName);
		try (JarFile jf = new JarFile(jarFile))
		{
			JarEntry je = jf.getJarEntry(fileName);
			if (je != null) {
				Headers responseHeaders = hx.getResponseHeaders();
		        responseHeaders.add("Content-Type", getContentType(fileName));
		        
		        hx.sendResponseHeaders(200, je.getSize());
		        
		        sendBytes(jf.getInputStream(je), hx.getResponseBody(), null);
		        hx.close();
			} else {
				logger.error("File not found in jar file: " + fileName);
				
				String data = "Request Not Found";
                hx.sendResponseHeaders(404, data.getBytes().length);
                hx.getResponseBody().write(data.getBytes());
			}

		}catch (IOException ioe) {
			String data = "Request Not Found";
            // Unlike the missing-entry branch, an I/O failure here answers with status 400.
            hx.sendResponseHeaders(400, data.getBytes().length);
            hx.getResponseBody().write(data.getBytes());
		} catch (Exception ex) {
			logger.error("Error sending file from jar: " + fileName + "  " + ex.getMessage());
		}

	}

	@Override
	public void init(MiniServletConfig config) {

		// Only stores the config; no files or jars are opened here.
		msc = config;
		logger.info("Using FileSystem");

	}

	/**
	 * Static lookup that delegates to JarUtil; it does not change the jarFile field.
	 */
	public static String getJarFile(String fileName) {
		return JarUtil.findJarFile(fileName);
	}

	/**
	 * Diagnostic entry point that splits the classpath on the platform path separator, prints
	 * every entry of each .jar found, and reports when one fixed class entry is absent.
	 */
	public static void main(String[] args) {

		String jarfile = "";

		String classPath = System.getProperty("java.class.path", ".");
		System.out.println("Classpath: " + classPath);
		System.out.println("ClasspathSep: " + File.pathSeparator);
		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			jarfile = st.nextToken();
			if (jarfile.endsWith(".jar")) {
				System.out.println(jarfile);
				try (JarFile jf = new JarFile(jarfile))
				{

					Enumeration entries = jf.entries();
					while (entries.hasMoreElements()) {
						System.out.println(entries.nextElement());
					}

					JarEntry je = jf.getJarEntry("com/obnotra/util/format/Format.class");
					if (je == null) {
						System.out.println("NOT FOUND: ");
					}
				}catch (IOException ioe) {
					System.out.println("Jar file not found.");
					ioe.printStackTrace();
				}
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
	 * True exactly when jarFile is non-null; both doGet and handlex branch on it for each request.
	 */
	public static boolean usingJarFile() {
		if (getJarFile() != null) {
			return true;
		}
		return false;
	}
	
	private String makeFileName(String dir, String file) {
		return MiniHttpUtil.makeFileName(dir, file);
	}

	/**
	 * Normalizes both the root directory and the requested file to absolute paths and compares
	 * them component by component. For example, with base /srv/www, a file at /srv/www/../etc/x
	 * normalizes to /srv/etc/x, fails startsWith, and becomes a FileNotFoundException; /srv/www2/a
	 * also fails, because Path.startsWith matches whole name components rather than characters.
	 */
	private FileInputStream openInside(String dir, String realFileName) throws FileNotFoundException {
		Path base = new File(makeFileName(dir, "")).getAbsoluteFile().toPath().normalize();
		Path target = new File(realFileName).getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(base)) {
			throw new FileNotFoundException(realFileName);
		}
		return new FileInputStream(target.toFile());
	}

}
