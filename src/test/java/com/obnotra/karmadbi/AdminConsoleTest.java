/*
 * Drives the admin console end to end over HTTP: each test posts action=admin with an adm_action
 * and form fields, then checks the returned page and the XML files written under the test data
 * folder. setUp starts TestSupport, clears the cached guru connections and logs in the admin user
 * adm, so every test begins as adm. The helpers build on one another: adm prepends the action
 * pair, conn lays out the connection form on top of it, and runSql runs a statement through
 * action=run. The database tests need the MariaDB and PostgreSQL servers named by the system
 * properties, or their defaults.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.util.KarmaDBiXmlReader;
import com.obnotra.miniserver.key.JCrypt;
import com.obnotra.miniserver.key.KeyReader;
import com.obnotra.miniserver.util.Logger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin console (action=admin) behind the key check, as an admin user works it. */
class AdminConsoleTest {

	/**
	 * Each URL and credential can be overridden with a -D system property; the default applies
	 * when the property is absent.
	 */
	static final String MARIA = System.getProperty( "mariadb.url", "jdbc:mariadb://127.0.0.1:3306/karmatest" );
	static final String PG = System.getProperty( "pg.url", "jdbc:postgresql://127.0.0.1:5432/karmatest" );
	static final String DBUSER = System.getProperty( "db.user", "karma" );
	static final String DBPW = System.getProperty( "db.password", "karma" );
	/**
	 * The text the console shows when the logged-in user may not use an option; the permission
	 * checks look for it in the page.
	 */
	static final String DENIED = "Un-authorized access to this option";

	TestSupport ts;

	@BeforeEach
	void setUp() throws Exception {
		ts = TestSupport.start();
		// The map is static on KarmaDBiFactory, so without this it would keep guru connections
		// from the previous test.
		KarmaDBiFactory.userGuruConnections.clear();
		// Empty groups and admin true, so adm may use Guru; every user made by user() has the
		// password pw, which the login uses.
		user( "adm", "", true );
		ts.login( "adm", "pw" );
	}

	/**
	 * Adds an Active user with password pw, sets its groups, lets only admins use Guru, then saves
	 * the user list.
	 */
	UserInfo user( String name, String groups, boolean admin ) {
		UserInfo ui = ts.addUser( name, "pw", "Active", admin );
		ui.setGroups( groups );
		ui.setAllowGuru( admin ? "Yes" : "No" );
		KarmaDBiFactory.saveUserList();
		return ui;
	}

	/** Posts action=admin, adm_action and the given name/value pairs; returns the page. */
	String adm( String admAction, String... nv ) throws Exception {
		// Flattens everything into one name/value array: action and adm_action first, then nv in
		// order, so nv must hold an even count; adm("aprefs") posts action=admin and
		// adm_action=aprefs.
		List<String> all = new ArrayList<>( Arrays.asList( "action", "admin", "adm_action", admAction ) );
		all.addAll( Arrays.asList( nv ) );
		return ts.post( "/karmadbi", all.toArray( new String[0] ) ).body();
	}

	/** The connection form of admin_conns.xtm, as posted by its buttons. */
	String conn( String admAction, String otitle, String title, String type, String url, String dbuser, String passwd,
			String credopt, String profile, String shared, String... vars ) throws Exception {
		// The fixed fields come first and vars follow as extra pairs; otitle is the title being
		// changed (empty when adding) and title the new one, so otitle m1 with title m2 renames.
		List<String> nv = new ArrayList<>( Arrays.asList( "otitle", otitle, "title", title, "srv_type", type, "url", url,
				"dbuser", dbuser, "passwd", passwd, "credopt", credopt, "profile", profile, "shared_status", shared ) );
		nv.addAll( Arrays.asList( vars ) );
		return adm( admAction, nv.toArray( new String[0] ) );
	}

	/**
	 * Reads a .dbs file back with the application's own XML reader and sorts the titles, so
	 * assertions do not depend on the order entries were written.
	 */
	List<String> titles( Path dbs ) {
		return KarmaDBiXmlReader.crConnectionList( dbs.toString() ).getConnectionInfo().stream()
				.map( ConnectionInfo::getTitle ).sorted().collect( Collectors.toList() );
	}

	/**
	 * Posts the RUN SQL form; the page holds the result, so callers look for a value the statement
	 * selects.
	 */
	String runSql( String connection, String sql ) throws Exception {
		return ts.post( "/karmadbi", "action", "run", "db_action", "RUN SQL", "Connection", connection, "db_data", sql ).body();
	}

	@Test
	void framesMenuMainAndPermissions() throws Exception {
		// Without adm_action the console answers with a frameset whose main frame loads admmain.
		String b = ts.get( "/karmadbi?action=admin" ).body();
		assertTrue( b.contains( "name=\"admmenu\"" ) && b.contains( "src=\"/karmadbi?action=admin&adm_action=admmain\"" ), b );
		b = adm( "admmenu" );
		// Each menu link ends in a quote, so matching the trailing ' keeps aconns from also
		// matching aconns_list.
		for ( String a : new String[] { "aprefs", "stat", "procs", "key", "aconns", "aupros", "adrivers", "aoutform", "users", "audit" } ) {
			assertTrue( b.contains( "adm_action=" + a + "'" ), a + b );
		}
		b = adm( "admmain" );
		assertTrue( b.contains( "chkJdbcUrlPartial" ) && b.contains( "Group Listing and Maintenance" ), b );
		// the frame of the guru profile setup opens the page registered as aguruconns
		b = adm( "aguruconns", "withFrame", "y" );
		// withFrame=y returns a frame page that loads aguruconns instead of the page itself.
		assertTrue( b.contains( "src=\"/karmadbi?action=admin&adm_action=aguruconns\"" ), b );

		UserInfo plain = user( "plain", "", false );
		// With AllowConnection No and no admin flag, plain is refused each option in the list
		// below.
		plain.setAllowConnection( "No" );
		KarmaDBiFactory.saveUserList();
		ts.login( "plain", "pw" );
		for ( String a : new String[] { "aconns", "aconns_list", "aupros", "aguruconns", "aoutform", "adrivers", "edituser", "audit",
				"saudit", "gaudit", "sgaudit", "grouplist", "adrivers_list" } ) {
			assertTrue( adm( a ).contains( DENIED ), a );
		}
		// The Users entry is left out of plain's menu.
		assertFalse( adm( "admmenu" ).contains( "adm_action=users'" ) );
		// users_save is for admins only, also when the user may use Guru
		adm( "users_save", "U_S_adm", "Inactive" );
		assertEquals( "Active", KarmaDBiFactory.getUserInfo( "adm" ).getStatus() );
		// Guru access alone is not enough: with it granted, plain still cannot change adm or make
		// itself admin.
		plain.setAllowGuru( "Yes" );
		KarmaDBiFactory.saveUserList();
		adm( "users_save", "U_A_plain", "Yes", "U_S_adm", "Inactive" );
		assertEquals( "Active", KarmaDBiFactory.getUserInfo( "adm" ).getStatus() );
		assertFalse( "Yes".equals( KarmaDBiFactory.getUserInfo( "plain" ).getAdmin() ) );
	}

	@Test
	void preferencesAndPasswordChange() throws Exception {
		assertTrue( adm( "aprefs" ).contains( "name=email value=\"adm@test.example\"" ) );
		// Empty oldpass and passwd save the other preferences; the password still matches pw later
		// on.
		String b = adm( "aprefs_save", "name", "Ada Admin", "email", "ada@x.example", "sql_lim", "500", "default_output", "Text",
				"output_paging", "10", "elapsedtime", "Yes", "oldpass", "", "passwd", "" );
		// The saved values come back selected in the refreshed form; the substrings follow the
		// page's own spacing, e.g. value='Text'selected with no space.
		assertTrue( b.contains( "value=\"Ada Admin\"" ) && b.contains( "<option selected value='500'>" )
				&& b.contains( "value='Text'selected" ) && b.contains( "<option selected value='10'>" ), b );
		// Read from users.xml on disk rather than from the factory, to show the save reached the
		// file; adm is the only user here, hence index 0.
		UserInfo ui = KarmaDBiXmlReader.crUserList( ts.dataDir.resolve( "users/users.xml" ).toString() ).getUserInfo().get( 0 );
		assertEquals( "ada@x.example", ui.getEmail() );
		assertEquals( "Yes", ui.getDisplayElapsedRuntime() );

		// A wrong old password refuses the change: the message is shown and the stored password
		// still matches pw.
		b = adm( "aprefs_save", "name", "Ada", "email", "a@x", "sql_lim", "100", "default_output", "Text", "output_paging", "-1",
				"oldpass", "bad", "passwd", "new" );
		assertTrue( b.contains( "Incorrect Old/Current Password" ), b );
		assertTrue( JCrypt.equals( "pw", KarmaDBiFactory.getUserInfo( "adm" ).getPasswd() ) );
		b = adm( "aprefs_save", "name", "Ada", "email", "a@x", "sql_lim", "100", "default_output", "Text", "output_paging", "-1",
				"oldpass", "pw", "passwd", "new" );
		assertFalse( b.contains( "Incorrect Old/Current Password" ), b );
		assertTrue( JCrypt.equals( "new", KarmaDBiFactory.getUserInfo( "adm" ).getPasswd() ) );
	}

	@Test
	void connectionsOnMariaDb() throws Exception {
		// Testing with a wrong password reports the failure, and adding with it saves nothing, so
		// adm.dbs is not created.
		String b = conn( "aconn_test", "", "m1", "MySql", MARIA, DBUSER, "wrong", "Account", "", "Private" );
		assertTrue( b.contains( "Error: Connecting to Database Failed" ), b );
		b = conn( "aconn_add", "", "m1", "MySql", MARIA, DBUSER, "wrong", "Account", "", "Private" );
		assertFalse( Files.exists( ts.dataDir.resolve( "users/adm.dbs" ) ) );
		// every variable field is read, also the '#' fallback of the second one
		b = conn( "aconn_add", "", "m1", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private", "var1_name", "a", "var1_value", "1",
				"#var2_name", "b", "#var2_value", "2", "var3_name", "c", "var3_value", "3" );
		assertTrue( b.contains( "Connection Added Successfully" ), b );
		assertTrue( conn( "aconn_test", "", "m1", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" ).contains( "Test Successful" ) );
		String stored = Files.readString( ts.dataDir.resolve( "users/adm.dbs" ) );
		// The password is stored behind the _PENC_ prefix rather than as plain text, and
		// KarmaDBiTool.decrypt gives the original back.
		assertTrue( stored.contains( "password=\"_PENC_" ) && ! stored.contains( "password=\"" + DBPW + "\"" ), stored );
		ConnectionInfo ci = KarmaDBiXmlReader.crConnectionList( ts.dataDir.resolve( "users/adm.dbs" ).toString() ).get( 0 );
		assertEquals( DBPW, KarmaDBiTool.decrypt( ci.getPassword() ) );
		assertEquals( "1", ci.getAttribute( "a" ) );
		assertEquals( "2", ci.getAttribute( "b" ) );
		assertEquals( "3", ci.getAttribute( "c" ) );

		// Viewing puts the decrypted password in the form and selects the title and type.
		b = adm( "aconn_view", "ConnectionE", "m1" );
		assertTrue( b.contains( "name=passwd value=\"" + DBPW + "\"" ) && b.contains( "<option selected>m1</option>" )
				&& b.contains( "<option selected>MySql</option>" ), b );
		// aconn_upd and aconn_edit both rename through otitle: m1 to m2, then m2 to m3.
		b = conn( "aconn_upd", "m1", "m2", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" );
		assertTrue( b.contains( "Connection Updated Successfully" ), b );
		b = conn( "aconn_edit", "m2", "m3", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" );
		assertTrue( b.contains( "Connection Updated Successfully" ), b );
		assertTrue( adm( "aconns_list" ).contains( "adm_action=aconns&ConnectionE=m3'>m3</a>" ) );
		// Running SQL through the renamed connection shows the stored URL and credentials still
		// work.
		assertTrue( runSql( "m3", "select 'maria says hi' as greeting" ).contains( "maria says hi" ) );
		b = adm( "aconn_drvr_info", "srv_type", "MySql" );
		// The driver info returned is the type's conInfo.xtm, identical apart from surrounding
		// whitespace.
		assertEquals( Files.readString( ts.dataDir.resolve( "info/drivers/MySql/conInfo.xtm" ) ).trim(), b.trim() );
		b = conn( "aconn_del", "m3", "m3", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" );
		assertTrue( b.contains( "Connection Deleted Successfully" ), b );
		// After the delete the user's file lists no connections.
		assertEquals( List.of(), titles( ts.dataDir.resolve( "users/adm.dbs" ) ) );
	}

	@Test
	void sharedConnectionsAndTheSharedFile() throws Exception {
		// A Public entry is listed for everyone; a Protected one lists the user names or group ids
		// it is shared with under shares.
		Path shared = ts.dataDir.resolve( "users/shared.dbs" );
		String c = "type=\"MySql\" url=\"" + MARIA + "\" account=\"" + DBUSER + "\" password=\"" + DBPW + "\"";
		Files.writeString( shared, "<connectionList>"
				+ "<connectionInfo title=\"pub\" " + c + " shareStatus=\"Public\"><attributes/><shares/></connectionInfo>"
				+ "<connectionInfo title=\"forbob\" " + c + " shareStatus=\"Protected\"><attributes/><shares><share shareType=\"user\" id=\"bob\"/></shares></connectionInfo>"
				+ "<connectionInfo title=\"forops\" " + c + " shareStatus=\"Protected\"><attributes/><shares><share shareType=\"group\" id=\"1001\"/></shares></connectionInfo>"
				+ "</connectionList>" );
		user( "bob", "", false );
		user( "olga", "1001", false );
		user( "dave", "", false );
		// Each row is a user followed by the titles that user should see: pub for all, forbob for
		// bob by user share, forops for olga through group 1001, nothing more for dave.
		String[][] sees = { { "bob", "pub", "forbob" }, { "olga", "pub", "forops" }, { "dave", "pub" } };
		for ( String[] s : sees ) {
			ts.login( s[0], "pw" );
			String list = adm( "aconns_list" );
			for ( String t : new String[] { "pub", "forbob", "forops" } ) {
				// Checks both ways: a title the user should see must be listed, and any other must
				// be absent.
				assertEquals( Arrays.asList( s ).contains( t ), list.contains( "ConnectionE=" + t + "'" ), s[0] + " " + t + list );
			}
		}
		// dave saves a private connection: the entries he cannot see stay in the shared file
		String b = conn( "aconn_add", "", "mine", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" );
		assertTrue( b.contains( "Connection Added Successfully" ), b );
		// A Private connection goes to dave's own file, and the shared file still holds forbob and
		// forops, which dave cannot see, along with pub.
		assertEquals( List.of( "mine" ), titles( ts.dataDir.resolve( "users/dave.dbs" ) ) );
		assertEquals( List.of( "forbob", "forops", "pub" ), titles( shared ) );
		// ... and a public one goes to the shared file
		b = conn( "aconn_add", "", "davepub", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Public" );
		// A Public connection joins the shared file next to the existing entries.
		assertEquals( List.of( "davepub", "forbob", "forops", "pub" ), titles( shared ) );
		// Back to adm, because the user form below is an admin option.
		ts.login( "adm", "pw" );
		// creating a user keeps the shared file
		b = adm( "edituserSave", "userSel", "", "user_delete", "", "user", "carl", "passwd", "c", "passwd2", "c", "name", "Carl",
				"email", "c@x", "groups", "", "status", "Pending" );
		assertTrue( b.contains( "New KarmaDBi ID Added" ), b );
		assertEquals( List.of( "davepub", "forbob", "forops", "pub" ), titles( shared ) );
	}

	/** A deleted shared connection leaves the shared file; one that another user added meanwhile stays. */
	@Test
	void deletingASharedConnection() throws Exception {
		Path shared = ts.dataDir.resolve( "users/shared.dbs" );
		String c = "type=\"MySql\" url=\"" + MARIA + "\" account=\"" + DBUSER + "\" password=\"" + DBPW + "\"";
		// The shared file starts with pub only.
		Files.writeString( shared, "<connectionList><connectionInfo title=\"pub\" " + c + " shareStatus=\"Public\"><attributes/><shares/></connectionInfo>"
				+ "</connectionList>" );
		user( "bob", "", false );
		user( "dave", "", false );
		ts.login( "bob", "pw" );
		assertTrue( adm( "aconns_list" ).contains( "ConnectionE=pub'" ) );
		ts.login( "dave", "pw" );
		conn( "aconn_add", "", "davepub", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Public" );
		ts.login( "bob", "pw" );
		// bob deletes pub after dave's add, so the file must lose only pub and keep davepub, added
		// since bob last listed the connections.
		String b = conn( "aconn_del", "pub", "pub", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Public" );
		assertTrue( b.contains( "Connection Deleted Successfully" ), b );
		assertEquals( List.of( "davepub" ), titles( shared ) );
	}

	@Test
	void credentialProfiles() throws Exception {
		// Profiles hold only an account and a password; P1 is first saved with a wrong password so
		// that a connection using it fails.
		String b = adm( "aupro_add", "otitle", "", "title", "P1", "dbuser", DBUSER, "passwd", "wrong" );
		assertTrue( b.contains( "Account/Password Profile Added Successfully" ), b );
		assertTrue( Files.readString( ts.dataDir.resolve( "users/adm.upl" ) ).contains( "password=\"_PENC_" ) );
		// The profile list shows the account next to the profile title.
		assertTrue( adm( "aupros_list" ).contains( "upro_e=P1'>P1</a></td><td style='white-space: nowrap'>" + DBUSER + "<" ) );
		// credopt Profile takes the account from P1 in place of the empty dbuser and passwd
		// fields, so P1's wrong password makes the add fail.
		b = conn( "aconn_add", "", "viaP1", "MySql", MARIA, "", "", "Profile", "P1", "Private" );
		assertTrue( b.contains( "Error: Connecting to Database Failed" ), b );
		// Correcting P1's password is enough for the same connection form to succeed below.
		b = adm( "aupro_upd", "otitle", "P1", "title", "P1", "dbuser", DBUSER, "passwd", DBPW );
		assertTrue( b.contains( "Account/Password Profile Updated Successfully" ), b );
		b = adm( "aupro_edit", "otitle", "P1", "title", "P1", "dbuser", DBUSER, "passwd", DBPW );
		assertTrue( b.contains( "Account/Password Profile Updated Successfully" ), b );
		b = adm( "aupro_view", "upro_e", "P1" );
		assertTrue( b.contains( "name=dbuser value=\"" + DBUSER + "\"" ) && b.contains( "<option selected>P1</option>" ), b );
		b = conn( "aconn_add", "", "viaP1", "MySql", MARIA, "", "", "Profile", "P1", "Private" );
		assertTrue( b.contains( "Connection Added Successfully" ), b );
		// current_user() returns the account followed by @ and the host, so the prefix shows P1's
		// account was used.
		assertTrue( runSql( "viaP1", "select current_user() as who" ).contains( DBUSER + "@" ) );
		b = adm( "aupro_del", "otitle", "P1", "title", "P1", "dbuser", DBUSER, "passwd", DBPW );
		// A profile used by a connection cannot be deleted; P2, used by none, can.
		assertTrue( b.contains( "Cannot delete Account/Password Profile used by KarmaDBi Connection" ), b );
		adm( "aupro_add", "otitle", "", "title", "P2", "dbuser", "x", "passwd", "y" );
		b = adm( "aupro_del", "otitle", "P2", "title", "P2", "dbuser", "x", "passwd", "y" );
		assertTrue( b.contains( "Account/Password Profile Deleted Successfully" ) && ! adm( "aupros_list" ).contains( "P2" ), b );
	}

	/** The guru Vault, whose MariaDB connection takes its account from the user's profile. */
	void vault() throws Exception {
		// Installs one guru, Vault, with credOpt Profile; its menu shows one item to group 1001,
		// and its only connection, maria, has an empty account that a profile must supply.
		Files.writeString( ts.dataDir.resolve( "guru/InstalledGurus.xml" ),
				"<guruList><guru sequence=\"1\" name=\"Vault\" guruDir=\"vault\" author=\"t\" credOpt=\"Profile\" status=\"released\"/></guruList>" );
		Files.createDirectories( ts.dataDir.resolve( "guru/vault" ) );
		Files.writeString( ts.dataDir.resolve( "guru/vault/guruMenu.xml" ), "<guru label=\"Vault\"><guruMenu>"
				+ "<menu label=\"Vault\" id=\"1\" sequence=\"1\" groupList=\"1001\"><menuitem label=\"One\" guruFile=\"one.xml\" id=\"2\" sequence=\"1\" groupList=\"1001\"/></menu>"
				+ "</guruMenu><connectionList><connectionInfo title=\"maria\" account=\"\" password=\"\" type=\"MySql\" url=\"" + MARIA + "\"><attributes/></connectionInfo>"
				+ "</connectionList><environments><environment label=\"Test\" default=\"yes\"><connectionMap connectionId=\"main\" connection=\"maria\"/>"
				+ "</environment></environments></guru>" );
		// The item runs one SQL data set on connection id main, which the Test environment maps to
		// maria.
		Files.writeString( ts.dataDir.resolve( "guru/vault/one.xml" ), "<guruitem label=\"One\"><parameters/><datasets><dataset label=\"Who\" sequence=\"1\">"
				+ "<query connectionId=\"main\" type=\"sql\"><sql>select current_user() as vault_who</sql></query></dataset></datasets></guruitem>" );
		// adm joins group 1001, the group the menu entries list, and VP is the profile the tests
		// assign.
		KarmaDBiFactory.getUserInfo( "adm" ).setGroups( "1001" );
		KarmaDBiFactory.saveUserList();
		adm( "aupro_add", "otitle", "", "title", "VP", "dbuser", DBUSER, "passwd", DBPW );
	}

	@Test
	void guruProfileAssignments() throws Exception {
		vault();
		String b = adm( "aguruconns_list" );
		assertTrue( b.contains( "adm_action=aguruconns&aguru_conn_edit=Vault'>Vault</a>" ), b );
		b = adm( "aguruconns", "aguru_conn_edit", "Vault" );
		// Each environment and connection id pair is a numbered row, here row 0 for Test and main,
		// and VP is offered as a profile choice.
		assertTrue( b.contains( "name='gurup_env_0' value='Test'" ) && b.contains( "name='gurup_conn_0' value='main'" )
				&& b.contains( "name=gurup_profile_ALL onChange=\"applyProfileAll();\"" ) && b.contains( "<option >VP</option>" ), b );
		// The test checks the assignment without saving it, so adm.grp does not exist yet.
		b = adm( "aguruconns_test", "aguru_conn_edit", "Vault", "gurup_env_0", "Test", "gurup_conn_0", "main", "gurup_profile_0", "VP" );
		assertTrue( b.contains( "Guru Profile Assignment Test Successful" ), b );
		assertFalse( Files.exists( ts.dataDir.resolve( "users/adm.grp" ) ) );
		// The _ALL fields are posted as the form sends them; row 0 assigns VP, which the save
		// writes to adm.grp.
		b = adm( "aguruconns_save", "aguru_conn_edit", "Vault", "gurup_env_ALL", "all", "gurup_conn_ALL", "all", "gurup_profile_ALL", "",
				"gurup_env_0", "Test", "gurup_conn_0", "main", "gurup_profile_0", "VP" );
		assertTrue( b.contains( "Guru Profile Assignment Updated Successfully" ) && b.contains( "<option selected>VP</option>" ), b );
		assertTrue( Files.readString( ts.dataDir.resolve( "users/adm.grp" ) ).contains( "profile=\"VP\"" ) );
		b = ts.post( "/karmadbi", "action", "run", "db_action", "RUN GURU", "Connection", "Vault", "env", "Test", "guruitem", "one.xml" ).body();
		// The guru run now connects with VP's account, shown by current_user() in vault_who.
		assertTrue( b.contains( "vault_who" ) && b.contains( DBUSER + "@" ), b );
		b = adm( "aupro_del", "otitle", "VP", "title", "VP", "dbuser", DBUSER, "passwd", DBPW );
		// VP is now used by a guru assignment, so its delete is refused.
		assertTrue( b.contains( "used by Guru Environment/Connection" ), b );
		// a connection id mapped to a connection the guru does not hold fails the test
		Path menu = ts.dataDir.resolve( "guru/vault/guruMenu.xml" );
		// Adds a map from id zed to a connection named gone, which the guru's connectionList does
		// not hold.
		Files.writeString( menu, Files.readString( menu ).replace( "connection=\"maria\"/>", "connection=\"maria\"/><connectionMap connectionId=\"zed\" connection=\"gone\"/>" ) );
		b = adm( "aguruconns_test", "aguru_conn_edit", "Vault", "gurup_env_0", "Test", "gurup_conn_0", "main", "gurup_profile_0", "VP" );
		assertFalse( b.contains( "Guru Profile Assignment Test Successful" ), b );
	}

	@Test
	void usersAndEditUser() throws Exception {
		user( "bob", "", false );
		// bob gets a connection file so listuserconn has an entry to show.
		Files.writeString( ts.dataDir.resolve( "users/bob.dbs" ), "<connectionList><connectionInfo title=\"bobconn\" type=\"MySql\" url=\""
				+ MARIA + "\" account=\"x\" password=\"y\"><attributes/><shares/></connectionInfo></connectionList>" );
		String b = adm( "users" );
		// adm and bob are both Active.
		assertTrue( b.contains( "Total Users: 2 -  Active Users: 2" ) && b.contains( "name=U_S_bob" ), b );
		// U_S_ and U_C_ followed by a user name set that user's status and AllowConnection.
		adm( "users_save", "U_S_bob", "Inactive", "U_C_bob", "No", "user_delete", "", "user_edit", "" );
		// The test expects bob at index 1 of users.xml, after adm.
		assertEquals( "Inactive", KarmaDBiXmlReader.crUserList( ts.dataDir.resolve( "users/users.xml" ).toString() ).getUserInfo().get( 1 ).getStatus() );
		assertEquals( "No", KarmaDBiFactory.getUserInfo( "bob" ).getAllowConnection() );
		assertTrue( adm( "listuserconn" ).contains( "bobconn" ) );

		// Empty userSel adds a new user, and karmadbi_user Yes becomes AllowConnection Yes.
		b = adm( "edituserSave", "userSel", "", "user_delete", "", "user", "carl", "passwd", "c1", "passwd2", "c1", "name", "Carl",
				"email", "c@x", "groups", "", "status", "Pending", "karmadbi_user", "Yes" );
		assertTrue( b.contains( "New KarmaDBi ID Added" ), b );
		UserInfo carl = KarmaDBiFactory.getUserInfo( "carl" );
		assertEquals( "Pending", carl.getStatus() );
		assertEquals( "Yes", carl.getAllowConnection() );
		b = adm( "edituser", "user", "carl" );
		assertTrue( b.contains( "name=name value=\"Carl\"" ) && b.contains( "<option selected class=Pending" )
				&& b.contains( "name=karmadbi_user value=Yes  checked" ), b );
		// Without karmadbi_user the edit sets AllowConnection to No, admin_access Yes makes carl
		// an admin, and c2 replaces c1 even without passwd2.
		adm( "edituserSave", "userSel", "carl", "user_delete", "", "user", "carl", "passwd", "c2", "name", "Carl Two", "email", "c2@x",
				"groups", "", "status", "Active", "default_output", "Text", "output_paging", "5", "sql_lim", "50", "elapsedtime", "Yes",
				"admin_access", "Yes" );
		carl = KarmaDBiXmlReader.crUserList( ts.dataDir.resolve( "users/users.xml" ).toString() ).getUserInfo().stream()
				.filter( u -> u.getUser().equals( "carl" ) ).findFirst().get();
		assertEquals( "Carl Two", carl.getName() );
		assertEquals( "Active", carl.getStatus() );
		assertEquals( "Yes", carl.getAdmin() );
		assertEquals( "No", carl.getAllowConnection() );
		assertEquals( "Text", carl.getDefaultOutput() );
		assertTrue( JCrypt.equals( "c2", carl.getPasswd() ) );
		// A user_delete naming the selected user removes it from the factory and from users.xml.
		adm( "edituserSave", "userSel", "carl", "user_delete", "carl" );
		assertNull( KarmaDBiFactory.getUserInfo( "carl" ) );
		assertFalse( Files.readString( ts.dataDir.resolve( "users/users.xml" ) ).contains( "carl" ) );
	}

	@Test
	void groups() throws Exception {
		adm( "groups_save", "group_delete", "", "group_renameid", "", "group_newname", "", "group_addname", "ops" );
		adm( "groups_save", "group_delete", "", "group_renameid", "", "group_newname", "", "group_addname", "dev" );
		String g = Files.readString( ts.dataDir.resolve( "users/groups.xml" ) );
		// Adding ops and then dev gives them ids 1001 and 1002, in the order added.
		assertTrue( g.contains( "id=\"1001\" name=\"ops\"" ) && g.contains( "id=\"1002\" name=\"dev\"" ), g );
		// Renames group 1002 to devs; the id stays.
		adm( "groups_save", "group_delete", "", "group_renameid", "1002", "group_newname", "devs", "group_addname", "" );
		user( "bob", "1001", false );
		String b = adm( "grouplist" );
		// Cuts each group's table row from its name to the next </tr>, so the checks below look at
		// that row only.
		String ops = b.substring( b.indexOf( ">ops<" ), b.indexOf( "</tr>", b.indexOf( ">ops<" ) ) );
		String devs = b.substring( b.indexOf( ">devs<" ), b.indexOf( "</tr>", b.indexOf( ">devs<" ) ) );
		// ops is bob's group, so its row says it cannot be removed; the unused devs row sets
		// group_delete to 1002.
		assertTrue( ops.contains( "cannot be removed as it is currently in use" ), b );
		assertTrue( devs.contains( "document.dform.group_delete.value='1002'" ), b );
		adm( "groups_save", "group_delete", "1002", "group_renameid", "", "group_newname", "", "group_addname", "" );
		g = Files.readString( ts.dataDir.resolve( "users/groups.xml" ) );
		assertTrue( g.contains( "name=\"ops\"" ) && ! g.contains( "devs" ), g );
	}

	@Test
	void outputFormats() throws Exception {
		String viewer = "com.obnotra.karmadbi.format.ResultSetTextViewer";
		// Registers a viewer class under a title; show makes it a choice on the SQL page.
		adm( "aoutform_add", "otitle", "", "outform_title", "Plain Text", "outform_classname", viewer, "outform_showhide", "show" );
		assertTrue( Files.readString( ts.dataDir.resolve( "info/outputFormat.xml" ) ).contains( "name=\"Plain Text\"" ) );
		assertTrue( adm( "aoutform_list" ).contains( "OutputFormat=Plain+Text'>Plain Text</a>" ) );
		String b = adm( "aoutform_view", "OutputFormat", "Plain Text" );
		assertTrue( b.contains( "name=outform_classname value=\"" + viewer + "\"" ) && b.contains( "value=show  checked" ), b );
		assertTrue( ts.get( "/karmadbi?action=sql" ).body().contains( "<option value='Plain Text' >" ) );
		// The update renames and hides the format and the edit renames it again; a hidden format
		// is absent from the SQL page.
		adm( "aoutform_upd", "otitle", "Plain Text", "outform_title", "Plain", "outform_classname", viewer, "outform_showhide", "hide" );
		adm( "aoutform_edit", "otitle", "Plain", "outform_title", "Plain2", "outform_classname", viewer, "outform_showhide", "hide" );
		String sql = ts.get( "/karmadbi?action=sql" ).body();
		assertFalse( sql.contains( "Plain" ), sql );
		assertTrue( Files.readString( ts.dataDir.resolve( "info/outputFormat.xml" ) ).contains( "name=\"Plain2\"" ) );
		adm( "aoutform_del", "otitle", "Plain2", "outform_title", "Plain2", "outform_classname", viewer, "outform_showhide", "hide" );
		assertFalse( Files.readString( ts.dataDir.resolve( "info/outputFormat.xml" ) ).contains( "Plain" ) );
	}

	@Test
	void driversAddedAndUsed() throws Exception {
		// Driver fields shared by add, update and edit; the url, fnc and sql values end up as
		// conInfo.xtm, fnc.xtm and sql.xtm in the driver's folder.
		String[] pg = { "drivers_driver", "org.postgresql.Driver", "drivers_meta", "com.obnotra.karmadbi.db.SimpleDBMetaData",
				"drivers_datein", "", "drivers_date", "yyyy-MM-dd", "drivers_dt", "yyyy-MM-dd HH:mm:ss", "drivers_showhide", "show",
				"drivers_url", "jdbc:postgresql://host:port/db", "drivers_fnc", "now()", "drivers_sql", "select 1" };
		// Empty oname adds a new driver; when set, it names the driver being changed.
		List<String> nv = new ArrayList<>( List.of( "oname", "", "drivers_name", "PostgreSQL" ) );
		nv.addAll( Arrays.asList( pg ) );
		adm( "adrivers_add", nv.toArray( new String[0] ) );
		String di = Files.readString( ts.dataDir.resolve( "info/driverInfo.xml" ) );
		assertTrue( di.contains( "name=\"PostgreSQL\"" ) && di.contains( "driver=\"org.postgresql.Driver\"" ), di );
		Path dir = ts.dataDir.resolve( "info/drivers/PostgreSQL" );
		assertEquals( "jdbc:postgresql://host:port/db", Files.readString( dir.resolve( "conInfo.xtm" ) ) );
		assertEquals( "now()", Files.readString( dir.resolve( "fnc.xtm" ) ) );
		assertEquals( "select 1", Files.readString( dir.resolve( "sql.xtm" ) ) );
		String b = adm( "adrivers_view", "Driver", "PostgreSQL" );
		assertTrue( b.contains( "name=drivers_url rows=4 cols=70>jdbc:postgresql://host:port/db" )
				&& b.contains( "<option selected>PostgreSQL</option>" ), b );
		assertTrue( adm( "adrivers_list" ).contains( "Driver=PostgreSQL'>PostgreSQL</a>" ) );
		b = conn( "aconn_add", "", "pg", "PostgreSQL", PG, DBUSER, DBPW, "Account", "", "Private" );
		assertTrue( b.contains( "Connection Added Successfully" ), b );
		assertTrue( runSql( "pg", "select 'pg says hi' as greeting" ).contains( "pg says hi" ) );

		nv = new ArrayList<>( List.of( "oname", "PostgreSQL", "drivers_name", "Postgres" ) );
		nv.addAll( Arrays.asList( pg ) );
		// Only the sql text changes, so the rewritten sql.xtm can be told apart.
		nv.set( nv.indexOf( "select 1" ), "select 2" );
		adm( "adrivers_upd", nv.toArray( new String[0] ) );
		// The rename moves the folder, so the PostgreSQL folder is gone.
		assertFalse( Files.exists( dir ) );
		assertEquals( "select 2", Files.readString( ts.dataDir.resolve( "info/drivers/Postgres/sql.xtm" ) ) );
		// Index 1 is oname's value, now the current name Postgres.
		nv.set( 1, "Postgres" );
		nv.set( nv.indexOf( "now()" ), "now2()" );
		adm( "adrivers_edit", nv.toArray( new String[0] ) );
		assertEquals( "now2()", Files.readString( ts.dataDir.resolve( "info/drivers/Postgres/fnc.xtm" ) ) );
		adm( "adrivers_del", nv.toArray( new String[0] ) );
		// The delete removes both the driver's folder and its entry in driverInfo.xml.
		assertFalse( Files.exists( ts.dataDir.resolve( "info/drivers/Postgres" ) ) );
		assertFalse( Files.readString( ts.dataDir.resolve( "info/driverInfo.xml" ) ).contains( "Postgres" ) );
	}

	@Test
	void auditsOfSqlAndGuruRuns() throws Exception {
		// Audit folders are set only when none is configured, and both flags are switched off in
		// finally so later tests do not audit.
		if ( Logger.getGlobalAuditDirectory() == null ) Logger.setGlobalAuditDirectory( Files.createTempDirectory( "audit" ).toString() );
		if ( Logger.getGlobalGuruAuditDirectory() == null ) Logger.setGlobalGuruAuditDirectory( Logger.getGlobalAuditDirectory() );
		Logger.setGlobalAuditFlag( true );
		Logger.setGlobalGuruAuditFlag( true );
		// The audit file names end in the current month as yyyyMM, after audit. or guruAudit.
		String month = new SimpleDateFormat( "yyyyMM" ).format( new Date() );
		try {
			vault();
			conn( "aconn_add", "", "m1", "MySql", MARIA, DBUSER, DBPW, "Account", "", "Private" );
			// nanoTime makes the marker unique, so the audit view finds this run and no earlier
			// one.
			String mark = "audit_mark_" + System.nanoTime();
			assertTrue( runSql( "m1", "select '" + mark + "' as m" ).contains( mark ) );
			adm( "aguruconns_save", "aguru_conn_edit", "Vault", "gurup_env_0", "Test", "gurup_conn_0", "main", "gurup_profile_0", "VP" );
			ts.post( "/karmadbi", "action", "run", "db_action", "RUN GURU", "Connection", "Vault", "env", "Test", "guruitem", "one.xml" );

			String b = adm( "audit" );
			assertTrue( b.contains( "value='audit." + month + "'" ), b );
			// avf4 filters on the SQL text and highlights the match; avf1 filters on the user.
			b = adm( "auditView", "afile", "audit." + month, "avf4", mark );
			assertTrue( b.contains( "<span class=highlightText>" + mark + "</span>" ) && b.contains( ">adm<" ), b );
			b = adm( "sauditView", "afile", "audit." + month, "avf1", "adm" );
			// The summary view links back to auditView with autorun=Y and the same filter.
			assertTrue( b.contains( "adm_action=auditView&afile=audit." + month + "&autorun=Y&avf1=adm" ), b );
			b = adm( "gaudit" );
			assertTrue( b.contains( "value='guruAudit." + month + "'" ), b );
			b = adm( "gauditView", "gafile", "guruAudit." + month, "avf1", "adm" );
			assertTrue( b.contains( "<span class=highlightText>adm</span>" ) && b.contains( ">One<" ), b );
			b = adm( "sgauditView", "gafile", "guruAudit." + month, "avf1", "adm" );
			// The guru summary link also carries avf3 with the item label One.
			assertTrue( b.contains( "adm_action=gauditView&gafile=guruAudit." + month + "&autorun=Y&avf3=One&avf1=adm" ), b );
		} finally {
			Logger.setGlobalAuditFlag( false );
			Logger.setGlobalGuruAuditFlag( false );
		}
	}

	@Test
	void statusKeyAndProcesses() throws Exception {
		assertTrue( adm( "stat" ).contains( "Number of Active Threads" ) );
		// The test key fails validation, yet the key page still shows its site and a user count of
		// 0.
		KeyReader kr = new KeyReader( TestSupport.NOT_A_KEY );
		assertFalse( kr.validate() );
		String b = adm( "key" );
		assertTrue( b.contains( "<b>Site:</td> <td>" + kr.getServer() + "</td>" ) && b.contains( "<b>Number of Users:</td> <td>0</td>" ), b );
		b = adm( "procs" );
		// The procs page lists adm's own running admin request.
		assertTrue( b.contains( "<td>adm</td>" ) && b.contains( "<td>Yes</td>" ), b );
	}
}
