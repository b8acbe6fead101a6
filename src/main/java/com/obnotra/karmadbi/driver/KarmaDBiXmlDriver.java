package com.obnotra.karmadbi.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for result documents served over HTTP. The URL jdbc:karmadbi:xml://host:port/ gives
 * a connection whose queries are paths below http://host:port/. Loading the class registers it.
 */
public class KarmaDBiXmlDriver implements Driver {

  public static final String URL_PREFIX = "jdbc:karmadbi:xml:";

  static {
    try {
      DriverManager.registerDriver(new KarmaDBiXmlDriver());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return url.startsWith(URL_PREFIX);
  }

  /**
   * Returns null for another driver's URL. The user and password in info are not used.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    return new KarmaDBiXmlConnection("http:" + url.substring(URL_PREFIX.length()));
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  public DriverPropertyInfo[] getPropertyInfo(String a, Properties b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

}
