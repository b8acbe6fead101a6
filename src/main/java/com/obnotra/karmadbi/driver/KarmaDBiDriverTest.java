/*
 * Exercises the KarmaDBi XML serializer and its JDBC driver from a single main method. An
 * in-memory data result with one result set of four columns and two rows is written to an XML
 * file, read back, and the read copy written to a second file so the two files can be compared. A
 * separate step registers the XML driver with DriverManager, lists the registered drivers, opens a
 * connection to a jdbc:karmadbi:xml URL and runs a query whose text is a document path, printing
 * two columns per row. Every step prints its exceptions instead of throwing them.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiColumnMetaData;
import com.obnotra.karmadbi.driver.entities.KarmaDBiDataResult;
import com.obnotra.karmadbi.driver.entities.KarmaDBiDataRow;
import com.obnotra.karmadbi.driver.entities.KarmaDBiResultSet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class KarmaDBiDriverTest
{
    public static void main(String[] args)
    {
        // Both steps catch their own exceptions, so the connection test still runs when the XML
        // round trip fails.
        testXmlReadWrite();
        connectTest();
    }

    public static void testXmlReadWrite()
    {

        String driverDir = "C:/Documents and Settings/jdoe/My Documents/workspace-karmadbi/KarmaDBi/com/obnotra/karmadbi/driver/";
        String filename = driverDir + "x1.xml";
        String f2 = driverDir + "x2.xml";

        try (FileOutputStream fos = new FileOutputStream(filename))
        {
            KarmaDBiXmlIo.write(createKarmaDBiDataResult(), fos);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }

        // Stays null when the read fails, and the rewrite below still runs with that null value.
        KarmaDBiDataResult idr = null;
        try (FileInputStream fis = new FileInputStream(filename))
        {
            idr = KarmaDBiXmlIo.read(fis);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }

        // rewrite x2 .xml
        try (FileOutputStream fos = new FileOutputStream(f2))
        {
            // Writing back exactly what was read makes x2 a round-trip copy of x1, so any
            // difference between the files comes from the write and read steps.
            KarmaDBiXmlIo.write(idr, fos);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }

    public static KarmaDBiDataResult createKarmaDBiDataResult()
    {
        KarmaDBiDataResult idr = new KarmaDBiDataResult();

        // one result set
        KarmaDBiResultSet irs = new KarmaDBiResultSet();

        // One instant feeds both rows, so columns 3 and 4 hold equal values in row 1 and row 2.
        Date dt = new Date();

        // one meta data
        KarmaDBiColumnMetaData md1 = new KarmaDBiColumnMetaData();
        md1.setDisplaySize(20);
        md1.setLabel("Column #1");
        md1.setName("Col_1");
        md1.setType(Types.VARCHAR);
        md1.setClassName("java.lang.String");
        md1.setPrecision(0);
        md1.setScale(0);
        // The metadata indices 0 to 3 here are the same indices the data rows use when setting
        // their values.
        irs.addMetaData(0, md1);

        // one meta data
        KarmaDBiColumnMetaData md2 = new KarmaDBiColumnMetaData();
        md2.setDisplaySize(30);
        md2.setLabel("Column #2");
        md2.setName("Col_2");
        md2.setType(Types.VARCHAR);
        md2.setClassName("java.lang.String");
        md2.setPrecision(0);
        md2.setScale(0);
        irs.addMetaData(1, md2);

        // one meta data
        KarmaDBiColumnMetaData md3 = new KarmaDBiColumnMetaData();
        md3.setDisplaySize(30);
        md3.setLabel("Column #3");
        md3.setName("Col_3");
        md3.setType(Types.DATE);
        md3.setClassName("java.util.Date");
        md3.setPrecision(0);
        md3.setScale(0);
        irs.addMetaData(2, md3);

        // one meta data
        KarmaDBiColumnMetaData md4 = new KarmaDBiColumnMetaData();
        md4.setDisplaySize(30);
        md4.setLabel("Column #4");
        md4.setName("Col_4");
        md4.setType(Types.TIME);
        md4.setClassName("java.sql.Time");
        md4.setPrecision(0);
        md4.setScale(0);
        irs.addMetaData(3, md4);

        // one data row
        KarmaDBiDataRow data1 = new KarmaDBiDataRow();
        // The angle brackets put XML markup characters into a value, so this text only survives
        // the round trip if the write and read handle escaping.
        data1.set(0, "This is row <1> column 1");
        data1.set(1, "This is row 1 column 2");
        data1.set(2, dt);
        // The value is built from the same milliseconds as the date, and it matches the
        // java.sql.Time class name declared for column 4.
        data1.set(3, new Time(dt.getTime()));
        irs.addDataRow(data1);

        // one data row
        KarmaDBiDataRow data2 = new KarmaDBiDataRow();
        data2.set(0, "This is row 2 column 1");
        data2.set(1, "This is row 2 column 2");
        data2.set(2, dt);
        data2.set(3, new Time(dt.getTime()));
        irs.addDataRow(data2);

        idr.add(irs);

        return idr;
    }

    public static void connectTest()
    {

        try
        {
            // Sends DriverManager's log output to standard output.
            DriverManager.setLogWriter(new java.io.PrintWriter(System.out));
            // The driver is registered here directly, and the class is then loaded by name.
            DriverManager.registerDriver(new KarmaDBiXmlDriver());
            Class.forName("com.obnotra.karmadbi.driver.KarmaDBiXmlDriver");

            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements())
            {
                System.out.println("DriverManager.getDrivers():" + drivers.nextElement());
            }

            String url = "jdbc:karmadbi:xml://localhost:9654/";
            // Holds null when the system property is not set.
            String password = System.getProperty("dummy");
            try (Connection con = DriverManager.getConnection(url, "USERNAME", password);
                    Statement stmt = con.createStatement())
            {
                // The query text is a path to an XML document, not SQL.
                ResultSet resultSet = stmt.executeQuery("karmadbi/docs/x1.xml");
                System.out.println("Got results!");
                while (resultSet.next())
                {
                    String data = resultSet.getString(1);
                    // Column 3 is the date column, and String.valueOf prints "null" when the
                    // column has no value.
                    String dt = String.valueOf(resultSet.getDate(3));
                    System.out.println("LOOP:" + data + " " + dt);
                }

            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        // Runs after the connection and statement are closed, and also when the block above ended
        // in an exception.
        KarmaDBiXmlConnection.requestQuery();

    }
}
