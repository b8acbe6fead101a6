/*
 * Drives the KarmaDBi web front end over HTTP through TestSupport, covering the key check,
 * standard login, the frame page, new-user requests, logout, password reset and the four login
 * types. Each test starts a fresh TestSupport, adds users with addUser, changes settings with set,
 * and sends requests with get, post, login or send, reading the status, headers and body from the
 * returned Reply. The tests rely on a successful login carrying over to later requests that send
 * no credentials, so calls within a test must keep their order. Mail checks read the shared test
 * mail server, which is emptied before each test.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnotra.karmadbi.TestSupport.Reply;
import com.obnotra.karmadbi.util.KarmaDBiXmlReader;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.server.MiniHttpServer;
import jakarta.mail.internet.MimeMessage;
import java.net.http.HttpRequest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KarmaDBiTest {

	TestSupport ts;

	@BeforeEach
	void setUp() throws Exception {
		ts = TestSupport.start();
		// Emptying every mailbox here means waitForIncomingEmail(5000, 1) and
		// getReceivedMessages()[0] can only see mail sent by the current test.
		TestSupport.mail().purgeEmailFromAllMailboxes();
	}

	/**
	 * The passwd input marks the login page and a frameset would mean a logged-in page, so both
	 * are checked. An empty message always passes the contains check, so passing "" asserts only
	 * that the login page came back.
	 */
	private static void assertLoginPage( Reply r, String message ) {
		assertTrue( r.body().contains( "name=\"passwd\"" ), r.body() );
		assertTrue( r.body().contains( message ), r.body() );
		assertFalse( r.body().contains( "<frameset" ) );
	}

	/**
	 * The frameset is what a logged-in request gets back, so its presence stands for a successful
	 * login.
	 */
	private static void assertFrame( Reply r ) {
		assertTrue( r.body().contains( "<frameset" ), r.body() );
	}

	@Test
	void keyCheckRefusesMissingAndInvalidKey() throws Exception {
		ts.addUser( "bob", "pw", "Active", false );
		// With the key setting null and then set to a value that is not a key, the request must
		// stop at the key check before any login form or session cookie appears.
		ts.set( "karmadbiKey", null );
		Reply r = ts.get( "/real?action=login&user=bob&passwd=pw" );
		assertTrue( r.body().contains( "key check failed" ) && r.body().contains( "Invalid KarmaDBi key" ), r.body() );
		ts.set( "karmadbiKey", TestSupport.NOT_A_KEY );
		r = ts.get( "/real?action=login&user=bob&passwd=pw" );
		assertTrue( r.body().contains( "key check failed" ), r.body() );
		assertFalse( r.body().contains( "name=\"passwd\"" ) );
		assertNull( r.header( "Set-Cookie" ) );
	}

	@Test
	void loginWithRightAndWrongPassword() throws Exception {
		ts.addUser( "bob", "pw", "Active", false );
		Reply r = ts.login( "bob", "wrong" );
		assertLoginPage( r, "ID/Password combination is not correct" );
		assertNull( r.header( "Set-Cookie" ) );
		r = ts.login( "bob", "pw" );
		assertFrame( r );
		// The session cookie is named KarmaDBi and its value begins with _PENC_.
		assertTrue( r.header( "Set-Cookie" ).startsWith( "KarmaDBi=_PENC_" ) );
		// No credentials are sent here, so the frame comes back only because the session from the
		// login above carries over. The POST after the comment sends today's date as clientDate in
		// yyyyMMdd form, which passes the back-dated check that refuses a future date such as
		// 21000101.
		assertFrame( ts.get( "/karmadbi" ) );
		// a form value with a bare percent sign leaves the login answered
		assertFrame( ts.send( HttpRequest.newBuilder( ts.uri( "/karmadbi" ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
				.POST( HttpRequest.BodyPublishers.ofString( "action=login&user=bob&passwd=pw&clientDate="
						+ new java.text.SimpleDateFormat( "yyyyMMdd" ).format( new java.util.Date() ) + "&note=50%" ) ) ) );
	}

	@Test
	void framePage() throws Exception {
		ts.addUser( "bob", "pw", "Active", false );
		ts.login( "bob", "pw" );
		Reply r = ts.get( "/karmadbi?action=frame" );
		assertTrue( r.body().contains( "name=\"dbform\" title=\"SQL Frame\" src=\"/karmadbi?action=sql\"" ), r.body() );
		assertTrue( r.body().contains( "name=\"results\"" ) );
		// Logging in and opening the frame leaves the registration value empty and records a last
		// access time for bob.
		assertTrue( KarmaDBi.getRegistration().isEmpty() );
		assertNotNull( KarmaDBiFactory.getUserLastAccessTime().get( "bob" ) );
	}

	@Test
	void newUserRequestIsStoredPendingAndMailed() throws Exception {
		ts.addUser( "root", "pw", "Active", true );
		// The create-user page holds a form whose action value is newuser.
		assertTrue( ts.get( "/karmadbi?action=cruser" ).body().contains( "value=\"newuser\"" ) );
		Reply r = ts.post( "/karmadbi", "action", "newuser", "user", "ann", "passwd", "apw", "passwd2", "apw",
				"name", "Ann", "email", "ann@test.example", "groups", "" );
		assertTrue( r.body().contains( "<b>ann</b>" ) && r.body().contains( "root@test.example" ), r.body() );

		// Reading users.xml from the data directory checks what was written to disk, not just the
		// in-memory user list.
		UserInfo ann = KarmaDBiXmlReader.crUserList( ts.dataDir.resolve( "users/users.xml" ).toString() ).getUserInfo().stream()
				.filter( u -> u.getUser().equals( "ann" ) ).findFirst().orElseThrow();
		assertEquals( "Pending", ann.getStatus() );
		// The stored password is a JCrypt hash, so it is checked with JCrypt.equals against the
		// plain text "apw".
		assertTrue( JCrypt.equals( "apw", ann.getPasswd() ) );
		assertTrue( TestSupport.mail().waitForIncomingEmail( 5000, 1 ) );
		MimeMessage m = TestSupport.mail().getReceivedMessages()[0];
		assertEquals( "root@test.example", m.getAllRecipients()[0].toString() );
		assertEquals( "KarmaDBi Create New User", m.getSubject() );
		// A Pending user is refused at login with the not Activated message.
		assertLoginPage( ts.login( "ann", "apw" ), "not Activated" );
	}

	@Test
	void logout() throws Exception {
		ts.addUser( "bob", "pw", "Active", false );
		ts.login( "bob", "pw" );
		assertLoginPage( ts.get( "/karmadbi?action=logout" ), "" );
		assertLoginPage( ts.get( "/karmadbi?action=frame" ), "" );
	}

	@Test
	void passwordReset() throws Exception {
		ts.addUser( "carl", "old", "Active", false );
		// Before AllowPasswordReset is set to true, asking for a reset falls back to the login
		// page.
		assertLoginPage( ts.get( "/karmadbi?action=req_passwd_reset" ), "" );
		ts.set( "AllowPasswordReset", "true" );
		assertTrue( ts.get( "/karmadbi" ).body().contains( "action=req_passwd_reset" ) );
		assertTrue( ts.get( "/karmadbi?action=req_passwd_reset" ).body().contains( "value=sub_passwd_reset" ) );

		ts.post( "/karmadbi", "action", "sub_passwd_reset", "user", "carl" );
		assertTrue( TestSupport.mail().waitForIncomingEmail( 5000, 1 ) );
		MimeMessage m = TestSupport.mail().getReceivedMessages()[0];
		assertEquals( "carl@test.example", m.getAllRecipients()[0].toString() );
		// The pattern takes the relative reset link, whose code holds only digits, lowercase hex
		// letters and dashes.
		Matcher link = Pattern.compile( "(/karmadbi\\?action=reset_passwd&code=[-0-9a-f]+)" ).matcher( (String) m.getContent() );
		assertTrue( link.find() );
		// The mail carries an absolute http URL built from the server's configured name and port,
		// followed by the relative link.
		assertTrue( ( (String) m.getContent() ).contains( "http://" + MiniHttpServer.config.getServerName() + ":" + MiniHttpServer.config.getPort() + link.group( 1 ) ) );
		// The code is everything after "code=", which is 5 characters long; for example
		// "/karmadbi?action=reset_passwd&code=ab-12" gives "ab-12".
		String code = link.group( 1 ).substring( link.group( 1 ).indexOf( "code=" ) + 5 );

		assertTrue( ts.get( link.group( 1 ) ).body().contains( "New password for carl" ) );
		// A mismatched pair is refused without using up the code, so the same code works in the
		// next request.
		assertTrue( ts.post( "/karmadbi", "action", "reset_passwd", "code", code, "passwd", "new", "passwd2", "other" )
				.body().contains( "do not match" ) );
		assertLoginPage( ts.post( "/karmadbi", "action", "reset_passwd", "code", code, "passwd", "new", "passwd2", "new" ),
				"Password changed" );
		// A code works only once, and an empty code gets the same refusal.
		assertTrue( ts.get( link.group( 1 ) ).body().contains( "Invalid or used reset code" ) );
		assertTrue( ts.get( "/karmadbi?action=reset_passwd&code=" ).body().contains( "Invalid or used reset code" ) );
		assertLoginPage( ts.login( "carl", "old" ), "not correct" );
		assertFrame( ts.login( "carl", "new" ) );
	}

	@Test
	void standardLoginRefusesUnknownInactiveAndBackDated() throws Exception {
		ts.addUser( "dan", "pw", "Inactive", false );
		UserInfo eve = ts.addUser( "eve", "pw", "Active", false );
		assertLoginPage( ts.login( "nobody", "pw" ), "ID/Password combination is not correct" );
		assertLoginPage( ts.login( "dan", "pw" ), "not Activated" );
		assertLoginPage( ts.post( "/karmadbi", "action", "login", "user", "eve", "passwd", "pw", "clientDate", "21000101" ),
				"back-dated" );

		assertFrame( ts.login( "eve", "pw" ) );
		// Changing the status on the UserInfo that addUser returned is seen by the next request of
		// the open session, which then reports not Activated.
		eve.setStatus( "Inactive" );
		assertLoginPage( ts.get( "/karmadbi?action=frame" ), "not Activated" );
		// Once the user's login is deleted, the session's user is reported as unknown.
		KarmaDBiFactory.delUserLogin( "eve" );
		assertLoginPage( ts.get( "/karmadbi?action=frame" ), "KarmaDBi ID Unknown" );
	}

	@Test
	void eachLoginType() throws Exception {
		ts.addUser( "bob", "pw", "Active", false );

		// An unrecognised LoginType value still produces the standard login page.
		ts.set( "LoginType", "other" );
		assertLoginPage( ts.get( "/karmadbi" ), "" );

		ts.set( "LoginType", "web" );
		Reply r = ts.get( "/karmadbi" );
		// The web login type answers with 401 and a BASIC challenge until an Authorization header
		// is sent; a wrong password names the user in parentheses.
		assertEquals( 401, r.status() );
		assertTrue( r.header( "WWW-Authenticate" ).startsWith( "BASIC" ) );
		String wrong = "Basic " + Base64.getEncoder().encodeToString( "bob:x".getBytes() );
		assertTrue( ts.send( HttpRequest.newBuilder( ts.uri( "/karmadbi" ) ).header( "Authorization", wrong ) )
				.body().contains( "ID/Password combination is not correct(bob)" ) );
		String right = "Basic " + Base64.getEncoder().encodeToString( "bob:pw".getBytes() );
		assertFrame( ts.send( HttpRequest.newBuilder( ts.uri( "/karmadbi" ) ).header( "Authorization", right ) ) );

		ts.set( "LoginType", "remoteuser" );
		// With remoteuser, the suser parameter alone picks the user and no password is sent.
		assertFrame( ts.get( "/karmadbi?suser=bob" ) );

		ts.set( "LoginType", "karmadbiuser" );
		// With karmadbiuser, the user parameter alone logs in, an unknown name gives login failed,
		// and the session from a good login then serves the frame without the parameter.
		assertTrue( ts.get( "/karmadbi?user=nobody" ).body().contains( "login failed" ) );
		assertFrame( ts.get( "/karmadbi?user=bob" ) );
		assertFrame( ts.get( "/karmadbi?action=frame" ) );
	}
}
