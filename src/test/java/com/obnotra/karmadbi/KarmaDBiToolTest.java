/*
 * Checks KarmaDBiTool's console encrypt and decrypt round trip by running its main with scripted
 * input and captured output.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class KarmaDBiToolTest {

	/**
	 * Both streams are restored in finally, even if main throws, so later tests keep the real
	 * console.
	 */
	private static String run( String input ) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn( new ByteArrayInputStream( input.getBytes() ) );
			System.setOut( new PrintStream( buf ) );
			KarmaDBiTool.main( new String[0] );
		} finally {
			System.setIn( in );
			System.setOut( out );
		}
		return buf.toString();
	}

	@Test
	void encryptThenDecryptFromTheCommandLine() {
		Matcher m = Pattern.compile( "Encrypt \\(s3cret\\) => (\\S+) \\((_PENC_\\S+)\\)" ).matcher( run( "E\ns3cret\n" ) );
		assertTrue( m.find() );
		// Group 1 fed back with lower-case d must print the plain text and the same _PENC_ form.
		assertTrue( run( "d\n" + m.group( 1 ) + "\n" ).contains( "=> s3cret (" + m.group( 2 ) + ")" ) );
	}
}
