/*
 * Exercises the REST routes through the test server. The Behind servlet, mounted at /rest, runs
 * the dispatch that KarmaRest performs after its key check, so routes can be reached without a
 * key; /realrest mounts the real KarmaRest to show the key refusal. setUp gives each test a fresh
 * data folder with a PostgreSQL driver entry, an admin user root, a plain user bob and an
 * initialised REST service. Tests log in at /rest/auth/login, send the returned userToken with
 * each call and parse the JSON answers with Gson. Several tests need PostgreSQL and MariaDB and
 * create and drop their own tables.
 */
package com.obnotra.karmadbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnotra.karmadbi.DBAction;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiRegistration;
import com.obnotra.karmadbi.TestSupport;
import com.obnotra.karmadbi.TestSupport.Reply;
import com.obnotra.karmadbi.login.RestLogin;
import com.obnotra.karmadbi.rest.routes.InvalidUserPermissionException;
import com.obnotra.karmadbi.rest.routes.ServiceRoute;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniHttpServer;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.server.ServerFixture;
import com.obnotra.miniserver.util.Logger;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KarmaRestTest {

	/**
	 * Each setting can be overridden with a system property so the tests can run against other
	 * servers or accounts.
	 */
	static final String PG = System.getProperty( "pg.url", "jdbc:postgresql://127.0.0.1:5432/karmatest" );
	static final String MARIA = System.getProperty( "mariadb.url", "jdbc:mariadb://127.0.0.1:3306/karmatest" );
	static final String DBUSER = System.getProperty( "db.user", "karma" );
	static final String DBPW = System.getProperty( "db.password", "karma" );

	/**
	 * What KarmaRest._doGet runs after its key check: the route from ServiceRoutes.getInstance, the
	 * RestLogin user, the registration, ServiceRoutes.run and the answers _doGet gives.
	 */
	public static class Behind extends MiniServlet {
		@Override
		public void doGet( MiniHttpRequest request, MiniHttpResponse response ) {
			// A new KarmaRest per request keeps the request, user and KarmaDBi fields below apart
			// between requests.
			KarmaRest kr = new KarmaRest();
			try {
				behindKey( kr, request, response );
			} catch ( Exception e ) { // as KarmaRest.doGet
				// Any exception becomes a "Server Error" status that carries the message and the
				// exception class.
				kr.jsonReturn( new RestStatus( "Server Error", e.getMessage() + " (" + e.getClass() + ")", false ) );
			}
		}

		/**
		 * The order matters: request and response are set, the KarmaDBi is initialised with
		 * my_init, and the DBAction is built on it before the route looks any of them up. An
		 * unknown path makes getInstance throw ClassNotFoundException, which is answered as an
		 * invalid route.
		 */
		void behindKey( KarmaRest kr, MiniHttpRequest request, MiniHttpResponse response ) throws Exception {
			kr.setRequest( request );
			kr.setResponse( response );
			kr.karmaDBi = new KarmaDBi();
			kr.karmaDBi.my_init( request, response );
			kr.dbAction = new DBAction( kr.karmaDBi );
			ServiceRoute route;
			try {
				route = KarmaRest.getServiceRoutes().getInstance( request.getHttpExchange().getRequestURI().getPath(), kr );
			} catch ( ClassNotFoundException e ) {
				kr.jsonReturn( new RestStatus( "Invalid Route Request", "Invalid Request: " + request.getAction(), false ) );
				return;
			}
			// The user comes from the request through RestLogin, for example from its userToken.
			kr.setRestUser( new RestLogin( kr ).restLogin() );
			if ( ! kr.getRestUser().isLoginStatus() ) {
				// Without a login, a route that needs one answers with the failed login itself;
				// other routes, such as login or the immersion page, still run.
				if ( route.requiresLogin() ) kr.jsonReturn( kr.getRestUser() ); else KarmaRest.getServiceRoutes().run( route, kr );
				return;
			}
			// The registration is named by query_id, or "N/A" when none is given, so a later
			// /rest/query/kill can name the running query.
			String queryId = request.getParameter( "query_id" );
			KarmaDBiRegistration reg = new KarmaDBiRegistration( kr.getRestUser().getUser(), null, Thread.currentThread(),
					kr.karmaDBi, queryId == null ? "N/A" : queryId );
			kr.setUser( kr.getRestUser().getUser() );
			kr.karmaDBi.setUser( kr.getRestUser().getUser() );
			// The registration is removed both after a normal run and on a permission refusal; the
			// admin test checks that none is left after its answers.
			KarmaDBi.register.add( reg );
			try {
				KarmaRest.getServiceRoutes().run( route, kr );
			} catch ( InvalidUserPermissionException e ) {
				KarmaDBi.register.remove( reg );
				kr.jsonReturn( new RestStatus( "Invalid User Permission for Function", "Invalid Request: " + request.getAction(), false ) );
				return;
			}
			KarmaDBi.register.remove( reg );
			// Only a successful run closes the writer and response here; the refusal branch
			// answers through jsonReturn instead.
			response.getWriter().close();
			response.close();
		}

		/**
		 * Left empty; setUp initialises a separate KarmaRest with the real configuration.
		 */
		@Override
		public void init( MiniServletConfig config ) {
		}
	}

	TestSupport ts;

	@BeforeEach
	void setUp() throws Exception {
		ServerFixture.start(); // MiniHttpServer's mime types
		ts = TestSupport.start();
		// A PostgreSQL driverInfo element is inserted before the closing </driverList> of the
		// fresh data folder's driver file.
		Path drivers = ts.dataDir.resolve( "info/driverInfo.xml" );
		Files.writeString( drivers, Files.readString( drivers ).replace( "</driverList>",
				"<driverInfo name=\"PostgreSQL\" driver=\"org.postgresql.Driver\" metaDataDriver=\"com.obnotra.karmadbi.db.SimpleDBMetaData\""
				+ " dateIn=\"yyyy-MM-dd\" date=\"yyyy-MM-dd\" datetime=\"yyyy-MM-dd HH:mm:ss\" showhide=\"show\"/></driverList>" ) );
		MiniServletConfig config = new MiniServletConfig();
		config.setServerConfig( MiniHttpServer.getConfig() );
		// The HTML directory is two levels above rest/karma.html on the test class path, the
		// folder that holds rest/.
		config.setInitParameter( "KarmaDBiRestHtmlDir", Paths.get( getClass().getResource( "/rest/karma.html" ).toURI() ).getParent().getParent().toString() );
		// Behind's per-request instances are never initialised themselves; they reach routes and
		// users through the static getters after this call.
		new KarmaRest().init( config );
		TestSupport.mount( "/rest", new Behind() );
		TestSupport.mount( "/realrest", new KarmaRest() );
		// The last argument makes root an administrator, while bob is a plain user.
		ts.addUser( "root", "pw", "Active", true );
		ts.addUser( "bob", "pw", "Active", false );
	}

	static JsonElement json( Reply r ) {
		return JsonParser.parseString( r.body() );
	}

	static JsonObject obj( Reply r ) {
		return json( r ).getAsJsonObject();
	}

	String login( String user ) throws Exception {
		// The login answer is a JSON object whose userToken field identifies the session in later
		// calls.
		return obj( ts.post( "/rest/auth/login", "user", user, "passwd", "pw" ) ).get( "userToken" ).getAsString();
	}

	/** Posts to a route as the user whose token is given. */
	Reply call( String token, String path, String... nameValues ) throws Exception {
		List<String> nv = new ArrayList<>( Arrays.asList( nameValues ) );
		nv.add( "userToken" );
		nv.add( token );
		return ts.post( path, nv.toArray( new String[0] ) );
	}

	@Test
	void authLoginLogoutTestAndImmersion() throws Exception {
		JsonObject u = obj( ts.post( "/rest/auth/login", "user", "bob", "passwd", "wrong" ) );
		assertFalse( u.get( "loginStatus" ).getAsBoolean() );
		// A wrong password still gets a JSON answer, with loginStatus false and this message.
		assertEquals( "KarmaDBi ID/Password combination are not correct.", u.get( "loginMessage" ).getAsString() );

		u = obj( ts.post( "/rest/auth/login", "user", "bob", "passwd", "pw" ) );
		assertTrue( u.get( "loginStatus" ).getAsBoolean() );
		String token = u.get( "userToken" ).getAsString();
		// The token is the key of bob's entry in KarmaRest's static user manager.
		assertEquals( "bob", KarmaRest.getUserManager().get( token ).getUser() );

		assertEquals( "Successfull Test Service Run", obj( call( token, "/rest/test" ) ).get( "message" ).getAsString() );

		// The immersion page needs no token and is served as HTML that calls the login and query
		// routes.
		Reply page = ts.get( "/rest/immersion" );
		assertEquals( 200, page.status() );
		assertEquals( "text/html", page.header( "Content-Type" ) );
		assertTrue( page.body().contains( "/rest/auth/login" ) && page.body().contains( "/rest/query/run" ) );

		assertEquals( "Logged Out", obj( call( token, "/rest/auth/logout" ) ).get( "title" ).getAsString() );
		// Logging out removes the token from the user manager.
		assertFalse( KarmaRest.getUserManager().containsKey( token ) );
	}

	@Test
	void unknownRouteAndInvalidKey() throws Exception {
		// getInstance throws for an unknown path; through Behind the same path becomes an "Invalid
		// Route Request" answer.
		assertThrows( ClassNotFoundException.class, () -> KarmaRest.getServiceRoutes().getInstance( "/rest/nothing", new KarmaRest() ) );
		assertEquals( "Invalid Route Request", obj( ts.get( "/rest/nothing" ) ).get( "title" ).getAsString() );
		// The real servlet refuses the request even with valid credentials, because it carries no
		// key.
		JsonObject r = obj( ts.post( "/realrest/test", "user", "bob", "passwd", "pw" ) );
		assertEquals( "Invalid Key", r.get( "title" ).getAsString() );
		assertFalse( r.get( "ok" ).getAsBoolean() );
	}

	/**
	 * Adds a connection for the token's user with the shared database account.
	 */
	Reply addConnection( String token, String title, String url, String type ) throws Exception {
		return call( token, "/rest/connection/admin", "adm_action", "aconn_add", "title", title, "srv_type", type, "url", url,
				"dbuser", DBUSER, "passwd", DBPW );
	}

	/**
	 * With member null, each element is read as a string; otherwise the member is read from each
	 * object, so [{"title":"pg"}] with "title" gives [pg].
	 */
	static List<String> strings( JsonElement array, String member ) {
		List<String> l = new ArrayList<>();
		array.getAsJsonArray().forEach( e -> l.add( member == null ? e.getAsString() : e.getAsJsonObject().get( member ).getAsString() ) );
		return l;
	}

	@Test
	void connections() throws Exception {
		String bob = login( "bob" );
		List<String> drivers = strings( json( call( bob, "/rest/connection/drivers" ) ), null );
		assertTrue( drivers.contains( "PostgreSQL" ) && drivers.contains( "MySql" ), drivers.toString() );

		// A wrong password fails the connection test without saving anything.
		JsonObject r = obj( call( bob, "/rest/connection/admin", "adm_action", "aconn_test", "title", "pg", "srv_type", "PostgreSQL",
				"url", PG, "dbuser", DBUSER, "passwd", "wrong" ) );
		assertFalse( r.get( "ok" ).getAsBoolean() );
		assertTrue( r.get( "message" ).getAsString().startsWith( "Error: Connecting to Database Failed" ) );
		r = obj( call( bob, "/rest/connection/admin", "adm_action", "aconn_test", "title", "pg", "srv_type", "PostgreSQL",
				"url", PG, "dbuser", DBUSER, "passwd", DBPW ) );
		assertEquals( "Test Successful", r.get( "message" ).getAsString() );
		assertEquals( "Connection Added Successfully", obj( addConnection( bob, "pg", PG, "PostgreSQL" ) ).get( "message" ).getAsString() );
		addConnection( bob, "maria", MARIA, "MySql" );

		JsonElement list = json( call( bob, "/rest/connection/list" ) );
		// maria comes before pg even though it was added second.
		assertEquals( List.of( "maria", "pg" ), strings( list, "title" ) );
		// cred_data carries each connection's account.
		assertEquals( List.of( DBUSER, DBUSER ), strings( list, "cred_data" ) );
		r = obj( call( bob, "/rest/connection/get", "title", "pg" ) );
		assertEquals( PG, r.get( "_Url" ).getAsString() );
		assertEquals( DBUSER, r.get( "_Account" ).getAsString() );

		// otitle names the connection to change and title is its new name.
		r = obj( call( bob, "/rest/connection/admin", "adm_action", "aconn_upd", "otitle", "pg", "title", "pg2", "srv_type", "PostgreSQL",
				"url", PG, "dbuser", DBUSER, "passwd", DBPW ) );
		assertEquals( "Connection Updated Successfully", r.get( "message" ).getAsString() );
		assertEquals( List.of( "maria", "pg2" ), strings( json( call( bob, "/rest/connection/list" ) ), "title" ) );
		r = obj( call( bob, "/rest/connection/admin", "adm_action", "aconn_del", "otitle", "pg2" ) );
		assertEquals( "Connection Deleted Successfully", r.get( "message" ).getAsString() );
		assertEquals( List.of( "maria" ), strings( json( call( bob, "/rest/connection/list" ) ), "title" ) );

		String root = login( "root" );
		addConnection( root, "rootpg", PG, "PostgreSQL" );
		// The admin-only list covers every user's connections, shown here as user/title.
		JsonArray all = obj( call( root, "/rest/connection/usersconnlist" ) ).getAsJsonArray( "_ConnectionInfoEntity" );
		assertEquals( List.of( "bob/maria", "root/rootpg" ), all.asList().stream()
				.map( e -> e.getAsJsonObject().get( "user" ).getAsString() + "/" + e.getAsJsonObject().get( "title" ).getAsString() ).toList() );

		// Adding a profile answers with the list of profile titles.
		assertEquals( List.of( "P1" ), strings( json( call( root, "/rest/connection/profiles", "action", "admin", "adm_action", "aupro_add",
				"title", "P1", "dbuser", DBUSER, "passwd", DBPW, "showHtml", "no" ) ), null ) );
		JsonArray profiles = obj( call( root, "/rest/admin/profileList" ) ).getAsJsonArray( "_UserProfileInfo" );
		assertEquals( DBUSER, profiles.get( 0 ).getAsJsonObject().get( "_Account" ).getAsString() );
	}

	@Test
	void queries() throws Exception {
		String bob = login( "bob" );
		addConnection( bob, "pg", PG, "PostgreSQL" );
		addConnection( bob, "maria", MARIA, "MySql" );
		// Each database runs the same statement with JSON output, and "a<b" comes back unescaped
		// in the JSON data.
		for ( String c : new String[] { "pg", "maria" } ) {
			Reply r = call( bob, "/rest/query/run", "Connection", c, "db_action", "RUN SQL", "default_output", "JSON",
					"db_data", "select 6*7 as n, 'a<b' as s" );
			assertEquals( "application/json", r.header( "Content-Type" ) );
			JsonObject row = obj( r ).getAsJsonArray( "resultSets" ).get( 0 ).getAsJsonObject().getAsJsonArray( "data" ).get( 0 ).getAsJsonObject();
			assertEquals( "42", row.get( "n" ).getAsString() );
			assertEquals( "a<b", row.get( "s" ).getAsString() );
		}
		// The history keeps the SQL with "<" stored as "&lt;", and holds one entry although it ran
		// on two connections.
		assertEquals( List.of( "select 6*7 as n, 'a&lt;b' as s" ), strings( json( call( bob, "/rest/query/history" ) ), "_Sql" ) );
		// An empty db_action with db_sql_name and db_lock=Y names and locks the existing entry.
		call( bob, "/rest/query/maintenance", "db_action", "", "db_sql_name", "answer", "db_lock", "Y", "db_data", "select 6*7 as n, 'a<b' as s" );
		JsonObject saved = json( call( bob, "/rest/query/history" ) ).getAsJsonArray().get( 0 ).getAsJsonObject();
		assertEquals( "answer", saved.get( "_Name" ).getAsString() );
		assertTrue( saved.get( "_Locked" ).getAsBoolean() );

		assertTrue( strings( json( call( bob, "/rest/config/outputFormat" ) ), null ).contains( "JSON" ) );

		// A long query on PostgreSQL; the kill cancels it on the database.
		long start = System.currentTimeMillis();
		// The call blocks until the query ends, so it runs on another thread while the test waits
		// for the sleep to show up in pg_stat_activity.
		CompletableFuture<Reply> running = CompletableFuture.supplyAsync( () -> {
			try {
				return call( bob, "/rest/query/run", "Connection", "pg", "db_action", "RUN SQL", "default_output", "JSON",
						"db_data", "select pg_sleep(30) as restkill", "query_id", "q1" );
			} catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		} );
		while ( activeSleeps() == 0 ) Thread.sleep( 50 );
		// q1 is the query_id under which Behind registered the running query.
		assertEquals( "Query Termination Initiated", obj( call( bob, "/rest/query/kill", "query_id", "q1" ) ).get( "title" ).getAsString() );
		try { running.get( 30, TimeUnit.SECONDS ); } catch ( ExecutionException e ) { /* the answer may be cut off */ }
		// Fifteen seconds is well short of the 30-second sleep.
		assertTrue( System.currentTimeMillis() - start < 15000 );
		assertEquals( 0, activeSleeps() );
	}

	/**
	 * Counts active PostgreSQL backends whose query text ends with "pg_sleep(30) as restkill".
	 */
	static int activeSleeps() throws Exception {
		try ( Connection c = DriverManager.getConnection( "jdbc:postgresql://127.0.0.1:5432/karmatest", "karma", "karma" );
				java.sql.ResultSet rs = c.createStatement().executeQuery(
						"select count(*) from pg_stat_activity where state = 'active' and query like '%pg_sleep(30) as restkill'" ) ) {
			rs.next();
			return rs.getInt( 1 );
		}
	}

	/**
	 * One released guru, G1, kept in folder g1.
	 */
	static final String GURU_LIST = "<guruList><guru sequence=\"1\" name=\"G1\" guruDir=\"g1\" author=\"t\" credOpt=\"Account\" status=\"released\"/></guruList>";

	/** A guru G1 with one menu item, answer.xml, that runs on PostgreSQL; the user gets group g1. */
	void makeGuru( String user ) throws Exception {
		// The menu item is limited to group g1. The guru's own connection pgc is mapped to
		// connectionId db in environment prod, and answer.xml doubles an Int parameter n.
		Path g = Files.createDirectories( ts.dataDir.resolve( "guru/g1" ) );
		Files.writeString( ts.dataDir.resolve( "guru/InstalledGurus.xml" ), GURU_LIST );
		Files.writeString( g.resolve( "guruMenu.xml" ), "<guru label=\"G1\"><guruMenu>"
				+ "<menu label=\"Reports\" id=\"1\" sequence=\"1\" groupList=\"g1\">"
				+ "<menuitem label=\"Answer\" guruFile=\"answer.xml\" id=\"2\" sequence=\"1\" groupList=\"g1\"/></menu></guruMenu>"
				+ "<connectionList><connectionInfo title=\"pgc\" type=\"PostgreSQL\" url=\"" + PG + "\" account=\"" + DBUSER
				+ "\" password=\"" + DBPW + "\"><attributes/></connectionInfo></connectionList>"
				+ "<environments><environment label=\"prod\" default=\"Y\"><connectionMap connectionId=\"db\" connection=\"pgc\"/>"
				+ "</environment></environments></guru>" );
		Files.writeString( g.resolve( "answer.xml" ), "<guruitem label=\"Answer\"><parameters>"
				+ "<parameter name=\"n\" type=\"text\" label=\"N\" dbtype=\"Int\"/></parameters><datasets>"
				+ "<dataset label=\"D\" sequence=\"1\"><query connectionId=\"db\" type=\"sql\"><sql>select $n * 2 as twice</sql></query>"
				+ "</dataset></datasets></guruitem>" );
		// The user joins g1 and may use gurus; saveUserList persists both changes.
		KarmaDBiFactory.getUserInfo( user ).setGroups( "g1" );
		KarmaDBiFactory.getUserInfo( user ).setAllowGuru( "Yes" );
		KarmaDBiFactory.saveUserList();
	}

	@Test
	void guru() throws Exception {
		makeGuru( "bob" );
		String bob = login( "bob" );
		assertEquals( List.of( "G1" ), strings( json( call( bob, "/rest/guru/list" ) ), null ) );
		JsonObject menu = obj( call( bob, "/rest/guru/menu", "guruMenu", "G1" ) );
		assertEquals( "G1", menu.get( "label" ).getAsString() );
		assertTrue( menu.toString().contains( "answer.xml" ), menu.toString() );
		// root is not in the guru's group, so the guru list leaves G1 out and its menu is refused
		assertEquals( "No Access", obj( call( login( "root" ), "/rest/guru/menu", "guruMenu", "G1" ) ).get( "title" ).getAsString() );
		// The parameters route finds the item by guru name and file, and lists parameter n.
		JsonObject params = obj( call( bob, "/rest/guru/parameters", "Connection", "G1", "guruitem", "answer.xml" ) );
		assertTrue( params.toString().contains( "\"n\"" ), params.toString() );

		// Connection names the guru, env picks the prod mapping, and n=21 gives 21 * 2 = 42.
		JsonObject r = obj( call( bob, "/rest/query/run", "db_action", "RUN GURU", "db_data", "", "Connection", "G1", "guruitem", "answer.xml",
				"env", "prod", "n", "21", "default_output", "JSON" ) );
		assertEquals( "42", r.getAsJsonArray( "resultSets" ).get( 0 ).getAsJsonObject().getAsJsonArray( "data" ).get( 0 )
				.getAsJsonObject().get( "twice" ).getAsString() );
	}

	/** An item that shares its menu sequence with another, and a validation entry with an empty value. */
	@Test
	void guruItemParametersOfAnItemSharingASequence() throws Exception {
		makeGuru( "bob" );
		Path g = ts.dataDir.resolve( "guru/g1" );
		// A second item, Other, gets the same sequence 1 as Answer.
		Files.writeString( g.resolve( "guruMenu.xml" ), Files.readString( g.resolve( "guruMenu.xml" ) ).replace( "</menu>",
				"<menuitem label=\"Other\" guruFile=\"other.xml\" id=\"3\" sequence=\"1\" groupList=\"g1\"/></menu>" ) );
		// The validation ends with "max=", a key with an empty value.
		Files.writeString( g.resolve( "answer.xml" ), Files.readString( g.resolve( "answer.xml" ) ).replace( "dbtype=\"Int\"", "dbtype=\"Int\" validation=\"required,max=\"" ) );
		Files.copy( g.resolve( "answer.xml" ), g.resolve( "other.xml" ) );
		String params = call( login( "bob" ), "/rest/guru/parameters", "Connection", "G1", "guruitem", "answer.xml" ).body();
		// The empty max value is kept as an empty string.
		assertTrue( params.contains( "\"max\":\"\"" ), params );
	}

	@Test
	void guruAdmin() throws Exception {
		makeGuru( "root" );
		String root = login( "root" );
		Path list = ts.dataDir.resolve( "guru/InstalledGurus.xml" );
		Path menu = ts.dataDir.resolve( "guru/g1/guruMenu.xml" );
		// The list route answers with the file's text as stored.
		assertEquals( GURU_LIST, call( root, "/rest/admin/guru/admin/list", "action", "get" ).body() );
		String newList = GURU_LIST.replace( "author=\"t\"", "author=\"u\"" );
		assertEquals( "Guru File saved", obj( call( root, "/rest/admin/guru/admin/list", "action", "save", "guruListXml", newList ) )
				.get( "title" ).getAsString() );
		assertEquals( newList, Files.readString( list ) );

		String oldMenu = Files.readString( menu );
		assertEquals( oldMenu, call( root, "/rest/admin/guru/admin/menu", "action", "get", "guruListItem", "G1" ).body() );
		String newMenu = oldMenu.replace( "label=\"Answer\"", "label=\"Twice\"" );
		call( root, "/rest/admin/guru/admin/menu", "action", "save", "guruListItem", "G1", "guruListXml", newMenu );
		assertEquals( newMenu, Files.readString( menu ) );
		assertEquals( newList, Files.readString( list ) );

		// Even root is refused on the file route.
		assertEquals( "Access Not Allowed", obj( call( root, "/rest/admin/guru/admin/file" ) ).get( "message" ).getAsString() );
	}

	@Test
	void admin() throws Exception {
		Path logs = Files.createTempDirectory( "audit" );
		// The audit directories are static globals, so they are saved here and restored in
		// finally.
		String auditDir = Logger.getGlobalAuditDirectory(), guruAuditDir = Logger.getGlobalGuruAuditDirectory();
		Logger.setGlobalAuditDirectory( logs.toString() );
		Logger.setGlobalGuruAuditDirectory( logs.toString() );
		try {
			String root = login( "root" );
			Reply r = call( root, "/rest/admin/audit" );
			// An empty audit directory gives an empty file list.
			assertEquals( "", obj( r ).get( "auditFileList" ).getAsString(), r.body() );
			r = call( root, "/rest/admin/guruAudit" );
			assertEquals( "", obj( r ).get( "guruAuditFileList" ).getAsString(), r.body() );
			// Behind removes its registration after each answer.
			assertTrue( KarmaDBi.getRegistration().isEmpty() ); // nothing ran on after the answer

			// Fields are separated by "|"; the audit route reads the last one as the SQL.
			Files.writeString( logs.resolve( "audit.202612" ), "2026-12-17|bob|karma|pg|select 1\n" );
			Files.writeString( logs.resolve( "guruAudit.202612" ), "2026-12-17|bob|prod|Answer|n=21\n" );
			assertEquals( List.of( "audit.202612" ), strings( json( call( root, "/rest/admin/auditfiles" ) ), null ) );
			assertEquals( List.of( "guruAudit.202612" ), strings( json( call( root, "/rest/admin/guruAuditfiles" ) ), null ) );
			JsonObject audit = obj( call( root, "/rest/admin/audit" ) ).getAsJsonObject( "auditLog" );
			assertEquals( "select 1", audit.getAsJsonArray( "data" ).get( 0 ).getAsJsonObject().get( "sql" ).getAsString() );
			JsonObject guruAudit = obj( call( root, "/rest/admin/guruAudit" ) ).getAsJsonObject( "guruAuditLog" );
			assertTrue( guruAudit.getAsJsonArray( "data" ).get( 0 ).toString().contains( "n=21" ), guruAudit.toString() );
		} finally {
			Logger.setGlobalAuditDirectory( auditDir );
			Logger.setGlobalGuruAuditDirectory( guruAuditDir );
		}
	}

	@Test
	void adminRoutesAndRefusal() throws Exception {
		String root = login( "root" );
		String bob = login( "bob" );
		// groups_save with group_addname adds the group, and the answer contains it.
		assertTrue( call( root, "/rest/admin/admin", "adm_action", "groups_save", "group_addname", "Sales" ).body().contains( "Sales" ) );
		assertTrue( call( root, "/rest/admin/groupList" ).body().contains( "\"Sales\"" ) );
		assertTrue( call( root, "/rest/admin/userList" ).body().contains( "\"bob\"" ) );
		assertTrue( call( root, "/rest/admin/outputFormatList" ).body().contains( "com.obnotra.karmadbi.format.ResultSetJSON" ) );
		assertTrue( call( root, "/rest/admin/dbDriverList" ).body().contains( "org.postgresql.Driver" ) );
		assertTrue( call( root, "/rest/admin/findDriverLocations" ).body().contains( "org.postgresql.Driver" ) );
		assertTrue( obj( call( root, "/rest/admin/statistics" ) ).size() > 0 );
		assertTrue( obj( call( root, "/rest/admin/status" ) ).has( "keyStatus" ) );
		// No user has gurus, so the list is an empty JSON array.
		assertEquals( "[]", call( root, "/rest/admin/guruUserList" ).body() );

		// Each of these admin routes refuses bob through Behind's permission branch.
		for ( String p : new String[] { "admin", "audit", "auditfiles", "guruAudit", "guruAuditfiles", "userList", "guruUserList",
				"findDriverLocations", "profileList", "guru/admin/list", "guru/admin/menu", "guru/admin/file" } ) {
			assertEquals( "Invalid User Permission for Function", obj( call( bob, "/rest/admin/" + p ) ).get( "title" ).getAsString(), p );
		}
		assertEquals( "Invalid User Permission for Function", obj( call( bob, "/rest/connection/usersconnlist" ) ).get( "title" ).getAsString() );
		// These three routes stay open to non-admin users.
		assertTrue( call( bob, "/rest/admin/groupList" ).body().contains( "\"Sales\"" ) );
		assertTrue( call( bob, "/rest/admin/dbDriverList" ).body().contains( "org.postgresql.Driver" ) );
		assertTrue( call( bob, "/rest/admin/outputFormatList" ).body().contains( "ResultSetJSON" ) );
	}

	@Test
	void metadata() throws Exception {
		String root = login( "root" ); // metaCompare is an admin route
		addConnection( root, "maria", MARIA, "MySql" );
		addConnection( root, "pg", PG, "PostgreSQL" );
		// Old objects are dropped first, so a run that stopped early does not break the creates.
		// The procedure sets y = x * 2 and the function returns x * 2.
		try ( Connection c = DriverManager.getConnection( MARIA, DBUSER, DBPW ); Statement st = c.createStatement() ) {
			st.execute( "drop table if exists karmaresttest_t" );
			st.execute( "drop procedure if exists karmaresttest_p" );
			st.execute( "create table karmaresttest_t (id int primary key, label varchar(20))" );
			st.execute( "create procedure karmaresttest_p(IN x INT, OUT y INT) set y = x * 2" );
			st.execute( "drop function if exists karmaresttest_f" );
			st.execute( "create function karmaresttest_f(x INT) returns INT return x * 2" );
		}
		try ( Connection c = DriverManager.getConnection( PG, DBUSER, DBPW ); Statement st = c.createStatement() ) {
			st.execute( "create table if not exists karmaresttest_pt (id int)" );
		}
		try {
			// refresh=Y makes the information route read the metadata again, so the new table is
			// listed.
			assertTrue( call( root, "/rest/meta/information", "Connection", "maria", "refresh", "Y" ).body().contains( "karmaresttest_t" ) );
			String ddl = call( root, "/rest/meta/tableSchema", "Connection", "maria", "db_data", "karmaresttest_t" ).body();
			assertTrue( ddl.contains( "karmaresttest_t" ) && ddl.contains( "label" ), ddl );
			Reply r = call( root, "/rest/meta/triggerSchema", "Connection", "maria", "db_data", "karmaresttest_t" );
			// The trigger schema is sent as plain text even for a table without triggers.
			assertEquals( "text/plain", r.header( "Content-Type" ) );
			assertTrue( call( root, "/rest/meta/procedureDefinition", "Connection", "maria", "db_data", "karmaresttest_p" ).body().contains( "karmaresttest_p" ) );
			assertTrue( call( root, "/rest/meta/procedureCode", "Connection", "maria", "db_data", "karmaresttest_p" ).body().contains( "set y = x * 2" ) );
			String run = call( root, "/rest/meta/procedureRun", "Connection", "maria", "procnm", "karmaresttest_p", "runmode", "Y", "pc_x", "21" ).body();
			assertTrue( run.contains( ">42<" ), run );
			run = call( root, "/rest/meta/procedureRun", "Connection", "maria", "procnm", "karmaresttest_f", "runmode", "Y", "pc_x", "21" ).body();
			assertTrue( run.contains( ">42<" ), run );
			// PostgreSQL stores names in lower case
			ddl = call( root, "/rest/meta/tableSchema", "Connection", "pg", "db_data", "KARMARESTTEST_PT" ).body();
			assertTrue( ddl.contains( "karmaresttest_pt" ), ddl );

			// forceCompare=Y starts a new compare. The loop polls up to 600 times at 100 ms, about
			// 60 seconds, until the status is Complete.
			JsonObject cmp = obj( call( root, "/rest/meta/metaCompare", "Connection1", "maria", "Connection2", "pg", "forceCompare", "Y" ) );
			for ( int i = 0; i < 600 && ! "Complete".equals( cmp.get( "status" ).getAsString() ); i++ ) {
				Thread.sleep( 100 );
				cmp = obj( call( root, "/rest/meta/metaCompare", "Connection1", "maria", "Connection2", "pg" ) );
			}
			// The table that exists only on MariaDB shows up among the findings.
			assertTrue( cmp.get( "findings" ).toString().contains( "karmaresttest_t" ), cmp.toString() );
		} finally {
			// The drops are in finally so the objects never outlive the test.
			try ( Connection c = DriverManager.getConnection( MARIA, DBUSER, DBPW ); Statement st = c.createStatement() ) {
				st.execute( "drop table karmaresttest_t" );
				st.execute( "drop procedure karmaresttest_p" );
				st.execute( "drop function karmaresttest_f" );
			}
			try ( Connection c = DriverManager.getConnection( PG, DBUSER, DBPW ); Statement st = c.createStatement() ) {
				st.execute( "drop table karmaresttest_pt" );
			}
		}
	}
}
