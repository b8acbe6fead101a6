/*
 * Builds a table, an index, a view and a procedure on each connection in CONNS once for the whole
 * class, then checks the FIND pages, SCHEMA, PROCDEF, PROCINP and PROCRUN against them, and drops
 * them all at the end. act posts one RUN SQL request with a chosen db_action and connection and
 * returns the page body, and has asserts that every given fragment appears in it. The setup
 * statements are split on "|" rather than ";" because the MariaDB procedure body contains
 * semicolons. The teardown drops the procedure and the view before the table the view reads from.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FIND FIELD/OBJECT/TABLE/VIEW/PROC, SCHEMA, PROCDEF, PROCINP and PROCRUN on PostgreSQL and MariaDB. */
class SqlObjectsTest {

	static TestSupport ts;
	/** PostgreSQL runs procedures with CALL only in this call mode of its driver. */
	static final String[] CONNS = { "pgcall", "maria" };
	/**
	 * Each entry pairs by index with CONNS: the PostgreSQL version returns s through an inout
	 * parameter, and the MariaDB version uses an out parameter and also selects a result set. Both
	 * set s to twice a.
	 */
	static final String[] PROCS = {
		"create procedure sqlobjectstest_p(a integer, inout s integer) language plpgsql as 'begin s := a * 2; end'",
		"create procedure sqlobjectstest_p(in a int, out s int) begin select a * 2 as twice; set s = a * 2; end" };

	@BeforeAll
	static void setUp() throws Exception {
		// The pgcall connection is added on top of the standard ones, with the driver's call mode
		// set in its URL.
		ts = SqlPageTest.start( "objects", SqlPageTest.connection( "pgcall", "PostgreSQL", SqlPageTest.PG + "?escapeSyntaxCallMode=callIfNoReturn" ) );
		for ( int i = 0; i < CONNS.length; i++ ) {
			SqlPageTest.run( ts, CONNS[i], "create table sqlobjectstest_t (id int primary key, objname varchar(10)) | "
					+ "create index sqlobjectstest_i on sqlobjectstest_t (objname) | "
					+ "create view sqlobjectstest_v as select id from sqlobjectstest_t | " + PROCS[i], "query_delimiter", "|" );
		}
	}

	@AfterAll
	static void tearDown() throws Exception {
		for ( String c : CONNS ) {
			SqlPageTest.run( ts, c, "drop procedure sqlobjectstest_p; drop view sqlobjectstest_v; drop table sqlobjectstest_t" );
		}
	}

	static String act( String conn, String dbAction, String... more ) throws Exception {
		String[] nv = { "action", "run", "db_action", dbAction, "Connection", conn };
		// The fixed name/value pairs come first and the extra ones are appended after them, giving
		// one flat array of alternating names and values.
		String[] all = Arrays.copyOf( nv, nv.length + more.length );
		System.arraycopy( more, 0, all, nv.length, more.length );
		return ts.post( "/karmadbi", all ).body();
	}

	static void has( String body, String... parts ) {
		for ( String p : parts ) {
			assertTrue( body.contains( p ), p + "\n" + body );
		}
	}

	@Test
	void findAndSchema() throws Exception {
		for ( String c : CONNS ) {
			has( act( c, "FIND FIELD", "db_data_sel", "objname" ), "Fields Found for <i>objname</i>", "<tr class=schema><td>objname",
					"db_action=SCHEMA&db_data=" );
			String tables = act( c, "FIND TABLE", "db_data_sel", "sqlobjectstest%" );
			has( tables, "Tables Found for <i>sqlobjectstest%</i>", ">sqlobjectstest_t</a>", ">sqlobjectstest_v</a>" );
			// tabletypenm VIEW limits the search to views, so the table must not show up.
			String views = act( c, "FIND VIEW", "db_data_sel", "sqlobjectstest%", "tabletypenm", "VIEW" );
			has( views, ">sqlobjectstest_v</a>" );
			assertFalse( views.contains( ">sqlobjectstest_t</a>" ), c );
			has( act( c, "FIND PROC", "db_data_sel", "sqlobjectstest%" ), "Procedures Found for", "db_action=PROCINP&db_data=",
					">sqlobjectstest_p</a>" );
			has( act( c, "FIND OBJECT", "db_data_sel", "sqlobjectstest%" ), "Tables Found for", "Fields Found for", "Procedures Found for" );
			has( act( c, "SCHEMA", "db_data", "sqlobjectstest_t" ), "Schema for <i>sqlobjectstest_t</i>", "CREATE TABLE sqlobjectstest_t (",
					"PRIMARY KEY (id)", "CREATE INDEX sqlobjectstest_i ON sqlobjectstest_t(  objname" );
			has( act( c, "PROCDEF", "db_data", "sqlobjectstest_p" ), "Procedure Definition for <i>sqlobjectstest_p</i>",
					"CREATE PROCEDURE sqlobjectstest_p (" );
			// a SCHEMA of a name that is no table shows the procedure's implementation, as PROCINP does
			for ( String a : new String[] { "PROCINP", "SCHEMA" } ) {
				has( act( c, a, "db_data", "sqlobjectstest_p" ), "Procedure implementation for <i>sqlobjectstest_p</i>",
						c.equals( "maria" ) ? "select a * 2 as twice" : "CREATE PROCEDURE sqlobjectstest_p (" );
			}
		}
	}

	@Test
	void procedureFormAndRun() throws Exception {
		for ( String c : CONNS ) {
			has( act( c, "PROCRUN", "procnm", "sqlobjectstest_p" ), "Enter Procedure Parameters for: sqlobjectstest_p",
					"<input  class=runproc name=pc_a" );
			// With runmode Y the procedure is actually run rather than showing the form; with a =
			// 21 both versions return s = 42.
			String run = act( c, "PROCRUN", "procnm", "sqlobjectstest_p", "runmode", "Y", "pc_a", "21", "pc_s", "0", "default_output", "Html - Pre" );
			has( run, "<td class=runproc >s</td><td class=runproc >" + ( c.equals( "maria" ) ? "OUT" : "IN/OUT" ) + "</td><td class=runproc >42</td>" );
			if ( c.equals( "maria" ) ) {
				// the result set of the procedure with its row count and elapsed time, then the call's update count
				has( run, "42", "<b>1 row(s) retrieved</b>\n<i> Elapsed Runtime:00:", "<b>0 row(s) affected</b>" );
			}
		}
	}
}
