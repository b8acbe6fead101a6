/*
 * Builds and parses HTTP cookie strings whose values are sealed with a key drawn once per run.
 * create splits a request cookie header into name/value pairs, opens any sealed value and reseals
 * it through add, so stored values are in sealed form unless sealing failed; get opens them again
 * on the way out. toString writes the sealed values, an expires attribute and, by default,
 * HttpOnly. The static helpers build GMT expiry strings and unique identifiers, and the two main
 * methods only print or compute time-zone conversions.
 */
package com.obnotra.miniserver.server;

import com.obnotra.karmadbi.util.XCrypt;
import com.obnotra.miniserver.util.Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Cookie {
  private static Logger logger = Logger.getLogger(Cookie.class);

  public static final int CK_EXP_NOW = 0;
  public static final int CK_EXP_MIDNIGHT = 1;
  public static final String HTTP_ONLY = "HttpOnly";

  /**
   * Values are stored sealed, with the _PENC_ prefix; get removes the seal.
   */
  private Hashtable<String, String> values = new Hashtable<String, String>();

  private String cookieName = null;

  /**
   * Starts at construction time; setExpire and expireCookie change it and set expireSet.
   */
  private GregorianCalendar expirationDate = new GregorianCalendar();

  private boolean expireSet = false;

  /**
   * Used only when no explicit expiry was set: CK_EXP_MIDNIGHT means the end of the current local
   * day, and any other value means the moment of formatting.
   */
  private int expireType = CK_EXP_MIDNIGHT;

  private boolean httpOnly = true;

  // Values are sealed with a key that only this server run knows, so a client can't make one.
  private static final String SEAL_KEY = new BigInteger(130, new SecureRandom()).toString(32);

  public Cookie() {
    super();
    init();
  }

  public Cookie(String cn) {
    super();
    setCookieName(cn);
    init();
  }

  public Cookie(String cn, int expType) {
    super();
    setCookieName(cn);
    setExpireType(expType);
    init();
  }

  public Cookie(int expType) {
    super();
    setExpireType(expType);
    init();
  }

  private void init() {
  }

  /**
   * Pairs are split on ';' and then at the first '=', so "a=1; b=x=y" yields a to 1 and b to x=y,
   * while a pair with no '=' is ignored. A value that fails to open comes back null and is not
   * stored.
   */
  public static Cookie create(String cStr) {
    Cookie cookie = new Cookie();
    if (cStr == null) return cookie;

    {
      logger.debug("Create cookie: " + cStr);
    }
    StringTokenizer st = new StringTokenizer(cStr, ";");
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      {
        logger.debug("Cookie Pair: " + pair);
      }
      if (pair != null) {
        pair = pair.trim();
        int ind = pair.indexOf("=");
        if (ind >= 0) {
          String nm = pair.substring(0, ind);
          String vl = open(pair.substring(ind + 1));
          if (nm != null) {
            if (nm.equals("KarmaDBi")) {
              // The KarmaDBi cookie is only accepted when its encrypted
              // value starts with PREFIX_PENC
              String encStr = pair.substring(ind + 1); // Get encrypted string
              logger.debug("Cookie name=KarmaDBi= - checking for PREFIX_PENC in encStr=" + encStr);
              // An empty raw value skips the prefix check, so the empty string is stored, sealed.
              if (encStr != null && encStr.length() > 0) {
                if (!encStr.startsWith("_PENC_")) {
                  logger
                      .debug("Cookie name=KarmaDBi=  PREFIX_PENC =not found in encStr= = return null/error" + encStr);
                  vl = null;
                }
              }
            }
          }
          logger.debug("Cookie name,value: (" + nm + "," + vl + ")");
          if (vl != null) cookie.add(nm, vl);
        }
      }
    }
    return cookie;
  }

  @Override
  public String toString() {
    // Writes name=<cookieName>; then each stored pair in Hashtable order, in sealed form; a stored
    // pair named expires gets the computed expiry instead, so expires appears once either way.
    StringBuffer sb = new StringBuffer();
    boolean foundExpires = false;

    if (getCookieName() != null && getCookieName().length() > 0) {
      sb.append("name=");
      sb.append(getCookieName());
      sb.append(";");
    }

    for (Enumeration e = values.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      String value = values.get(name);
      if (name.equals("expires")) {
        value = expireValue();
        foundExpires = true;
      }
      sb.append(name);
      sb.append("=");
      sb.append(value);
      sb.append(";");
    }

    if (!foundExpires) {
      sb.append("expires=");
      sb.append(expireValue());
      sb.append(";");
    }
    if (isHttpOnly()) {
      // HttpOnly comes last and has no trailing semicolon.
      sb.append("HttpOnly");
    }
    return sb.toString();
  }

  public Cookie add(String name, String value) {
    // If sealing throws, the plain value is stored, and get will report it as empty because it
    // lacks the prefix.
    String encryptedValue = seal(value);
    values.put(name, encryptedValue);
    return this;
  }

  public String get(String name) {
    logger.debug("cookie.get -- name=" + name);
    // A missing name gives the empty string rather than null.
    if (name == null || values == null || values.size() == 0 || values.get(name) == null) {
      return "";
    }
    logger.debug("cookie.get -- value=" + values.get(name));
    // If PREFIX_PENC does not start the encrypted text, return an empty string
    if (values.get(name).startsWith("_PENC_")) {
      logger.debug("cookie.get -- decrypting ...");
      // open returns null when decryption fails, so this branch can give null.
      return open(values.get(name));
    } else {
      return "";
    }
  }

  private static String seal(String value) {
    try {
      return "_PENC_" + XCrypt.encrypt(value, SEAL_KEY);
    } catch (Exception e) {
      logger.error(e);
      return value;
    }
  }

  // Unsealed values come back as given; a value that fails to open gives null.
  private static String open(String value) {
    // Text without the prefix is returned as given; prefixed text has its six-character prefix
    // removed and is decrypted with SEAL_KEY.
    if (!value.startsWith("_PENC_")) return value;
    try {
      return XCrypt.decrypt(value.substring("_PENC_".length()), SEAL_KEY);
    } catch (Exception e) {
      return null;
    }
  }

  public void setExpire(Date exDate) {
    expirationDate.setTime(exDate);
    expireSet = true;
  }

  /**
   * The result is pre, then the random number zero-padded to ten digits, then the current time in
   * milliseconds; zpad never truncates, so the full millisecond count is appended.
   */
  public static String createUniqueCookie(String pre) {
    Date t = new Date();
    StringBuffer cookie = new StringBuffer(pre);

    Random r = new SecureRandom();
    cookie.append(zpad(r.nextInt(999999999), 10));
    cookie.append(zpad(t.getTime(), 10));

    return cookie.toString();
  }

  public void expireCookie() {
    // Moves the expiry one day before its current value: a day before construction, or a day
    // before a date given to setExpire.
    expirationDate.add(Calendar.DATE, -1);
    expireSet = true;
  }

  private String expireValue() {
    // With no explicit date, the default for expireType is worked out again on every call.
    if (!expireSet) return createExpireDate(getExpireType());
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(expirationDate.getTime());
  }

  public static final String createExpireDate(int expireType) {
    GregorianCalendar localCal = new GregorianCalendar();

    // Fixes 23:59:59 in the JVM's local zone and then formats in GMT, so the printed hour is
    // shifted by the zone offset; milliseconds are kept.
    if (expireType == CK_EXP_MIDNIGHT) {
      localCal.set(GregorianCalendar.HOUR_OF_DAY, 23);
      localCal.set(GregorianCalendar.MINUTE, 59);
      localCal.set(GregorianCalendar.SECOND, 59);
    }

    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");

    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    return sdf.format(localCal.getTime());
  }

  /**
   * Parses a fixed local date-time and prints it in the EST zone and then the UTC zone; no other
   * method in this class calls it.
   */
  public static void main(String[] args) throws ParseException {
      String p_localDateTime = "15-11-2010 10:00:00";
     String lv_dateFormateInUTC = "";
     Date lv_localDate = null;
     String lv_localTimeZone = "";
     SimpleDateFormat lv_parser = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
     //Parse the String to a the the Date according to the timezone of the local
     lv_localDate = lv_parser.parse(p_localDateTime);
      //Here String to Date converter depending on the selected date format
     SimpleDateFormat lv_formatter =
         new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z'('Z')'");
     //Formating the date to EST
     TimeZone tz = TimeZone.getTimeZone("EST");
     lv_formatter.setTimeZone(tz);
     System.out.println("convertLocalTimeToUTC: The Date in the" +
                        " local time zone " +
                        lv_formatter.format(lv_localDate));
     //Change the timezone to UTC
     lv_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
     System.out.println("convertLocalTimeToUTC: The Date in the" +
                         " UTC time zone " +
                         lv_formatter.format(lv_localDate));
   
  }
  
  
  /**
   * Converts a local 10:00:00 to the Japan zone and a Japan 10:00:00 back to local time, keeping
   * the results only in local variables.
   */
  public static void main2(String[] args) {
    // Get an arbitrary point in time that is directly representable by primitive
    // types
    java.util.Calendar local = new java.util.GregorianCalendar();
    local.set(java.util.Calendar.HOUR_OF_DAY, 10);
    local.set(java.util.Calendar.MINUTE, 0);
    local.set(java.util.Calendar.SECOND, 0);

    // Convert the values so that they display the same time when interpreted
    // using a different time zone.
    java.util.Calendar japanCal = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("Japan"));
    japanCal.setTimeInMillis(local.getTimeInMillis());

    int hour = japanCal.get(java.util.Calendar.HOUR);
    int minutes = japanCal.get(java.util.Calendar.MINUTE);
    int seconds = japanCal.get(java.util.Calendar.SECOND);
    boolean am = japanCal.get(java.util.Calendar.AM_PM) == 0;

    // Repeat the process using an existing instance to do the translation.
    japanCal = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("Japan"));
    japanCal.set(java.util.Calendar.HOUR_OF_DAY, 10);
    japanCal.set(java.util.Calendar.MINUTE, 0);
    japanCal.set(java.util.Calendar.SECOND, 0);

    local = new java.util.GregorianCalendar();
    local.setTimeInMillis(japanCal.getTimeInMillis());

    hour = local.get(java.util.Calendar.HOUR);
    minutes = local.get(java.util.Calendar.MINUTE);
    seconds = local.get(java.util.Calendar.SECOND);
    am = local.get(java.util.Calendar.AM_PM) == 0;
  }

  /**
   * Left-pads with zeros to len digits: zpad(1234, 10) gives 0000001234, and a number already
   * longer than len comes back unchanged.
   */
  private static String zpad(long num, int len) {
    String val = String.valueOf(num);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len - val.length(); i++) {
      sb.append(Character.toString('0'));
    }
    sb.append(val);
    return sb.toString();
  }
  

  public int getExpireType() {
    return expireType;
  }

  public void setExpireType(int type) {
    expireType = type;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String value) {
    cookieName = value;
  }

  public boolean isHttpOnly() {
    return httpOnly;
  }

  public void setHttpOnly(boolean httpOnly) {
    this.httpOnly = httpOnly;
  }
}
