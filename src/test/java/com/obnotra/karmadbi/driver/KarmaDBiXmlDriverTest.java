/*
 * Tests the XML-backed JDBC driver end to end. Result documents are written with KarmaDBiXmlIo
 * into the document root of the file server that ServerFixture starts. They are then opened
 * through DriverManager, with the document's path used as the query text. The first test covers
 * column metadata, typed getters, the order of results and update counts, and a missing document.
 * The second checks that writing, reading back and writing again gives the same bytes.
 */
package com.obnotra.karmadbi.driver;

import static org.junit.jupiter.api.Assertions.*;

import com.obnotra.karmadbi.driver.entities.KarmaDBiDataResult;
import com.obnotra.karmadbi.driver.entities.KarmaDBiResultSet;
import com.obnotra.miniserver.server.ServerFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class KarmaDBiXmlDriverTest {

  /** Documents served by the program's own file server are read as JDBC results through DriverManager. */
  @Test
  void queryThroughServedDocument() throws Exception {
    // The query strings below are paths under the server's root, so the documents go into the
    // karmadbi/docs folder there.
    File docs = ServerFixture.docRoot().resolve("karmadbi/docs").toFile();
    docs.mkdirs();
    // The date check below needs the row's date to fall between this instant and the moment it is
    // read, so the time is taken before the document is built.
    long before = System.currentTimeMillis();
    KarmaDBiXmlIo.write(KarmaDBiDriverTest.createKarmaDBiDataResult(), new FileOutputStream(new File(docs, "x1.xml")));
    // This second document holds a single result that carries only an update count of 3 and no
    // rows.
    KarmaDBiDataResult update = new KarmaDBiDataResult();
    KarmaDBiResultSet count = new KarmaDBiResultSet();
    count.setUpdateCount(3);
    update.add(count);
    KarmaDBiXmlIo.write(update, new FileOutputStream(new File(docs, "u.xml")));
    // The server is started only after both documents exist on disk.
    int port = ServerFixture.start();

    // Loading the class lets DriverManager find the driver for the jdbc:karmadbi:xml URL.
    Class.forName("com.obnotra.karmadbi.driver.KarmaDBiXmlDriver");
    // A URL of another scheme must give null, as the JDBC contract for connect requires, so that
    // DriverManager can move on to other drivers.
    assertNull(new KarmaDBiXmlDriver().connect("jdbc:postgresql://127.0.0.1/x", null));
    try (Connection con = DriverManager.getConnection("jdbc:karmadbi:xml://127.0.0.1:" + port + "/", "USERNAME", null);
        Statement stmt = con.createStatement()) {
      ResultSet rs = stmt.executeQuery("karmadbi/docs/x1.xml");
      // While the current result is a result set, JDBC reports an update count of -1.
      assertEquals(-1, stmt.getUpdateCount());
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(4, md.getColumnCount());
      assertEquals("Column #1", md.getColumnLabel(1));
      assertEquals(Types.VARCHAR, md.getColumnType(1));
      assertEquals("Column #4", md.getColumnLabel(4));
      assertEquals(Types.DATE, md.getColumnType(3));
      assertTrue(rs.next());
      // The angle brackets have to survive being escaped in the XML and read back.
      assertEquals("This is row <1> column 1", rs.getString(1));
      assertFalse(rs.wasNull());
      long date = rs.getDate(3).getTime();
      assertTrue(date >= before && date <= System.currentTimeMillis());
      assertNotNull(rs.getTime(4));
      assertTrue(rs.next());
      assertEquals("This is row 2 column 2", rs.getString(2));
      assertFalse(rs.next());
      assertSame(stmt, rs.getStatement());
      // DBAction's result loop ends here
      assertFalse(stmt.getMoreResults());
      assertEquals(-1, stmt.getUpdateCount());
      assertTrue(rs.isClosed());

      // execute returns false because the first result of u.xml is an update count, not rows.
      assertFalse(stmt.execute("karmadbi/docs/u.xml"));
      assertNull(stmt.getResultSet());
      assertEquals(3, stmt.getUpdateCount());
      assertFalse(stmt.getMoreResults());
      assertEquals(-1, stmt.getUpdateCount());

      // A document the server does not have must surface as an SQLException.
      assertThrows(SQLException.class, () -> stmt.executeQuery("karmadbi/docs/none.xml"));
    }
  }

  /** KarmaDBiDriverTest's round trip: what is read back writes the same document again. */
  @Test
  void writeReadRoundTrip() throws Exception {
    ByteArrayOutputStream first = new ByteArrayOutputStream();
    KarmaDBiXmlIo.write(KarmaDBiDriverTest.createKarmaDBiDataResult(), first);
    KarmaDBiDataResult idr = KarmaDBiXmlIo.read(new ByteArrayInputStream(first.toByteArray()));
    assertEquals("This is row <1> column 1", idr.getResultSet(0).getDataRow(0).get(0));
    ByteArrayOutputStream second = new ByteArrayOutputStream();
    KarmaDBiXmlIo.write(idr, second);
    // Decoding as ISO-8859-1 maps every byte to one character, so the comparison is byte for byte
    // and cannot fail on decoding.
    assertEquals(first.toString("ISO-8859-1"), second.toString("ISO-8859-1"));
  }
}
