/*
 * Exercises guru reports end to end. Class fixtures create real tables on PostgreSQL and MariaDB.
 * Before each test, a fresh server data folder gets a PostgreSQL driver entry, an installed-guru
 * list, menu and item XML files for the gurus Sales, Vault and Ops, and an XML result document
 * served over HTTP as a third data source. Two users in group gurus are added, one allowed to use
 * gurus and the designer and one refused, and the allowed one is logged in. Tests then post RUN
 * GURU requests or fetch guru, designer, paged-data and chart pages, and check the HTML, the files
 * on disk and the headers.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnotra.karmadbi.TestSupport.Reply;
import com.obnotra.karmadbi.driver.KarmaDBiDriverTest;
import com.obnotra.karmadbi.driver.KarmaDBiXmlIo;
import com.obnotra.miniserver.server.ServerFixture;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Guru reports: a small guru in the test's data folder, with datasets on PostgreSQL, MariaDB and a
 * served result document, run through the web UI behind the key check.
 */
class GuruTest {

	/**
	 * Each setting comes from a system property, else an environment variable, else a local
	 * default.
	 */
	static final String PG = prop( "karma.pg.url", "jdbc:postgresql://127.0.0.1:5432/karmatest" );
	static final String MARIA = prop( "karma.maria.url", "jdbc:mariadb://127.0.0.1:3306/karmatest" );
	static final String DBUSER = prop( "karma.db.user", "karma" );
	static final String DBPASS = prop( "karma.db.password", "karma" );

	TestSupport ts;

	/**
	 * The environment name is the property name upper-cased with dots turned into underscores, so
	 * karma.pg.url becomes KARMA_PG_URL. A set system property wins over it, and def is returned
	 * when neither exists.
	 */
	static String prop( String name, String def ) {
		String v = System.getProperty( name, System.getenv( name.replace( '.', '_' ).toUpperCase() ) );
		return v == null ? def : v;
	}

	/**
	 * Runs the statements in order on one connection to url; the first failure throws and skips
	 * the rest.
	 */
	static void sql( String url, String... statements ) throws Exception {
		try ( Connection c = DriverManager.getConnection( url, DBUSER, DBPASS ); Statement s = c.createStatement() ) {
			for ( String st : statements ) {
				s.execute( st );
			}
		}
	}

	@BeforeAll
	static void tables() throws Exception {
		// Dropping first clears whatever a failed earlier run left behind, since create table and
		// create type both fail on an existing object.
		dropTables();
		// The enum type is used only by types.xml, whose query casts a literal to it.
		sql( PG, "create table gurutest_orders (id int, customer varchar(20), amount numeric(10,2), region varchar(10), placed date)",
				"create type univarchar as enum ('0x0041')" );
		try ( Connection c = DriverManager.getConnection( PG, DBUSER, DBPASS );
				PreparedStatement ps = c.prepareStatement( "insert into gurutest_orders values (?, ?, ?, ?, ?)" ) ) {
			// Core's amount is null so that tests can see how a null cell is handled. The rows
			// differ in region and date so that each filter selects a known subset.
			Object[][] rows = { { 1, "Acme", 10.5, "east", "2024-01-05" }, { 2, "Bolt", 20, "west", "2024-02-10" },
					{ 3, "Core", null, "east", "2024-03-15" }, { 4, "Dyno", 40, "north", "2024-04-20" } };
			for ( Object[] r : rows ) {
				ps.setInt( 1, (Integer) r[0] );
				ps.setString( 2, (String) r[1] );
				// A null amount is bound with an explicit NUMERIC type. Other amounts go through
				// BigDecimal built from their text, so 10.5 is stored exactly and shows as 10.50
				// in a numeric(10,2) column.
				ps.setObject( 3, r[2] == null ? null : new java.math.BigDecimal( r[2].toString() ), java.sql.Types.NUMERIC );
				ps.setString( 4, (String) r[3] );
				ps.setDate( 5, java.sql.Date.valueOf( (String) r[4] ) );
				ps.executeUpdate();
			}
		}
		// The procedure returns items at or above minq with the largest quantity first. This is
		// the reverse of the table dataset's order by item, which lets the stock test tell the two
		// datasets apart.
		sql( MARIA, "create table gurutest_stock (item varchar(20), qty int)",
				"create procedure gurutest_stockproc(in minq int) select item, qty from gurutest_stock where qty >= minq order by qty desc" );
		try ( Connection c = DriverManager.getConnection( MARIA, DBUSER, DBPASS );
				PreparedStatement ps = c.prepareStatement( "insert into gurutest_stock values (?, ?)" ) ) {
			for ( Object[] r : new Object[][] { { "bolt", 5 }, { "nut", 50 }, { "gear", 12 } } ) {
				ps.setString( 1, (String) r[0] );
				ps.setInt( 2, (Integer) r[1] );
				ps.executeUpdate();
			}
		}
	}

	@AfterAll
	static void dropTables() throws Exception {
		sql( PG, "drop table if exists gurutest_orders", "drop type if exists univarchar" );
		sql( MARIA, "drop table if exists gurutest_stock", "drop procedure if exists gurutest_stockproc" );
	}

	/** The guru Sales (and Vault, whose credentials come from the user's profile) in a fresh data folder. */
	@BeforeEach
	void guru() throws Exception {
		// Each test starts its own server and data folder, so the guru files below are written
		// again for every test and edits one test makes do not reach the next.
		ts = TestSupport.start();
		Path data = ts.dataDir;
		Path drivers = data.resolve( "info/driverInfo.xml" );
		// The PostgreSQL driver entry is inserted into the existing driverList by replacing that
		// element's closing tag.
		Files.writeString( drivers, Files.readString( drivers ).replace( "</driverList>",
				"<driverInfo name=\"PostgreSQL\" driver=\"org.postgresql.Driver\" metaDataDriver=\"com.obnotra.karmadbi.db.SimpleDBMetaData\""
						+ " dateIn=\"\" date=\"yyyy-MM-dd\" datetime=\"yyyy-MM-dd HH:mm:ss\" showhide=\"show\"/></driverList>" ) );
		// The result document goes under the served document root, so that the docs connection,
		// whose URL points at the fixture server's port, can fetch it as gurutest/stock.xml.
		Path docs = ServerFixture.docRoot().resolve( "gurutest" );
		Files.createDirectories( docs );
		KarmaDBiXmlIo.write( KarmaDBiDriverTest.createKarmaDBiDataResult(), new FileOutputStream( docs.resolve( "stock.xml" ).toFile() ) );

		// Ops's only menu is open to group admins, which neither test user belongs to. Vault takes
		// its credentials from a profile (credOpt Profile) instead of the connection's account.
		Files.writeString( data.resolve( "guru/InstalledGurus.xml" ), "<guruList>"
				+ "<guru sequence=\"1\" name=\"Sales\" guruDir=\"sales\" author=\"tester\" credOpt=\"Account\" status=\"released\"/>"
				+ "<guru sequence=\"2\" name=\"Vault\" guruDir=\"vault\" author=\"tester\" credOpt=\"Profile\" status=\"released\"/>"
				+ "<guru sequence=\"3\" name=\"Ops\" guruDir=\"ops\" author=\"tester\" credOpt=\"Account\" status=\"released\"/>"
				+ "</guruList>" );
		writeGuru( "ops", "<guru label=\"Ops\"><guruMenu><menu label=\"Ops\" id=\"1\" sequence=\"1\" groupList=\"admins\"/></guruMenu></guru>" );
		// Sales and Vault share this connection list. The locked connection's account cannot log
		// in, so Vault's query works only when a user profile supplies the account.
		String conns = "<connectionList>"
				+ conn( "pg", "PostgreSQL", PG, DBUSER, DBPASS ) + conn( "maria", "MySql", MARIA, DBUSER, DBPASS )
				+ conn( "docs", "KarmaDBiXml", "jdbc:karmadbi:xml://127.0.0.1:" + ServerFixture.start() + "/", "x", "x" )
				+ conn( "locked", "PostgreSQL", PG, "nobody", "wrong" ) + "</connectionList>";
		writeGuru( "sales", "<guru label=\"Sales Guru\"><guruMenu>"
				+ "<menu label=\"Reports\" id=\"1\" sequence=\"1\" groupList=\"gurus,admins\">"
				+ "<menuitem label=\"Orders\" guruFile=\"orders.xml\" id=\"2\" sequence=\"1\" groupList=\"gurus\"/>"
				+ "<menuitem label=\"Order\" guruFile=\"order.xml\" id=\"3\" sequence=\"2\" groupList=\"gurus\"/>"
				+ "<menuitem label=\"Stock\" guruFile=\"stock.xml\" id=\"4\" sequence=\"3\" groupList=\"gurus\"/>"
				+ "<menuitem label=\"Payroll\" guruFile=\"payroll.xml\" id=\"5\" sequence=\"4\" groupList=\"admins\"/>"
				+ "</menu></guruMenu>" + conns
				+ "<environments><environment label=\"Test\" default=\"yes\"><connectionMap connectionId=\"main\" connection=\"pg\"/>"
				+ "<connectionMap connectionId=\"stock\" connection=\"maria\"/><connectionMap connectionId=\"docs\" connection=\"docs\"/>"
				+ "</environment></environments><style>.salesguru { color: red }</style></guru>" );
		// Each filled parameter's whereAnd fragment joins the SQL at $whereAnd, while an unset one
		// adds nothing. For example, region east keeps Acme and Core and drops Bolt and Dyno. The
		// view shows four of the six query columns to these users: dscol picks the query column,
		// secret has no field, Region is for admins only, Order No links to order.xml with oid
		// taken from the row, and Amount is red above 15 and green otherwise. The queryAppend
		// limit 3 follows the order by.
		writeItem( "sales", "orders.xml", "<guruitem label=\"Orders\" defaultOutput=\"Html - Table\"><parameters>"
				+ "<parameter name=\"region\" label=\"Region\" type=\"select\" selSource=\"options\" row=\"1\" col=\"1\" whereAnd=\"and region = $region\">"
				+ "<option value=\"\" label=\"All\" default=\"true\"/><option value=\"east\" label=\"East\"/><option value=\"west\" label=\"West\"/></parameter>"
				+ "<parameter name=\"cust\" label=\"Customer\" type=\"text\" row=\"1\" col=\"2\" matches=\"BeginsWith\" whereAnd=\"and customer like $cust\"/>"
				+ "<parameter name=\"ids\" label=\"Ids\" type=\"text\" row=\"2\" col=\"1\" validation=\"commalist\" dbtype=\"Int\" whereAnd=\"and id in ($ids)\"/>"
				+ "<parameter name=\"since\" label=\"Since\" type=\"date\" row=\"2\" col=\"2\" dbtype=\"Date\" whereAnd=\"and placed &gt;= $since\"/>"
				+ "<parameter name=\"pick\" label=\"Pick\" type=\"select\" selSource=\"sql\" row=\"3\" col=\"1\">"
				+ "<query connectionId=\"main\"><sql>select customer, id from gurutest_orders order by id</sql></query></parameter>"
				+ "<parameter name=\"code\" label=\"\" type=\"hidden\" row=\"3\" col=\"2\" default=\"H1\"/>"
				+ "<parameter name=\"info\" label=\"Info\" type=\"display\" row=\"4\" col=\"1\" default=\"read only\"/>"
				+ "<parameter name=\"note\" label=\"Pick a region\" type=\"label\" row=\"4\" col=\"2\"/>"
				+ "</parameters><datasets><dataset label=\"Order list\" sequence=\"1\"><query connectionId=\"main\" type=\"sql\">"
				+ "<sql>select id, customer, amount, region, '%KARMADBI_USER%' as who, 's3cr3t' as secret from gurutest_orders where 1=1 $whereAnd</sql>"
				+ "<orderby>id</orderby><queryAppend>limit 3</queryAppend></query><view>"
				+ "<field sequence=\"1\" dscol=\"1\" heading=\"Order No\" gritem=\"order.xml\" grparams=\"oid=$1\" grtitle=\"Show order\"/>"
				+ "<field sequence=\"2\" dscol=\"2\" heading=\"Customer\" orderby=\"1:customer desc\"/>"
				+ "<field sequence=\"3\" dscol=\"3\" heading=\"Amount\" grcellcond=\"$3,&gt;,15,red,green\"/>"
				+ "<field sequence=\"4\" dscol=\"5\" heading=\"Who\"/>"
				+ "<field sequence=\"5\" dscol=\"4\" heading=\"Region\" grgroups=\"admins\"/>"
				+ "</view></dataset></datasets></guruitem>" );
		// Target of the Order No hot link; oid binds as an int into id = $oid.
		writeItem( "sales", "order.xml", "<guruitem label=\"Order\"><parameters>"
				+ "<parameter name=\"oid\" label=\"Order\" type=\"text\" row=\"1\" col=\"1\" dbtype=\"Int\" whereAnd=\"and id = $oid\"/></parameters>"
				+ "<datasets><dataset label=\"Order detail\" sequence=\"1\"><query connectionId=\"main\" type=\"sql\">"
				+ "<sql>select id, customer, placed from gurutest_orders where 1=1 $whereAnd</sql></query></dataset></datasets></guruitem>" );
		// Three datasets: a plain query and a stored procedure on MariaDB filtered by the same
		// minq, and the served document, whose SQL does not use minq.
		writeItem( "sales", "stock.xml", "<guruitem label=\"Stock\"><parameters>"
				+ "<parameter name=\"minq\" label=\"Minimum\" type=\"text\" row=\"1\" col=\"1\" dbtype=\"Int\"/></parameters><datasets>"
				+ "<dataset label=\"Stock table\" sequence=\"1\"><query connectionId=\"stock\" type=\"sql\">"
				+ "<sql>select item, qty from gurutest_stock where qty &gt;= $minq</sql><orderby>item</orderby></query></dataset>"
				+ "<dataset label=\"Stock procedure\" sequence=\"2\"><query connectionId=\"stock\" type=\"storedprocedure\"><sql>gurutest_stockproc $minq</sql></query></dataset>"
				+ "<dataset label=\"Stock document\" sequence=\"3\"><query connectionId=\"docs\" type=\"KarmaDBiXml\"><sql>gurutest/stock.xml</sql></query></dataset>"
				+ "</datasets></guruitem>" );
		// pg_sleep(1) in the one-row subquery keeps the query running for about a second before
		// rows come back.
		writeItem( "sales", "slow.xml", "<guruitem label=\"Slow\"><parameters/><datasets><dataset label=\"Slow list\" sequence=\"1\">"
				+ "<query connectionId=\"main\" type=\"sql\"><sql>select id, customer from gurutest_orders cross join (select pg_sleep(1)) s order by id</sql></query>"
				+ "</dataset></datasets></guruitem>" );
		// One dataset per chart type: vertical bars over the customers, a pie labelled by
		// customer, and a two-series line over the order date. Only the first two filter out the
		// null amount.
		writeItem( "sales", "chart.xml", "<guruitem label=\"Chart\"><parameters/><datasets><dataset label=\"Amounts\" sequence=\"1\">"
				+ "<query connectionId=\"main\" type=\"sql\"><sql>select id, customer, amount from gurutest_orders where amount is not null order by id</sql></query>"
				+ "<chart type=\"vbar\" title=\"Amounts\" xvalues=\"2\" values=\"3\" position=\"top\"/></dataset>"
				+ "<dataset label=\"Shares\" sequence=\"2\"><query connectionId=\"main\" type=\"sql\"><sql>select customer, amount from gurutest_orders where amount is not null</sql></query>"
				+ "<chart type=\"pie\" labels=\"1\" values=\"2\" precision=\"1\" position=\"bottom\"/></dataset>"
				+ "<dataset label=\"Trend\" sequence=\"3\"><query connectionId=\"main\" type=\"sql\"><sql>select placed, amount, id from gurutest_orders order by placed</sql></query>"
				+ "<chart type=\"line\" legend=\"Amount,Id\" xvalues=\"1\" values=\"2,3\" position=\"right\"/></dataset></datasets></guruitem>" );
		// Selects a value of the enum type next to a text value, for
		// columnTypeNamesFollowTheDatabaseColumn.
		writeItem( "sales", "types.xml", "<guruitem label=\"Types\"><parameters/><datasets><dataset label=\"Types\" sequence=\"1\">"
				+ "<query connectionId=\"main\" type=\"sql\"><sql>select '0x0041'::univarchar as u, 'hello'::text as t</sql></query><view>"
				+ "<field sequence=\"1\" dscol=\"1\" heading=\"U\"/><field sequence=\"2\" dscol=\"2\" heading=\"T\"/></view></dataset></datasets></guruitem>" );

		// Vault maps main to the locked connection, so its count succeeds only with the account
		// from the user's profile.
		writeGuru( "vault", "<guru label=\"Vault\"><guruMenu><menu label=\"Vault\" id=\"1\" sequence=\"1\" groupList=\"gurus\">"
				+ "<menuitem label=\"Count\" guruFile=\"count.xml\" id=\"2\" sequence=\"1\" groupList=\"gurus\"/></menu></guruMenu>" + conns
				+ "<environments><environment label=\"Test\" default=\"yes\"><connectionMap connectionId=\"main\" connection=\"locked\"/>"
				+ "</environment></environments></guru>" );
		writeItem( "vault", "count.xml", "<guruitem label=\"Count\"><parameters/><datasets><dataset label=\"Counted\" sequence=\"1\">"
				+ "<query connectionId=\"main\" type=\"sql\"><sql>select count(*) as orders_counted from gurutest_orders</sql></query></dataset></datasets></guruitem>" );

		// Both users are in group gurus, so the menu shows them the Reports items for gurus but
		// not Payroll. plain is refused both guru use and the designer.
		user( "guruser", "gurus", "Yes" );
		user( "plain", "gurus", "No" );
		ts.login( "guruser", "pw" );
	}

	static String conn( String title, String type, String url, String account, String password ) {
		// Values are concatenated into attributes without escaping, so they must not contain
		// quotes or angle brackets.
		return "<connectionInfo title=\"" + title + "\" account=\"" + account + "\" password=\"" + password + "\" type=\"" + type
				+ "\" url=\"" + url + "\"><attributes/></connectionInfo>";
	}

	void writeGuru( String dir, String menu ) throws Exception {
		Files.createDirectories( ts.dataDir.resolve( "guru/" + dir ) );
		Files.writeString( ts.dataDir.resolve( "guru/" + dir + "/guruMenu.xml" ), menu );
	}

	void writeItem( String dir, String file, String item ) throws Exception {
		Files.writeString( ts.dataDir.resolve( "guru/" + dir + "/" + file ), item );
	}

	/**
	 * allow is the same flag for guru use and designer use. The user list is saved after both are
	 * set.
	 */
	void user( String name, String groups, String allow ) {
		UserInfo ui = ts.addUser( name, "pw", "Active", false );
		ui.setGroups( groups );
		ui.setAllowGuru( allow );
		ui.setAllowGuruDesigner( allow );
		KarmaDBiFactory.saveUserList();
	}

	/**
	 * params are name, value pairs. db_action RUN GURU is added unless one was passed, and the
	 * request always targets the Sales guru in environment Test.
	 */
	Reply run( String... params ) throws Exception {
		List<String> nv = new ArrayList<>( Arrays.asList( params ) );
		if ( ! nv.contains( "db_action" ) ) {
			nv.addAll( Arrays.asList( "db_action", "RUN GURU" ) );
		}
		nv.addAll( Arrays.asList( "action", "run", "Connection", "Sales", "env", "Test" ) );
		return ts.post( "/karmadbi", nv.toArray( new String[0] ) );
	}

	/**
	 * Returns the part of s from the first from, included, up to the next to after it, or an empty
	 * string when from is absent. A missing to makes indexOf return -1, and substring then throws.
	 */
	static String between( String s, String from, String to ) {
		int b = s.indexOf( from );
		return b < 0 ? "" : s.substring( b, s.indexOf( to, b ) );
	}

	@Test
	void guruPageListsMenuAndShowsParameterForm() throws Exception {
		// Connection names the guru, and guruitem picks the item whose parameter form is rendered
		// below the menu.
		Reply r = ts.get( "/karmadbi?action=guru&Connection=Sales&Connection0=Sales&env=Test&guruitem=orders.xml" );
		String b = r.body();
		assertTrue( b.contains( "var guru = new guruTree('guru');" ) && b.contains( "function guruTree(" ), b );
		assertTrue( b.contains( "guru.add(1,0,'Reports','menu');" ) && b.contains( "guru.add(2,1,'Orders','orders.xml');" ), b );
		assertFalse( b.contains( "payroll.xml" ) );
		// Ops is absent because both test users are outside admins.
		assertTrue( b.contains( "<i>Guru: Sales</i>" ) && b.contains( "<i>Guru: Vault</i>" ) && ! b.contains( "Guru: Ops" ), b );
		assertTrue( b.contains( "<option selected value='Test'>Test" ), b );
		assertTrue( b.contains( "<span id=\"guruitemlabel\">Orders</span>" ), b );
		String form = between( b, "<div id=\"guruentry\"", "</form>" );
		assertTrue( form.contains( "name=\"cust\"" ) && form.contains( "new CalendarPopup(\"div_since\")" ), form );
		// The Pick options come from its SQL: the first column is the label and the second the
		// value, so Bolt has value 2.
		assertTrue( form.contains( "<option value=\"east\" >East</option>" ) && form.contains( "<option value=\"2\" >Bolt</option>" ), form );
		assertTrue( form.contains( "name=\"code\"  readonly  hidden" ) && form.contains( "db_info.code.value= unescape(\"H1\"" ), form );
		assertTrue( form.contains( "name=\"info\"  readonly" ) && form.contains( "Pick a region:" ), form );
		// The commalist validation of ids is registered with the parent form as a client-side
		// check.
		assertTrue( form.contains( "parent.dbform.addValidate(\"ids\",\"Ids\",\"commalist\")" ), form );

		ts.login( "plain", "pw" );
		b = ts.get( "/karmadbi?action=guru&Connection=Sales&Connection0=Sales" ).body();
		assertTrue( b.contains( "not authorized to use Guru" ) && ! b.contains( "guruTree" ), b );
	}

	@Test
	void runGuruBindsParametersOnPostgres() throws Exception {
		// the viewers pad the cells to the column width
		String b = run( "guruitem", "orders.xml", "region", "east" ).body().replaceAll( ">\\s+", ">" ).replaceAll( "\\s+<", "<" );
		assertTrue( b.contains( "Order No" ) && b.contains( "Acme" ) && b.contains( "Core" ) && ! b.contains( "Bolt" ), b );
		// the Who column shows the user from %KARMADBI_USER%; Region is for admins only and secret is not in the view
		assertTrue( b.contains( ">guruser<" ) && ! b.contains( ">Region<" ) && ! b.contains( ">east<" ) && ! b.contains( "s3cr3t" ), b );
		// Core's amount is null: its cell condition does not match, and the result set goes on to the row count
		assertTrue( b.contains( "background-color:green'>10.50" ) && b.contains( "2 row(s) retrieved" ), b );
		// Column 2 offers its order by through a link that reruns the item.
		assertTrue( b.contains( "runGuruWithOrderby('1:customer desc')" ), b );

		// cust matches BeginsWith, so Bo finds Bolt. Bolt's 20.00 is above 15 and therefore red,
		// padded to the column width.
		b = run( "guruitem", "orders.xml", "cust", "Bo" ).body();
		assertTrue( b.contains( "Bolt" ) && ! b.contains( "Acme" ) && b.contains( "background-color:red'>       20.00" ), b );
		// ids is a comma list of ints placed into id in (...): 1,4 gives Acme and Dyno.
		b = run( "guruitem", "orders.xml", "ids", "1,4" ).body();
		assertTrue( b.contains( "Acme" ) && b.contains( "Dyno" ) && ! b.contains( "Bolt" ) && ! b.contains( "Core" ), b );
		// since keeps orders placed on or after the date: Core and Dyno.
		b = run( "guruitem", "orders.xml", "since", "2024-03-01" ).body();
		assertTrue( b.contains( "Core" ) && b.contains( "Dyno" ) && ! b.contains( "Bolt" ), b );
		// the order by of the column link, then the item's queryAppend (limit 3)
		b = run( "guruitem", "orders.xml", "orderby", "1:customer desc" ).body();
		// By customer descending the rows run Dyno, Core, Bolt, Acme, and limit 3 cuts off Acme.
		assertTrue( b.indexOf( "Dyno" ) > 0 && b.indexOf( "Dyno" ) < b.indexOf( "Bolt" ) && ! b.contains( "Acme" ), b );
		// an order by that no column offers is not used
		b = run( "guruitem", "orders.xml", "orderby", "1:amount desc" ).body();
		// The default order by id keeps Acme (id 1) ahead of Bolt (id 2).
		assertTrue( b.indexOf( "Acme" ) > 0 && b.indexOf( "Acme" ) < b.indexOf( "Bolt" ), b );
	}

	/**
	 * The Guru Creator writes the order by on lines of its own: an order by of whitespace only adds none.
	 * A variable that no parameter of the item declares binds as a string.
	 */
	@Test
	void blankOrderbyAndUndeclaredVariable() throws Exception {
		// Two items in turn, one whose orderby holds only a newline and one that refers to $other,
		// which no parameter declares. Each must return Bolt alone.
		for ( String q : new String[] { "where id = 2</sql><orderby>\n</orderby>", "where id = 2 or customer = $other</sql>" } ) {
			writeItem( "sales", "created.xml", "<guruitem label=\"Created\"><parameters/><datasets><dataset label=\"Created\" sequence=\"1\">"
					+ "<query connectionId=\"main\" type=\"sql\"><sql>select customer from gurutest_orders " + q + "</query></dataset></datasets></guruitem>" );
			String b = run( "guruitem", "created.xml" ).body();
			assertTrue( b.contains( "Bolt" ) && b.contains( "1 row(s) retrieved" ), b );
		}
	}

	@Test
	void runGuruOnMariaDbProcedureAndXmlDocument() throws Exception {
		// minq 10 keeps nut (50) and gear (12) and drops bolt (5). The table dataset orders by
		// item, so gear comes first; the procedure orders by qty descending, so nut comes first.
		String b = run( "guruitem", "stock.xml", "minq", "10" ).body();
		String table = between( b, "Stock table", "Stock procedure" );
		assertTrue( table.indexOf( "gear" ) > 0 && table.indexOf( "gear" ) < table.indexOf( "nut" ) && ! table.contains( "bolt" ), b );
		String proc = between( b, "Stock procedure", "Stock document" );
		assertTrue( proc.indexOf( "nut" ) > 0 && proc.indexOf( "nut" ) < proc.indexOf( "gear" ) && ! proc.contains( "bolt" ), b );
		// The document dataset is everything after its label, with the two rows of the served
		// result.
		String doc = b.substring( b.indexOf( "Stock document" ) );
		assertTrue( doc.contains( "This is row 2 column 2" ) && doc.contains( "2 row(s) retrieved" ), b );
	}

	@Test
	void credentialProfileGivesTheAccount() throws Exception {
		// Profile mine holds the working account, and the grp file maps guru Vault, environment
		// Test and connectionId main to that profile in place of the locked account.
		Path users = ts.dataDir.resolve( "users" );
		Files.writeString( users.resolve( "guruser.upl" ),
				"<userprofileList><userprofileInfo title=\"mine\" account=\"" + DBUSER + "\" password=\"" + DBPASS + "\"/></userprofileList>" );
		Files.writeString( users.resolve( "guruser.grp" ),
				"<guruProfileList><guruProfileInfo guru=\"Vault\" environment=\"Test\" connection=\"main\" profile=\"mine\"/></guruProfileList>" );
		String b = ts.post( "/karmadbi", "action", "run", "db_action", "RUN GURU", "Connection", "Vault", "env", "Test", "guruitem", "count.xml" ).body();
		// All four orders are counted.
		assertTrue( b.contains( "orders_counted" ) && b.contains( " 4</td>" ), b );
	}

	@Test
	void hotLinkRunsTheLinkedItem() throws Exception {
		String b = run( "guruitem", "orders.xml", "ids", "3" ).body();
		// The link carries its parameters as oid~3, with the tilde URL-encoded as %7E.
		assertTrue( b.contains( ".value = \"oid%7E3\"" ) && b.contains( "createGuruForm(    'order.xml'" ) && b.contains( "'hotlink'" ), b );
		// the link's createGuruForm opens the item's page with the list decoded, which then runs it
		String page = ts.get( "/karmadbi?action=guru&Connection=Sales&Connection0=Sales&env=Test&guruitem=order.xml&autorun=hotlink&guruparams=oid%7E3" ).body();
		// The page decodes guruparams back to oid~3, fills oid with 3, and sets db_action RUN
		// GURUH for the request it then posts.
		assertTrue( page.contains( "db_info.db_action.value = 'RUN GURUH'" ) && page.contains( "name=\"guruparams\" value=\"oid~3\"" ), page );
		assertTrue( page.contains( "db_info.oid.value= unescape(\"3\"" ), page );
		// Only Core, id 3, comes back.
		b = run( "db_action", "RUN GURUH", "guruitem", "order.xml", "guruparams", "oid~3" ).body();
		assertTrue( b.contains( "Order detail" ) && b.contains( "Core" ) && b.contains( "2024-03-15" ) && ! b.contains( "Acme" ), b );
		// without guruparams the item runs on the request's own parameters
		b = run( "db_action", "RUN GURUH", "guruitem", "order.xml", "oid", "3" ).body();
		assertTrue( b.contains( "Order detail" ) && b.contains( "Core" ) && ! b.contains( "Acme" ), b );
	}

	@Test
	void pagedOutputServesPages() throws Exception {
		// a paged run removes the user's own older paged files only
		Path pd = ts.dataDir.resolve( "pagedData" );
		// Only the last file is expected to go; names that merely start with guruser stay.
		for ( String f : new String[] { "guruser2_1_0.dat", "guruser_x_1_0.dat", "guruser_1_0.dat" } ) {
			Files.writeString( pd.resolve( f ), "x" );
		}
		// output_paging 2 asks for pages of two rows.
		String b = run( "guruitem", "slow.xml", "output_paging", "2" ).body();
		assertTrue( Files.exists( pd.resolve( "guruser2_1_0.dat" ) ) && Files.exists( pd.resolve( "guruser_x_1_0.dat" ) ) );
		assertFalse( Files.exists( pd.resolve( "guruser_1_0.dat" ) ) );
		// The paged id is digits and underscores, and the call asks for page 1 in pages of 2 rows.
		Matcher m = Pattern.compile( "returnIndexedData\\('([0-9_]+)', 1, 2\\);" ).matcher( b );
		assertTrue( m.find(), b );
		assertTrue( b.contains( "<div  id='pagedTable_" + m.group( 1 ) + "'>" ), b );
		// the page is complete only once the data are written, so the first page has its rows
		String page = ts.get( "/karmadbi?action=pagedData&pdid=" + m.group( 1 ) + "&page=1&rows=2" ).body();
		assertTrue( b.contains( "Slow list" ) && page.contains( "Acme" ) && page.contains( "Bolt" ) && ! page.contains( "Core" ), page );
		assertTrue( page.contains( "</table>" ), page );
		// Page 2 holds rows 3 and 4.
		page = ts.get( "/karmadbi?action=pagedData&pdid=" + m.group( 1 ) + "&page=2&rows=2" ).body();
		assertTrue( page.contains( "Core" ) && page.contains( "Dyno" ) && ! page.contains( "Bolt" ), page );
		// Page 3 lies past the four rows: the headings and a closed, empty table.
		page = ts.get( "/karmadbi?action=pagedData&pdid=" + m.group( 1 ) + "&page=3&rows=2" ).body();
		assertTrue( page.contains( "customer" ) && ! page.contains( "Dyno" ) && page.contains( "</table>" ), page );
	}

	@Test
	void chartIsDrawnAndServed() throws Exception {
		String b = run( "guruitem", "chart.xml" ).body();
		// Each chart is saved in the data folder's chart directory and named in the page's img
		// tag.
		Matcher m = Pattern.compile( "<img src=/karmadbi\\?action=guruimage&file=([0-9_]+\\.jpg)>" ).matcher( b );
		// bar, pie and line
		for ( int i = 0; i < 3; i++ ) {
			assertTrue( m.find(), b );
			byte[] jpeg = Files.readAllBytes( ts.dataDir.resolve( "chart/" + m.group( 1 ) ) );
			// FF D8 is the JPEG start-of-image marker.
			assertEquals( (byte) 0xFF, jpeg[0] );
			assertEquals( (byte) 0xD8, jpeg[1] );
			Reply img = ts.get( "/karmadbi?action=guruimage&file=" + m.group( 1 ) );
			assertEquals( "image/jpeg", img.header( "Content-Type" ) );
			// The served image must have the same length as the file on disk.
			assertEquals( String.valueOf( jpeg.length ), img.header( "Content-Length" ) );
		}
	}

	@Test
	void guruDesigner() throws Exception {
		// The start page lists the installed gurus, with a submit link for each.
		String b = ts.get( "/karmadbi?action=gurud" ).body();
		assertTrue( b.contains( "function gurud_submit(" ) && b.contains( "gurud_submit('menu','Sales','')" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_menu&sel_guru=Sales" ).body();
		assertTrue( b.contains( "gurud_submit('item','Sales','orders.xml')" ) && b.contains( "gurus,admins" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_item&sel_guru=Sales&sel_item=orders.xml" ).body();
		assertTrue( b.contains( "and region = $region" ) && b.contains( "Order No" ), b );
		// gurud_env lists the connection maps as connectionId => connection.
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_env&sel_guru=Sales" ).body();
		assertTrue( b.contains( "stock => maria" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_conn&sel_guru=Sales" ).body();
		assertTrue( b.contains( "<td>" + MARIA + "</td>" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_listsql&sel_guru=Sales" ).body();
		assertTrue( b.contains( "select item, qty from gurutest_stock" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_help" ).body();
		assertTrue( b.contains( "The Guru Designer lists the installed gurus" ), b );

		// a designer without access to the guru sees neither its connections nor its SQL
		user( "other", "others", "Yes" );
		ts.login( "other", "pw" );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_conn&sel_guru=Sales" ).body();
		assertFalse( b.contains( MARIA ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_listsql&sel_guru=Sales" ).body();
		assertFalse( b.contains( "gurutest_stock" ), b );

		ts.login( "plain", "pw" );
		b = ts.get( "/karmadbi?action=gurud" ).body();
		assertTrue( b.contains( "not authorized to use Guru Designer" ) && ! b.contains( "gurud_submit" ), b );
	}

	/** Menu entries that share a sequence number all show, and an empty style leaves the rest of the guru read. */
	@Test
	void menuEntriesSharingASequenceAndAnEmptyStyle() throws Exception {
		Path menu = ts.dataDir.resolve( "guru/sales/guruMenu.xml" );
		// Order moves to sequence 1 beside Orders, and an empty style element goes in before
		// environments.
		Files.writeString( menu, Files.readString( menu ).replace( "id=\"3\" sequence=\"2\"", "id=\"3\" sequence=\"1\"" )
				.replace( "<environments>", "<style/><environments>" ) );
		String b = ts.get( "/karmadbi?action=guru&Connection=Sales&Connection0=Sales&env=Test&guruitem=orders.xml" ).body();
		assertTrue( b.contains( "guru.add(2,1,'Orders','orders.xml');" ) && b.contains( "guru.add(3,1,'Order','order.xml');" ), b );
		// The environment select still appears, so the guru was read past the empty style.
		assertTrue( b.contains( "<option selected value='Test'>Test" ), b );
		b = ts.get( "/karmadbi?action=gurud&gurud_action=gurud_menu&sel_guru=Sales" ).body();
		assertTrue( b.contains( "'orders.xml')" ) && b.contains( "'order.xml')" ), b );
	}

	/** The view's columns keep their own database type names (the second column is text, not the enum). */
	@Test
	void columnTypeNamesFollowTheDatabaseColumn() throws Exception {
		String b = run( "guruitem", "types.xml" ).body();
		assertTrue( b.contains( ">hello " ), b );
	}
}
