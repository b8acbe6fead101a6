/*
 * Serves GET requests by running CGI scripts: doGet maps the "cgi-bin" part of the request action
 * onto the configured script alias directory and refuses any path that resolves outside it or to
 * the directory itself. runCgi then runs the script as a child process, with the script's folder
 * as working directory and a CGI/1.1 environment built from the request. Each line the script
 * prints is copied into the response. init must run before doGet, which reads the stored config.
 */
package com.obnotra.miniserver.component;

import com.obnotra.miniserver.server.Environment;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniHttpServer;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.Logger;
import com.sun.net.httpserver.Headers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CGIRequest extends MiniServlet {

	private static Logger logger = Logger.getLogger(CGIRequest.class);

	private static MiniServletConfig msc = null;

	@Override
	public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
		logger.debug("CGI Request Start");
		String fileName = request.getAction();
		String scriptDir = msc.getServerConfig().getScriptAliasDirectory();
		// Every occurrence is replaced, e.g. "/cgi-bin/test.sh" with scriptDir "/srv/scripts"
		// becomes "/srv/scripts/test.sh".
		String realFileName = fileName.replace("cgi-bin", scriptDir);
		if (!isWithinDirectory(scriptDir, realFileName)) {
			response.notFound(request.getAction());
			return;
		}
		runCgi(request, response, realFileName);
		logger.debug("CGI Request complete");
	}

	public void runCgi(MiniHttpRequest request, MiniHttpResponse response, String fileName) {
		logger.debug("runCgi: " + fileName);
		File fh = new File(fileName);
		if (!fh.exists()) {
			response.notFound(request.getAction());
			return;
		}
		// The script's parent folder becomes the process working directory.
		File fd = new File(fh.getParent());
		
		// Headers are sent before the script runs, so its output forms the response body.
		response.getWriter().writeHeaders();

		logger.debug("Running: " + fileName);

		// CGI/1.1 environment for the script
		Environment env = MiniHttpServer.getEnvironment();
		if (request.getQueryString() != null)
			env.setProperty("QUERY_STRING", request.getQueryString());
		// Left empty because only GET is handled and no request body is passed to the script.
		env.setProperty("CONTENT_LENGTH", "");
		env.setProperty("GATEWAY_INTERFACE", "CGI/1.1");
		env.setProperty("REQUEST_METHOD", "GET");

		Headers headers = request.getHeaders();

		for (String key : headers.keySet()) {
			// e.g. "User-Agent" becomes HTTP_USER_AGENT; only the first value of a repeated header
			// is kept.
			String HKey = "HTTP_" + key.toUpperCase().replace('-', '_');
			String val = headers.getFirst(key);
			if (val == null)
				val = "";
			env.setProperty(HKey, val);
			logger.debug("Push to headers Creating: " + key);
		}

		try {
			Process pr = Runtime.getRuntime().exec(new String[] { fileName }, env.getEnvironment(), fd);
			logger.debug("Ran Process");
			// The error stream goes to the log from a thread of its own, so a full pipe can't stop the script.
			new Thread(() -> new BufferedReader(new InputStreamReader(pr.getErrorStream())).lines().forEach(logger::error)).start();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
			BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			logger.debug("Get input stream");
			String line = null;
	
			// Each line is sent with a '\n' added, so the script's own line endings are not kept.
			while ((line = in.readLine()) != null) {
				logger.debug("Sending: " + line);
				response.getWriter().print(line + '\n');
			}

			// The exit code is only logged and does not change the response.
			int exitCode = pr.waitFor();
			logger.debug("Command Complete: " + exitCode);

			in.close();
			out.close();
		} catch (Exception e) {
			logger.error(e);
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}

		logger.debug("Running: Complete");
	}

	private static boolean isWithinDirectory(String dir, String fileName) {
		try {
			Path base = Paths.get(dir).toAbsolutePath().normalize();
			Path target = Paths.get(fileName).toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so "/srv/scripts2" is not within
			// "/srv/scripts".
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public void init(MiniServletConfig config) {
		// The field is static, so every instance sees the config from the latest init.
		this.msc = config;
	}
}
