/*
 * Starts each tool's main class in a child JVM with the test's own class path, then checks its
 * exit code and its combined output. The tool runs as it would from the command line.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs each command-line tool as its README line does, in a JVM of its own. */
class ToolsTest {

	/**
	 * Uses the running JDK's java launcher and merges stderr into stdout. The input is written and
	 * stdin closed, so a tool reading input sees end of stream. The whole output is read before
	 * waitFor. The result is {exit code, output}.
	 */
	static String[] run(String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	void keyReaderWithoutAKeyPrintsItsUsage() throws Exception {
		String[] r = run("", "com.obnotra.miniserver.key.KeyReader");
		// With no key argument, the tool prints its usage and exits with 1.
		assertEquals("1", r[0]);
		assertTrue(r[1].contains("usage: KeyString <key>"), r[1]);
	}

	@Test
	void driveTestRunsSqlThroughTheNamedDriver() throws Exception {
		// This needs the PostgreSQL test database; the union of 1 and 2 gives two rows.
		String[] r = run("", "com.obnotra.karmadbi.driveTest.KarmaDriveTest", "org.postgresql.Driver",
				"jdbc:postgresql://127.0.0.1:5432/karmatest", "karma", "karma", "select 1 union select 2");
		assertTrue(r[1].contains("Rows Returned: 2"), r[1]);
	}

	@Test
	void beanMakerPrintsAccessorsOfAClass() throws Exception {
		String[] r = run("", "com.obnotra.karmadbi.db.BeanMaker", "com.obnotra.karmadbi.GroupInfo");
		assertTrue(r[1].contains("getName") && r[1].contains("setId"), r[1]);
	}

	@Test
	void tableTagSplitsNames() throws Exception {
		String[] r = run("", "com.obnotra.karmadbi.db.entities.TableTag");
		assertEquals("0", r[0]);
		assertTrue(r[1].contains("cat.schema.tab"), r[1]);
	}
}
