/*
 * Runs a one-off JDBC check from the command line. init takes driver name, URL, user, password and
 * SQL from exactly five arguments. getConnection loads the driver by name and opens a connection,
 * and testConnection runs the query and prints how many rows came back. init must run first
 * because the other methods read the fields it sets. Any failure ends the process with status -1,
 * and main exits with 0 after a successful run.
 */
package com.obnotra.karmadbi.driveTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class KarmaDriveTest
{
    private String DBUrl;
    private String DBUser;
    private String DBPwd;
    private String DBDriverName;
    private String sql;

    public static void main(String[] args)
    {
        KarmaDriveTest kdt = new KarmaDriveTest();

        kdt.init(args);

        prln("java.library.path=" + System.getProperty("java.library.path"));
        prln("java.class.path=" + System.getProperty("java.class.path"));

        kdt.testConnection();

        System.exit(0);
    }

    private void testConnection()
    {
        Connection connection = null;
        try
        {
            connection = getConnection();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

        int rows = 0;

        try
        {
            // Rows are only counted, never read; closing the Statement also closes its ResultSet
            // under JDBC rules.
            Statement stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(getSql());
            System.out.println("Got results!");
            while (resultSet.next())
            {
                // count the returned rows
                rows++;
            }

            stmt.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

        prln("SQL: " + getSql());
        prln("Rows Returned: " + rows);
    }

    public Connection getConnection() throws SQLException
    {
        String acct = getDBUser();
        String pwd = getDBPwd();

        // Both user and password must be non-empty; an empty or missing one fails here before any
        // driver is loaded.
        if (acct == null || acct.length() == 0 || pwd == null || pwd.length() == 0)
        {
            throw new SQLException("Connection missing private Account/Password");
        }

        Properties props = new Properties();
        props.setProperty("user", acct);
        props.setProperty("password", pwd);
        try
        {
            // A load failure is only printed, and the connection attempt still goes ahead with
            // whatever drivers DriverManager already knows.
            Class.forName(getDBDriverName()).newInstance();
        }
        catch (Exception e)
        {
            pr(e);
        }

        StringBuffer URL = new StringBuffer(getDBUrl());

        if (getDBDriverName() != null && getDBDriverName().equals("db2"))
        {
            if (!URL.toString().endsWith(":") && !URL.toString().endsWith(";"))
                URL.append(":");

            URL.append("useJDBC4ColumnNameAndLabelSemantics=false;");
        }

        prln("Connection: getConnection URL:" + URL);
        for (Object key : props.keySet())
        {
            // The password value is masked in the log while other properties print as set.
            String value = "password".equals(key) ? "********" : props.getProperty(key.toString());
            prln("Connection: Prop: " + key + " value:" + value);
        }

        return DriverManager.getConnection(URL.toString(), props);
    }

    public void init(String[] args)
    {
        String usage = "java KarmaDriveTest.jar <driverType> <connection url> <user> <pwd> <sql>";
        if (args.length != 5)
        {
            // The argument count is appended straight after the usage text, for example
            // '...<sql>3' for three arguments.
            prln(usage + args.length);
            System.exit(-1);
        }

        setDBDriverName(args[0]);
        setDBUrl(args[1]);
        setDBUser(args[2]);
        setDBPwd(args[3]);
        setSql(args[4]);
    }

    public static void prln(String s)
    {
        System.out.println(s);
    }

    public static void pr(Exception e)
    {
        e.printStackTrace();
    }

    public String getDBUrl()
    {
        return DBUrl;
    }

    public void setDBUrl(String dBUrl)
    {
        DBUrl = dBUrl;
    }

    public String getDBUser()
    {
        return DBUser;
    }

    public void setDBUser(String dBUser)
    {
        DBUser = dBUser;
    }

    public String getDBPwd()
    {
        return DBPwd;
    }

    public void setDBPwd(String dBPwd)
    {
        DBPwd = dBPwd;
    }

    public String getDBDriverName()
    {
        return DBDriverName;
    }

    public void setDBDriverName(String dBDriver)
    {
        DBDriverName = dBDriver;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }
}
