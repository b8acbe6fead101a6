/*
 * Drives the KarmaDBi SQL page through the in-process test server, posting the same name/value
 * pairs the page's form sends and checking the HTML and script text that comes back. Each test
 * first calls start, which registers a PostgreSQL driver entry, saves the user's connections and
 * logs in, so later ts.post and ts.get calls run as that user. run and listed build the form
 * fields, while headers and listed pull column names and history entries out of the answer with
 * regular expressions. PostgreSQL and MariaDB must be reachable with the karma/karma account, and
 * some tests also read the database or the audit file directly to confirm side effects.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.*;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.karmadbi.driver.KarmaDBiDriverTest;
import com.obnotra.karmadbi.driver.KarmaDBiXmlIo;
import com.obnotra.miniserver.server.ServerFixture;
import com.obnotra.miniserver.util.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The SQL page, RUN SQL on PostgreSQL and MariaDB, the SQL history, kill, audit and the XML driver. */
class SqlPageTest {

	/**
	 * The default is a local database named karmatest; -Dpg.url points the same tests at another
	 * server.
	 */
	static final String PG = System.getProperty( "pg.url", "jdbc:postgresql://127.0.0.1:5432/karmatest" );
	/**
	 * The default is a local database named karmatest; -Dmariadb.url overrides it.
	 */
	static final String MARIA = System.getProperty( "mariadb.url", "jdbc:mariadb://127.0.0.1:3306/karmatest" );

	/** A fresh data folder with a PostgreSQL driver entry and the user's connections pg and maria (MySql entry); the user is logged in. */
	static TestSupport start( String user, ConnectionInfo... more ) throws Exception {
		TestSupport ts = TestSupport.start();
		ts.addUser( user, "pw", "Active", false );
		DriverInfo di = new DriverInfo();
		di.setName( "PostgreSQL" );
		di.setDriver( "org.postgresql.Driver" );
		di.setMetaDataDriver( "com.obnotra.karmadbi.db.SimpleDBMetaData" );
		di.setDate( "yyyy-MM-dd" );
		di.setDateTime( "yyyy-MM-dd HH:mm:ss" );
		KarmaDBiFactory.getDriverList().addDriverInfo( di );
		ConnectionList cl = new ConnectionList();
		cl.add( connection( "pg", "PostgreSQL", PG ) );
		cl.add( connection( "maria", "MySql", MARIA ) );
		for ( ConnectionInfo ci : more ) {
			cl.add( ci );
		}
		// The list is saved before the login below, so the new session already sees pg, maria and
		// any extra connections.
		KarmaDBiFactory.saveUserConnectionList( user, cl );
		ts.login( user, "pw" );
		return ts;
	}

	/**
	 * Every connection uses the shared test account karma/karma; callers change the password or
	 * attributes afterwards, for example for the refused-login and delimiter cases.
	 */
	static ConnectionInfo connection( String title, String type, String url ) {
		ConnectionInfo ci = new ConnectionInfo();
		ci.setTitle( title );
		ci.setType( type );
		ci.setUrl( url );
		ci.setAccount( "karma" );
		ci.setPassword( "karma" );
		return ci;
	}

	/** RUN SQL as the SQL page posts it, with more name, value pairs. */
	static String run( TestSupport ts, String conn, String sql, String... more ) throws Exception {
		// The fixed fields come first and the caller's extra pairs are appended after them, so a
		// test can add db_limit, removeHeader, query_delimiter and so on.
		List<String> nv = new ArrayList<>( Arrays.asList( "action", "run", "db_action", "RUN SQL", "Connection", conn, "db_data", sql ) );
		nv.addAll( Arrays.asList( more ) );
		return ts.post( "/karmadbi", nv.toArray( new String[0] ) ).body();
	}

	/** The column headers of the result tables, in order. */
	static List<String> headers( String body ) {
		List<String> l = new ArrayList<>();
		// Each result column is written as a call such as addFieldToTextArea('id'), and the group
		// captures the quoted name. A body holding addFieldToTextArea('id') and
		// addFieldToTextArea('name') yields [id, name]. The function's own definition,
		// addFieldToTextArea(name), has no quotes and is not matched.
		Matcher m = Pattern.compile( "addFieldToTextArea\\('([^']*)'\\)" ).matcher( body );
		while ( m.find() ) {
			l.add( m.group( 1 ) );
		}
		return l;
	}

	@Test
	void sqlPageForConnectionUsersAndBadidForOthers() throws Exception {
		TestSupport ts = start( "sqlpage" );
		run( ts, "pg", "select 'h' as h" );
		// A GET link carries the SQL URL-encoded; '=' and '&' in it stay part of the value.
		assertEquals( List.of( "eq", "amp" ), headers( ts.get( "/karmadbi?action=run&db_action=RUN+SQL&Connection=pg"
				+ "&db_data=select+1%3D1+as+eq%2C+%27a%26b%27+as+amp" ).body() ) );
		// Connection1=maria fills the second tab's connection; the page is the SQL form for maria.
		String page = ts.get( "/karmadbi?action=sql&Connection=maria&Connection1=maria" ).body();
		assertTrue( page.contains( "<form name=\"db_info\" method=\"post\" action=\"/karmadbi\" target=\"results\">" ), page );
		// Each entry must appear right after name="; entries that include \" value=\" also fix the
		// field's value.
		for ( String f : new String[] { "action\" value=\"run", "db_action", "Connection\" value=\"maria", "db_data", "db_data_sel",
				"default_output", "db_limit", "output_paging", "elapsedtime", "query_delimiter", "removeHeader", "kill_pid",
				"Connection0", "Connection1\" value=\"maria", "Connection2", "Connection3", "Connection4", "Connection5" } ) {
			assertTrue( page.contains( "name=\"" + f ), f );
		}
		// The slice runs from the start of dbAction to the point where it sets db_action, so the
		// checks below only see code that runs before any action is chosen.
		String send = page.substring( page.indexOf( "function dbAction" ), page.indexOf( "f.db_action.value = a" ) );
		assertTrue( send.contains( "db_data_sel.value = t.value.substring" ) && ! send.contains( "RUN SQL" ), "FIND sends the selection too" );
		// The Html - Table output is preselected; there is no space before "selected" in the
		// page's markup.
		assertTrue( page.contains( "<option value='Html - Table'selected >" ) );
		assertTrue( page.contains( "\"select+%27h%27+as+h\"" ), "the saved SQL" );
		assertTrue( page.contains( "tab_submit(event,this,'pg','2')" ), "the other connection in the next tab's menu" );
		assertTrue( page.contains( "SHOW TABLES" ), "the MySql driver's notes" );

		// The change is made on the cached UserInfo and shows on the next request without logging
		// in again.
		KarmaDBiFactory.getUserInfo( "sqlpage" ).setAllowConnection( "No" );
		page = ts.get( "/karmadbi?action=sql" ).body();
		assertTrue( page.contains( "not authorized to use KarmaDBi DB Connections" ), page );
		assertFalse( page.contains( "db_info" ) );
	}

	@Test
	void runSqlOnPostgresAndMariaDb() throws Exception {
		// Both databases run the same script, each with its own table name.
		TestSupport ts = start( "sqlrun" );
		for ( String conn : new String[] { "pg", "maria" } ) {
			String t = "sqlpagetest_" + conn;
			try {
				// Create reports 0 rows, the insert 3 and the update 2 (ids 2 and 3). With
				// db_limit 2 the select returns only ids 1 and 2, so "a" and the updated "z"
				// appear together with the Limited note. The last statement fails on the unknown
				// column nosuch.
				String body = run( ts, conn, "create table " + t + " (id int, name varchar(10));\n"
						+ "insert into " + t + " values (1,'a'),(2,'b'),(3,'c');\n"
						+ "update " + t + " set name = 'z' where id > 1;\n"
						+ "select id, name from " + t + " order by id;\n"
						+ "select nosuch from " + t, "db_limit", "2", "elapsedtime", "Yes" );
				assertTrue( body.contains( "0 row(s) affected" ), conn + body );
				assertTrue( body.contains( "3 row(s) affected" ), conn );
				assertTrue( body.contains( "2 row(s) affected" ), conn );
				assertEquals( List.of( "id", "name" ), headers( body ), conn );
				assertTrue( body.contains( ">a " ) && body.contains( ">z " ), conn );
				assertTrue( body.contains( "2 row(s) retrieved<font style='color:red;'>&nbsp; (Limited: 2)</font>" ), conn );
				assertTrue( body.contains( "Elapsed Runtime: 00:" ), conn );
				assertTrue( body.contains( "An Error occurred during the processing of your request" ) && body.contains( "nosuch" ), conn );
				// When the run ends, the results page writes -1 into kill_pid.
				assertTrue( body.contains( "kill_pid.value='-1'" ), conn );
			} finally {
				// The drop is in finally so a failed assertion does not leave the table behind,
				// where the next run's create would fail.
				run( ts, conn, "drop table " + t );
			}
		}
	}

	/** The selected text runs instead of the whole text; no header without the page frame; no connection; a refused login. */
	@Test
	void runSqlBranches() throws Exception {
		// The same database as "pg", but with a password the server refuses.
		ConnectionInfo bad = connection( "badpw", "PostgreSQL", PG );
		bad.setPassword( "wrong" );
		TestSupport ts = start( "sqlbranch", bad );
		// db_data_sel carries the selected text, so only "select 2 as part" runs. removeHeader=Yes
		// leaves out both the kill_pid script and the addFieldToTextArea function.
		String body = run( ts, "pg", "select 1 as whole", "db_data_sel", "select 2 as part", "removeHeader", "Yes" );
		assertEquals( List.of( "part" ), headers( body ) );
		assertFalse( body.contains( "kill_pid" ) || body.contains( "addFieldToTextArea(name)" ) );
		// An empty Connection name selects no connection.
		assertTrue( run( ts, "", "select 1" ).contains( "The connection is null." ) );
		body = run( ts, "badpw", "select 1 as x" );
		assertTrue( body.contains( "Check connectivity to DB (" + PG + ") or Authorization for Account (karma)" ), body );
		assertTrue( headers( body ).isEmpty() );
	}

	/** The delimiter of the form or of the connection splits the statements; the form's holds for its own run only. */
	@Test
	void queryDelimiter() throws Exception {
		// mariabar carries its own query_delimiter attribute "|", while maria has none.
		ConnectionInfo bar = connection( "mariabar", "MySql", MARIA );
		bar.setAttribute( "query_delimiter", "|" );
		TestSupport ts = start( "sqldelim", bar );
		assertEquals( List.of( "a", "b" ), headers( run( ts, "maria", "select 1 as a / select 2 as b", "query_delimiter", "/" ) ) );
		// With an empty form value on maria, ";" still splits the two selects.
		assertEquals( List.of( "c", "d" ), headers( run( ts, "maria", "select 3 as c; select 4 as d", "query_delimiter", "" ) ) );
		// With no form value, mariabar's "|" splits.
		assertEquals( List.of( "e", "f" ), headers( run( ts, "mariabar", "select 5 as e | select 6 as f" ) ) );
		// The form's ";" replaces mariabar's "|" for this run, and the next line shows "|" in
		// force again.
		assertEquals( List.of( "g", "h" ), headers( run( ts, "mariabar", "select 7 as g ; select 8 as h", "query_delimiter", ";" ) ) );
		assertEquals( List.of( "i", "j" ), headers( run( ts, "mariabar", "select 9 as i | select 10 as j" ) ) );
		// a label on the last line keeps its last letter, and a comment that is never closed ends the script
		assertTimeoutPreemptively( java.time.Duration.ofSeconds( 20 ), () -> {
			// The label line is last, with no trailing newline, and its full text "Totals" must
			// still be shown.
			assertTrue( run( ts, "maria", "select 11 as k;\n--KARMADBI LABEL Totals" ).contains( "<b><u>Totals</u></b>" ) );
			assertEquals( List.of( "m" ), headers( run( ts, "maria", "select 12 as m /* no end" ) ) );
		} );
	}

	/** The SQL of a history list (list_sql.xtm's ComList), in order. */
	static List<String> listed( TestSupport ts, String dbAction, String... more ) throws Exception {
		// History actions go to the same /karmadbi run action as RUN SQL, always against the "pg"
		// connection.
		List<String> nv = new ArrayList<>( Arrays.asList( "action", "run", "db_action", dbAction, "Connection", "pg" ) );
		nv.addAll( Arrays.asList( more ) );
		String body = ts.post( "/karmadbi", nv.toArray( new String[0] ) ).body();
		// The list is the text between "new Array(" (10 characters, hence +10) and the first ");"
		// after it.
		String list = body.substring( body.indexOf( "new Array(" ) + 10, body.indexOf( ");", body.indexOf( "new Array(" ) ) ).trim();
		List<String> l = new ArrayList<>();
		// Entries are separated by a comma and a newline; each one is a quoted, URL-encoded
		// string, so "select+1+as+h1" becomes "select 1 as h1". An empty array gives an empty
		// list.
		for ( String s : list.isEmpty() ? new String[0] : list.split( ",\n" ) ) {
			l.add( URLDecoder.decode( s.trim().replace( "\"", "" ), StandardCharsets.UTF_8 ) );
		}
		return l;
	}

	/**
	 * sqls(11, 10) gives [select 11 as h11, select 10 as h10], the same text that sqlHistory's
	 * runs post.
	 */
	static List<String> sqls( int... n ) {
		List<String> l = new ArrayList<>();
		for ( int i : n ) {
			l.add( "select " + i + " as h" + i );
		}
		return l;
	}

	@Test
	void sqlHistory() throws Exception {
		TestSupport ts = start( "sqlhist" );
		for ( int i = 1; i <= 11; i++ ) {
			run( ts, "pg", "select " + i + " as h" + i );
		}
		// LISTSQL lists all eleven entries, newest first.
		assertEquals( sqls( 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 ), listed( ts, "LISTSQL" ) );
		// LISTSQL10 keeps the newest ten, so h1 is dropped.
		assertEquals( sqls( 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 ), listed( ts, "LISTSQL10" ) );

		// naming an entry; the page lists it under its name
		String sql1 = "select 1 as h1";
		// db_sql_add_del 1 gives the entry the name "first"; the answer is the whole history,
		// still 11 entries.
		assertEquals( 11, listed( ts, "UPDATE SQL", "db_data", sql1, "db_sql_name", "first", "db_sql_add_del", "1" ).size() );
		// LISTSQLNSQ lists only named entries.
		assertEquals( sqls( 1 ), listed( ts, "LISTSQLNSQ" ) );
		assertTrue( ts.get( "/karmadbi?action=sql&Connection=pg" ).body().contains( "<option value=\"select 1 as h1\">first</option>" ) );

		// LOCK and UNLOCK keep the entry's name
		listed( ts, "LOCK", "db_data", "select 2 as h2" );
		listed( ts, "LOCK", "db_data", sql1 );
		// LISTSQLLHO lists locked entries in history order, so h2 comes before h1.
		assertEquals( sqls( 2, 1 ), listed( ts, "LISTSQLLHO" ) );
		listed( ts, "UNLOCK", "db_data", sql1 );
		assertEquals( sqls( 2 ), listed( ts, "LISTSQLLHO" ) );
		assertEquals( sqls( 1 ), listed( ts, "LISTSQLNSQ" ) );

		// The answer to DELETE is the remaining history, without h3.
		assertFalse( listed( ts, "DELETE", "db_data", "select 3 as h3" ).contains( "select 3 as h3" ) );

		// running saved SQL again puts it first, also in the saved file
		run( ts, "pg", "select 4 as h4" );
		KarmaDBiFactory.resetUser( "sqlhist" );
		// h4 moves from between h5 and h2 to the front instead of being added twice, and h3 stays
		// deleted.
		assertEquals( sqls( 4, 11, 10, 9, 8, 7, 6, 5, 2, 1 ), listed( ts, "LISTSQL" ) );

		// above MaxSavedSqlEntries the oldest entries go, but not locked or named ones, nor the newest
		ts.set( "MaxSavedSqlEntries", "3" );
		run( ts, "pg", "select 12 as h12" );
		// Only three remain: h12 as the newest, h2 as locked and h1 as named; h4 and h11 through
		// h5 are dropped.
		assertEquals( sqls( 12, 2, 1 ), listed( ts, "LISTSQL" ) );

		// the name is removed with its entry
		assertEquals( sqls( 12, 2 ), listed( ts, "UPDATE SQL", "db_data", "", "db_sql_name", "first", "db_sql_add_del", "0" ) );
	}

	/** The kill_pid that the results page reports stops the run: the statement is cancelled and the output ends. */
	@Test
	void killRunningQuery() throws Exception {
		TestSupport ts = start( "sqlkill" );
		// A second login gives a fresh session, and only the name=value part of Set-Cookie is kept
		// for the request below.
		String cookie = ts.login( "sqlkill", "pw" ).header( "Set-Cookie" ).split( ";" )[0];
		// The test's own client with a streamed body lets it read lines while pg_sleep(30) still
		// holds the request open.
		HttpRequest req = HttpRequest.newBuilder( ts.uri( "/karmadbi" ) ).header( "Cookie", cookie )
				.header( "Content-Type", "application/x-www-form-urlencoded" )
				.POST( HttpRequest.BodyPublishers.ofString( "action=run&db_action=RUN+SQL&Connection=pg&db_data=select+pg_sleep(30)+as+sqlkill" ) ).build();
		long t0 = System.currentTimeMillis();
		try ( BufferedReader in = new BufferedReader( new InputStreamReader(
				HttpClient.newHttpClient().send( req, HttpResponse.BodyHandlers.ofInputStream() ).body(), StandardCharsets.UTF_8 ) ) ) {
			String pid = null;
			// Reading stops at the first line that carries kill_pid, leaving the rest of the
			// answer unread.
			for ( String line; pid == null && ( line = in.readLine() ) != null; ) {
				Matcher m = Pattern.compile( "kill_pid.value='(.+)'" ).matcher( line );
				if ( m.find() ) {
					pid = m.group( 1 );
				}
			}
			assertNotNull( pid );
			Thread.sleep( 500 );
			// The kill is posted through the test's own session with the pid taken from the
			// streamed page.
			assertTrue( ts.post( "/karmadbi", "action", "kill", "kill_pid", pid ).body().contains( "Stop requested" ) );
			try {
				// The rest of the answer is drained; an IOException while reading is accepted.
				while ( in.readLine() != null ) {
				}
			} catch ( IOException e ) {
				// the interrupted thread's connection is closed
			}
		}
		// Fifteen seconds is well short of the 30-second sleep, so the run ended early.
		assertTrue( System.currentTimeMillis() - t0 < 15000 );
		// No active PostgreSQL backend may still run the statement, so the cancel reached the
		// database and not just the HTTP answer.
		try ( Connection c = DriverManager.getConnection( PG, "karma", "karma" ); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery( "select count(*) from pg_stat_activity where state = 'active' and query like '%pg_sleep(30) as sqlkill'" ) ) {
			rs.next();
			assertEquals( 0, rs.getInt( 1 ) );
		}
	}

	@Test
	void auditLine() throws Exception {
		TestSupport ts = start( "sqlaudit" );
		// The audit directory is a static global; it is only set when none is configured yet.
		if ( Logger.getGlobalAuditDirectory() == null ) {
			Logger.setGlobalAuditDirectory( ts.dataDir.toString() );
		}
		// nanoTime makes the statement unique, so the match below cannot come from an earlier line
		// in the same monthly file.
		String sql = "select 'audit " + System.nanoTime() + "' as a";
		// The flag is global, so it is cleared in finally whether or not the run fails.
		Logger.setGlobalAuditFlag( true );
		try {
			run( ts, "pg", sql );
		} finally {
			Logger.setGlobalAuditFlag( false );
		}
		// The file is named audit. followed by the year and month.
		String audit = Files.readString( Path.of( Logger.getGlobalAuditFileName( "audit." + new SimpleDateFormat( "yyyyMM" ).format( new Date() ) ) ) );
		// The fields are separated by "|": user, account, connection URL and SQL, then a newline.
		assertTrue( audit.contains( "|sqlaudit|karma|" + PG + "|" + sql + "\n" ), audit );
	}

	/** A KarmaDBiXml connection to this server runs the path of a result document as its query. */
	@Test
	void xmlDriverConnection() throws Exception {
		// The fixture server serves files from its document root on the returned port.
		int port = ServerFixture.start();
		Path docs = Files.createDirectories( ServerFixture.docRoot().resolve( "sqlpagetest" ) );
		try ( FileOutputStream os = new FileOutputStream( docs.resolve( "rows.xml" ).toFile() ) ) {
			// The sample result that the driver test builds is written as the XML document the
			// driver will fetch.
			KarmaDBiXmlIo.write( KarmaDBiDriverTest.createKarmaDBiDataResult(), os );
		}
		// The URL points the KarmaDBiXml driver at the fixture server, and the query text is a
		// path under it.
		ConnectionInfo xml = connection( "xml", "KarmaDBiXml", "jdbc:karmadbi:xml://127.0.0.1:" + port + "/" );
		TestSupport ts = start( "sqlxml", xml );
		String body = run( ts, "xml", "sqlpagetest/rows.xml" );
		// The sample result has four columns and two rows.
		assertEquals( List.of( "Column #1", "Column #2", "Column #3", "Column #4" ), headers( body ) );
		assertTrue( body.contains( "This is row 2 column 1" ), body );
		assertTrue( body.contains( "2 row(s) retrieved" ) );
	}
}
