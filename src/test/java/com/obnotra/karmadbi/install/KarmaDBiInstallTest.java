package com.obnotra.karmadbi.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.ResultSetViewer;
import com.obnotra.karmadbi.util.KarmaDBiXmlReader;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.server.MiniServletConfig;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as a user does: its resources in a jar on the class path, the answers typed
 * on standard input. Surefire runs before the jar is packaged, so the test jars the installer's
 * resource folders itself.
 */
class KarmaDBiInstallTest {

	@TempDir
	Path tmp;

	@Test
	void installLaysOutTreeConfigAndAdmin() throws Exception {
		Path jar = jarResources(tmp.resolve("karmadbi.jar"), "com/obnotra/karmadbi/install/", "conf/", "html/", "rest/");
		Path home = Files.createDirectory(tmp.resolve("inst"));
		assertFalse(install(jar, home + "\nY\nadmin\ns3cret\nAdmin User\nadmin@example.com\n").isError());

		Path data = home.resolve("karmadbi");
		for (String f : new String[] { "README.txt", "bin/run.sh", "server/conf/mime.types", "karmadbi/html/karmadbi.css",
				"karmadbi/html/images/karma_sm.jpg", "karmadbi/users/groups.xml", "karmadbi/guru/InstalledGurus.xml", "karmadbi/rest/karma.html" }) {
			assertTrue(Files.isRegularFile(home.resolve(f)), f);
		}

		String conf = Files.readString(home.resolve("config/karmadbi.properties"));
		assertTrue(conf.contains("ServerRoot " + home.resolve("server") + "\n"), conf);
		assertTrue(conf.contains("initParam KarmaDBi KarmaDBiDataDir " + data + "\n"), conf);
		assertFalse(conf.contains("${") || conf.contains("?????"), conf);
		assertTrue(Files.readString(home.resolve("bin/run.sh")).contains("LIB_DIR=" + data.resolve("lib") + "\n"));

		// the server reads users.xml with the data folder of the config (users' groups come from groups.xml)
		MiniServletConfig msc = new MiniServletConfig();
		msc.setInitParameter("KarmaDBiDataDir", data.toString());
		KarmaDBiProperties.init(msc);
		List<UserInfo> users;
		try {
			users = KarmaDBiXmlReader.crUserList(data.resolve("users/users.xml").toString()).getUserInfo();
		} finally {
			KarmaDBiProperties.init(null);
		}
		assertEquals(1, users.size());
		UserInfo admin = users.get(0);
		assertEquals("admin", admin.getUser());
		assertEquals("Yes", admin.getAdmin());
		assertTrue(JCrypt.equals("s3cret", admin.getPasswd()));
		assertFalse(JCrypt.equals("wrong", admin.getPasswd()));

		// one driver entry per driver folder, each folder with its three files
		Path drivers = data.resolve("info/drivers");
		Set<String> folders;
		try (Stream<Path> s = Files.list(drivers)) {
			folders = s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
		List<DriverInfo> dl = KarmaDBiXmlReader.crDriverList(data.resolve("info/driverInfo.xml").toString()).getDriverInfo();
		assertEquals(folders, dl.stream().map(DriverInfo::getName).collect(Collectors.toCollection(TreeSet::new)));
		for (DriverInfo di : dl) {
			for (String f : new String[] { "conInfo.xtm", "sql.xtm", "fnc.xtm" }) {
				assertTrue(Files.isRegularFile(drivers.resolve(di.getName()).resolve(f)), di.getName() + "/" + f);
			}
			Class.forName(di.getMetaDataDriver());
		}

		// the admin's default output is the first format, and every format names a viewer class
		List<OutputFormat> ofl = KarmaDBiXmlReader.crOutputFormatList(data.resolve("info/outputFormat.xml").toString()).getOutputFormat();
		assertEquals(admin.getDefaultOutput(), ofl.get(0).getName());
		for (OutputFormat of : ofl) {
			assertTrue(Class.forName(of.getClassName()).getDeclaredConstructor().newInstance() instanceof ResultSetViewer, of.getName());
		}

		// a second run updates the installation, its jar included, and asks for no administrator
		assertFalse(install(jar, home + "\nY\n").isError());
	}

	/** Runs the installer with its jar on the class path and the answers on standard input. */
	private static KarmaDBiInstall install(Path jar, String answers) throws Exception {
		String cp = System.getProperty("java.class.path");
		InputStream in = System.in;
		PrintStream out = System.out;
		try {
			System.setProperty("java.class.path", jar + File.pathSeparator + cp);
			System.setIn(new ByteArrayInputStream(answers.getBytes()));
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			KarmaDBiInstall installer = new KarmaDBiInstall();
			installer.install();
			return installer;
		} finally {
			System.setProperty("java.class.path", cp);
			System.setIn(in);
			System.setOut(out);
		}
	}

	/** Jars the given resource folders from the test class path, as the build puts them in karmadbi.jar. */
	private static Path jarResources(Path jar, String... prefixes) throws Exception {
		Path root = Paths.get(KarmaDBiInstallTest.class.getResource("/com/obnotra/karmadbi/install/misc-files/README.txt").toURI());
		for (int i = 0; i < 6; i++) {
			root = root.getParent();
		}
		try (JarOutputStream jo = new JarOutputStream(Files.newOutputStream(jar))) {
			for (String prefix : prefixes) {
				List<Path> files;
				try (Stream<Path> s = Files.walk(root.resolve(prefix))) {
					files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (Path f : files) {
					jo.putNextEntry(new JarEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
					Files.copy(f, jo);
					jo.closeEntry();
				}
			}
		}
		return jar;
	}
}
