package com.obnotra.miniserver.server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts MiniHttpServer once per test JVM from the shipped server/miniserver.conf, on a free loopback
 * port, with a temporary document root (a copy of server/htdocs) that tests may add files to.
 * The server config is static in MiniHttpServer, so every test shares this one server.
 */
public class ServerFixture {
	private static int port = 0;
	private static Path docRoot;

	public static synchronized int start() throws IOException {
		if (port != 0) return port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Path server = Paths.get("server").toAbsolutePath();
		Path root = Files.createTempDirectory("miniserver");
		docRoot = Files.createDirectory(root.resolve("htdocs"));
		Files.copy(server.resolve("htdocs/index.html"), docRoot.resolve("index.html"));
		Files.createDirectory(root.resolve("conf"));
		Files.copy(server.resolve("conf/mime.types"), root.resolve("conf/mime.types"));
		Files.createDirectory(root.resolve("cgi-bin"));
		Files.copy(server.resolve("cgi-bin/hello.sh"), root.resolve("cgi-bin/hello.sh"), StandardCopyOption.COPY_ATTRIBUTES);
		String conf = new String(Files.readAllBytes(server.resolve("miniserver.conf")), StandardCharsets.UTF_8)
				.replace("@HERE@", root.toString())
				.replace("Listen 9654", "Listen " + port);
		Path confFile = Files.write(root.resolve("miniserver.conf"), conf.getBytes(StandardCharsets.UTF_8));
		MiniHttpServer mhs = new MiniHttpServer();
		mhs.init(new String[] { confFile.toString() });
		mhs.runServer();
		return port;
	}

	public static Path docRoot() throws IOException {
		start();
		return docRoot;
	}

	/** GETs a path from the fixture server: the status, the content type and the body. */
	public static String[] get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + start() + path).openConnection();
		int status = c.getResponseCode();
		byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		return new String[] { String.valueOf(status), c.getContentType(), new String(body, StandardCharsets.UTF_8) };
	}
}
