package com.obnotra.karmadbi;

import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The help pages (action=help), behind the key check. */
class HelpInfoTest {

	/** Each link of the help menu serves its own topic page into the helpinfo frame. */
	@Test
	void topicPageServedForItsHtype() throws Exception {
		TestSupport ts = TestSupport.start();
		ts.addUser( "hlp", "pw", "Active", false );
		ts.login( "hlp", "pw" );
		assertTrue( ts.get( "/karmadbi?action=help&htype=hsql" ).body().contains( "<h2>KarmaDBi Help : SQL Interface</h2>\n<p>The SQL page runs" ) );

		String menu = ts.get( "/karmadbi?action=help&htype=helpmenu" ).body();
		Matcher m = Pattern.compile( "href=\"([^\"]*)\" target=helpinfo>" ).matcher( menu );
		int topics = 0;
		for ( ; m.find(); topics++ ) {
			String page = ts.get( m.group( 1 ) ).body();
			assertTrue( page.contains( "<h2>KarmaDBi Help" ) && page.contains( "<p>" ) && page.trim().endsWith( "<hr>" ), m.group( 1 ) + ": " + page );
		}
		assertEquals( 8, topics, menu );
	}
}
