/*
 * Drives the running server over HTTP through ServerFixture.get, whose array holds status, content
 * type and body in that order. All tests share the one server the fixture starts on first use, so
 * files a test adds stay visible to later tests.
 */
package com.obnotra.miniserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class MiniHttpServerTest {

	@Test
	void servesDocumentRootFilesWithTheirContentType() throws Exception {
		String[] page = ServerFixture.get("/index.html");
		assertEquals("200", page[0]);
		assertTrue(page[1].startsWith("text/html"), page[1]);
		assertTrue(page[2].contains("<h1>MiniHttpServer</h1>"));
		// The root path must serve the same body as /index.html.
		assertEquals(page[2], ServerFixture.get("/")[2]);
	}

	@Test
	void missingFileAnswers404() throws Exception {
		assertEquals("404", ServerFixture.get("/nothing-here.html")[0]);
	}

	@Test
	void scriptUnderScriptAliasRunsAsCgi() throws Exception {
		String[] out = ServerFixture.get("/cgi-bin/hello.sh?name=you");
		assertEquals("200", out[0]);
		assertTrue(out[2].contains("Hello from CGI: name=you"), out[2]);
	}

	@Test
	void scriptWritingMuchToItsErrorStreamEnds() throws Exception {
		// The temporary cgi-bin sits beside the document root, so a script written there is
		// reachable under /cgi-bin/.
		Path script = ServerFixture.docRoot().getParent().resolve("cgi-bin/noisy.sh");
		Files.writeString(script, "#!/bin/sh\nhead -c 70000 /dev/zero | tr '\\0' x >&2\necho done\n");
		script.toFile().setExecutable(true);
		// The preemptive timeout fails the test instead of letting it hang if the response never
		// completes.
		String[] out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ServerFixture.get("/cgi-bin/noisy.sh"));
		assertTrue(out[2].contains("done"), out[2]);
	}
}
