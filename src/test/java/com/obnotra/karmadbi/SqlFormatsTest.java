/*
 * Sends one fixed query through RUN SQL on the pg connection in every output format and checks
 * each reply's content type and a fragment typical of that format. The formats in FORMATS are read
 * as text; JSON and Excel - XLSX are fetched as bytes through download and parsed with Gson and
 * Apache POI. Runs of spaces are collapsed on both sides before comparing, so the padding width of
 * a column does not matter. A second test adds an insert after a query to see where its row count
 * lands in a workbook and in JSON.
 */
package com.obnotra.karmadbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.obnotra.karmadbi.TestSupport.Reply;
import com.obnotra.karmadbi.format.OutputFormat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** RUN SQL in every output format of outputFormat.xml. */
class SqlFormatsTest {

	/**
	 * The query mixes a string that needs HTML escaping, a number and a date, so each format shows
	 * whether it escapes: the HTML formats give A&amp;B, while Text and Insert Statements -
	 * Compact Text keep A&B.
	 */
	static final String SQL = "select 'A&B' as v, 7 as n, date '2024-03-15' as d";

	/** The content type and a distinctive part of each format's output for SQL on PostgreSQL. */
	static final String[][] FORMATS = {
		{ "Html - Table", "text/html", "<td class=\"rsodd\" align=left style='white-space: nowrap' >A&amp;B </td>" },
		{ "Html - Div Table", "text/html", "<div class='divTableCell rsodd' style='text-align:left;'>A&amp;B </div>" },
		{ "Html - Clean Table", "text/html", "<table class=\"table table-bordered table-hover table-striped table-sm\">" },
		{ "Html - Pre", "text/html", "</b> \n A&amp;B " },
		{ "Html - Pre Stripe", "text/html", "<span class=rsodd> A&amp;B " },
		{ "Html - Pre Vertical Stripe", "text/html", "<span class=rsodd> A&amp;B </span><span class=rseven>" },
		{ "Text", "text/plain", "\n A&B " },
		{ "BCP", "text/plain", "v|n|d\nA&amp;B|7|2024-03-15\n1 row(s) retrieved" },
		{ "BCP+", "text/plain", "v|n|d|\nA&amp;B|7|2024-03-15|\n" },
		{ "Excel", "application/vnd.ms-excel", ".rseven {background-color: #99CCFF;}" },
		{ "MS Word", "application/msword", ">A&amp;B </td>" },
		{ "XML", "text/html", "<datarow><field name=\"v\">A&amp;B </field>" },
		{ "Insert Statements", "text/html", "insert into INSERT_TABLE ( \n                v, \n" },
		{ "Insert Statements - Compact", "text/html", "insert into INSERT_TABLE ( v, n, d) values \n                ( 'A&amp;B', 7, '2024-03-15');" },
		{ "Insert Statements - Compact Text", "text/plain", "( 'A&B', 7, '2024-03-15');" },
		{ "Multi Row Set", "text/html", "v</a>:</td><td class=rsodd >\nA&amp;B</td>" },
		{ "Guru Creator", "text/html", "<sql >\n" + SQL + "\n</sql>" },
		{ "Guru Report", "text/html", "layer-background-color:white;\"></DIV>\n<div id=\"guruReport\" >" },
	};

	static byte[] download( TestSupport ts, String format, String sql ) throws Exception {
		// elapsedtime is Yes only in these downloads, which is why the workbook gets an Elapsed
		// Runtime row below the row count.
		return ts.postBytes( "/karmadbi", "action", "run", "db_action", "RUN SQL", "Connection", "pg", "elapsedtime", "Yes", "default_output", format, "db_data", sql );
	}

	@Test
	@Timeout( 120 )
	void everyOutputFormat() throws Exception {
		TestSupport ts = SqlPageTest.start( "formats" );
		List<OutputFormat> all = KarmaDBiFactory.getOutputFormatList().getOutputFormat();
		// The format list must hold exactly two more entries than FORMATS, so a format added to
		// outputFormat.xml fails this count until it gets a row in FORMATS.
		assertEquals( FORMATS.length + 2, all.size() );
		for ( String[] f : FORMATS ) {
			Reply r = ts.post( "/karmadbi", "action", "run", "db_action", "RUN SQL", "Connection", "pg", "default_output", f[0], "db_data", SQL );
			String body = r.body().replaceAll( " +", " " );
			assertTrue( r.header( "Content-Type" ).startsWith( f[1] ), f[0] + " " + r.header( "Content-Type" ) );
			assertTrue( body.contains( f[2].replaceAll( " +", " " ) ), f[0] + "\n" + body );
		}

		String json = new String( download( ts, "JSON", SQL ), StandardCharsets.UTF_8 );
		// The JSON document keeps result sets under resultSets, each with a data list of row maps.
		// Every value arrives as a string, so the number 7 is compared as "7".
		Map<?, ?> rs = (Map<?, ?>) ( (List<?>) new Gson().fromJson( json, Map.class ).get( "resultSets" ) ).get( 0 );
		assertEquals( Map.of( "v", "A&B", "n", "7", "d", "2024-03-15" ), ( (List<?>) rs.get( "data" ) ).get( 0 ) );

		// An extra timestamp column checks that date-times become formatted date cells.
		try ( XSSFWorkbook wb = new XSSFWorkbook( new ByteArrayInputStream( download( ts, "Excel - XLSX", SQL + ", timestamp '2024-03-15 10:20:30' as t" ) ) ) ) {
			// In this sheet row 0 holds the headers, row 1 the data, row 2 the row count and row 3
			// the elapsed time.
			XSSFSheet s = wb.getSheet( "Result-101" );
			DataFormatter df = new DataFormatter();
			assertEquals( "v", s.getRow( 0 ).getCell( 0 ).getStringCellValue() );
			assertEquals( "A&B", s.getRow( 1 ).getCell( 0 ).getStringCellValue() );
			assertEquals( 7.0, s.getRow( 1 ).getCell( 1 ).getNumericCellValue() );
			assertEquals( "2024-03-15", df.formatCellValue( s.getRow( 1 ).getCell( 2 ) ) );
			// DataFormatter shows the timestamp cell in month/day/year order with the time of day.
			assertEquals( "03/15/2024 10:20:30", df.formatCellValue( s.getRow( 1 ).getCell( 3 ) ) );
			assertEquals( "1 row(s) retrieved", s.getRow( 2 ).getCell( 0 ).getStringCellValue() );
			assertTrue( s.getRow( 3 ).getCell( 0 ).getStringCellValue().startsWith( "Elapsed Runtime: 00:" ) );
		}
	}

	/** An insert after a query: its row count joins the same workbook and JSON document. */
	@Test
	void updateCountAfterAQuery() throws Exception {
		TestSupport ts = SqlPageTest.start( "formatsupd" );
		// The table and its first row are created before the try block, so the finally block drops
		// it even when an assertion fails.
		SqlPageTest.run( ts, "pg", "create table sqlformatstest (n int); insert into sqlformatstest values (1)" );
		try {
			String sql = "select n from sqlformatstest order by n; insert into sqlformatstest values (2)";
			try ( XSSFWorkbook wb = new XSSFWorkbook( new ByteArrayInputStream( download( ts, "Excel - XLSX", sql ) ) ) ) {
				XSSFSheet s = wb.getSheet( "Result-101" );
				assertEquals( 1.0, s.getRow( 1 ).getCell( 0 ).getNumericCellValue() );
				// Following the layout of the query's sheet (headers, one row, row count, elapsed
				// time), the insert's count falls on row 4.
				assertEquals( "1 row(s) affected", s.getRow( 4 ).getCell( 0 ).getStringCellValue() );
			}
			String json = new String( download( ts, "JSON", sql ), StandardCharsets.UTF_8 );
			// Each download runs the whole script, so the insert done by the XLSX download is
			// already there when the JSON download selects, giving rows 1 and 2. The insert adds
			// no second result set, and the int column is typed as text.
			assertEquals( "{\"resultSets\":[{\"fields\":[{\"name\":\"n\",\"type\":\"text\",\"align\":\"right\"}],\"data\":[{\"n\":\"1\"},{\"n\":\"2\"}]}],\"formatType\":\"grid\"}", json );
		} finally {
			SqlPageTest.run( ts, "pg", "drop table sqlformatstest" );
		}
	}
}
