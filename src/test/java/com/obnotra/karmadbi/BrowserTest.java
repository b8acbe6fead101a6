/*
 * Drives the schema browser through the web front end against a live PostgreSQL and a live MariaDB
 * database, as a user whose connection list holds one connection to each. Setup creates the same
 * small table with a named index on both servers through plain JDBC, starts the test server,
 * registers a PostgreSQL driver entry, adds the two connections and then logs in. Each test
 * fetches browse pages by br_action number and checks fragments of the returned HTML, following
 * links the way a click would.
 */
package com.obnotra.karmadbi;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.DriverInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The schema browser (action=browse) on PostgreSQL and MariaDB, behind the key check. */
class BrowserTest {
	/**
	 * Server URLs and credentials come from system properties, with a local test database as the
	 * fallback. The same account serves both the setup JDBC calls and the browser's connections.
	 */
	static final String PG = System.getProperty( "pg.url", "jdbc:postgresql://127.0.0.1:5432/karmatest" );
	static final String MARIA = System.getProperty( "mariadb.url", "jdbc:mariadb://127.0.0.1:3306/karmatest" );
	static final String DBUSER = System.getProperty( "db.user", "karma" );
	static final String DBPW = System.getProperty( "db.password", "karma" );
	static TestSupport ts;

	@BeforeAll
	static void setUp() throws Exception {
		// Dropping first lets a run start clean when an earlier one left the table behind. The
		// index gives the definition page a CREATE INDEX line to show.
		sql( "drop table if exists browsertest_t", "create table browsertest_t (id int primary key, name varchar(20) not null)",
				"create index browsertest_name on browsertest_t(name)" );
		ts = TestSupport.start();
		ts.addUser( "brw", "pw", "Active", false );
		// Connections of type PostgreSQL find their metadata class through this driver entry,
		// while the MariaDB connection below uses the MySql type.
		DriverInfo di = new DriverInfo();
		di.setName( "PostgreSQL" ); di.setDriver( "org.postgresql.Driver" ); di.setMetaDataDriver( "com.obnotra.karmadbi.db.SimpleDBMetaData" );
		KarmaDBiFactory.getDriverList().addDriverInfo( di );
		connection( "pg", "PostgreSQL", PG );
		connection( "maria", "MySql", MARIA );
		// The tests log in nowhere else, so every browse and follow call runs in this session.
		ts.login( "brw", "pw" );
	}

	@AfterAll
	static void tearDown() throws Exception {
		sql( "drop table if exists browsertest_t" );
	}

	/**
	 * Runs every statement on PostgreSQL and then on MariaDB, each server on a connection of its
	 * own. A failing statement throws and skips the rest, including those for the other server.
	 */
	static void sql( String... stmts ) throws Exception {
		for ( String url : new String[] { PG, MARIA } ) {
			try ( Connection c = DriverManager.getConnection( url, DBUSER, DBPW ); Statement s = c.createStatement() ) {
				for ( String st : stmts ) s.execute( st );
			}
		}
	}

	/**
	 * Adds a connection to the list of user brw. The title is the value that pages pass as the
	 * Connection parameter.
	 */
	static void connection( String title, String type, String url ) {
		ConnectionInfo ci = new ConnectionInfo();
		ci.setTitle( title ); ci.setType( type ); ci.setUrl( url ); ci.setAccount( DBUSER ); ci.setPassword( DBPW );
		KarmaDBiFactory.getUserConnectionList( "brw" ).add( ci );
	}

	static String browse( String query ) throws Exception {
		return ts.get( "/karmadbi?action=browse&" + query ).body();
	}

	/** Follows the link of the page whose text is text, as a click does. */
	static String follow( String page, String text ) throws Exception {
		// Takes the href of the first anchor whose whole text equals text. The text is quoted so
		// that dots in names such as karmatest.public match literally, and the URL is requested as
		// it stands.
		Matcher m = Pattern.compile( "href='([^']*)'[^>]*>" + Pattern.quote( text ) + "</a>" ).matcher( page );
		assertTrue( m.find(), "no link " + text + " in " + page );
		return ts.get( m.group( 1 ) ).body();
	}

	@Test
	void tableColumnsListed() throws Exception {
		// br_action 9 with a tag of the form .schema.table lists that table's columns. Here the
		// name column must show its type and NOT NULL as three consecutive cells.
		String b = browse( "Connection=pg&br_action=9&tag=.public.browsertest_t" );
		assertTrue( b.contains( "<td class=browser width=200>name</td>\n<td class=browser width=200>varchar(20)</td>\n"
				+ "<td class=browser width=100>NOT NULL</td>" ), b );
	}

	/** Menu, schema (PostgreSQL) or database (MariaDB), table: each click carries its tag to the next page. */
	@Test
	void schemasLeadToTablesWithTheirIndexes() throws Exception {
		// br_action 12 is the menu, which carries the connection title in a hidden field for the
		// links it builds.
		String menu = browse( "Connection=pg&br_action=12" );
		assertTrue( menu.contains( "<input type=hidden name=Connection value=\"pg\">" ) && menu.contains( "name=mn_schema" ), menu );
		// On PostgreSQL a schema level sits between database and table, so the table link reads
		// database.schema.table. On MariaDB below there is no schema level, and the link reads
		// database.table.
		String tables = follow( follow( menu, "Schema" ), "karmatest.public" );
		String def = follow( tables, "karmatest.public.browsertest_t" );
		assertTrue( def.contains( "Schema for <i>karmatest.public.browsertest_t</i>" ) && def.contains( "name                           varchar(20)" )
				&& def.contains( "CREATE INDEX browsertest_name ON browsertest_t(  name Ascending);" ), def );

		tables = follow( follow( browse( "Connection=maria&br_action=12" ), "Database" ), "karmatest" );
		def = follow( tables, "karmatest.browsertest_t" );
		assertTrue( def.contains( "PRIMARY KEY (id)" ) && def.contains( "CREATE INDEX browsertest_name ON browsertest_t(  name Ascending);" ), def );
	}

	@Test
	void missingConnectionGivesTheBrowsersMessage() throws Exception {
		// With no Connection parameter at all, the message names null.
		assertTrue( browse( "br_action=13" ).contains( "<h3>Can not find DB Meta Data for Connection: null</h3>" ) );
		assertTrue( browse( "Connection=nope&br_action=12" ).contains( "<h3>Can not find DB Meta Data for Connection: nope</h3>" ) );
		// a connection whose login fails: the table list and the menu's table types end their page
		ConnectionInfo ci = new ConnectionInfo();
		// Only the password is wrong, so the URL and account are valid but the login fails.
		ci.setTitle( "bad" ); ci.setType( "PostgreSQL" ); ci.setUrl( PG ); ci.setAccount( DBUSER ); ci.setPassword( "wrong" );
		KarmaDBiFactory.getUserConnectionList( "brw" ).add( ci );
		String b = browse( "Connection=bad&br_action=5" );
		assertTrue( b.contains( "</body></html>" ), b );
		b = browse( "Connection=bad&br_action=12&br_subaction=5" );
		assertTrue( b.contains( "</ul>" ), b );
	}
}
