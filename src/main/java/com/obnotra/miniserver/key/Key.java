package com.obnotra.miniserver.key;

import com.obnotra.miniserver.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Contains a key a generic way
 */

public class Key
{
  /* YYYYMMDD */

  String date;

  /* 10 digits */

  int users;

  /* 20 digits */

  String note = "";

  String server;

  /* 20 digits */
  String product = "";

  private static final String KEY_DATE_FMT_SAVED = "yyyyMMdd";

  private static final String KEY_DATE_FMT_VIEW = "MM/dd/yyyy";

  private static Logger logger = Logger.getLogger(Key.class);

  /**
   * @param v
   *          expecting string of yyyyMMdd
   */
  public void setDate(String v)
  {
    if (v != null) {
      date = v.trim();
    }
    else {
      date = null;
    }
  }

  /**
   *
   * @return returns the yyyyMMdd format
   */
  public String getDate()
  {
    return date;
  }

  /**
   *
   * @return this returns the date object representing this key
   */
  public Date getRealDate()
  {
    SimpleDateFormat sdin = new SimpleDateFormat(KEY_DATE_FMT_SAVED);
    Date dt = new Date();
    try {
      dt = sdin.parse(getDate());
    }
    catch (ParseException e) {
      logger.error("Error: Can not parse key date format " + getDate());
    }
    return dt;
  }

  /**
   *
   * @return MM/dd/yyyy format
   */
  public String getFormattedDate()
  {
    SimpleDateFormat sdout = new SimpleDateFormat(KEY_DATE_FMT_VIEW);
    return sdout.format(getRealDate());
  }

  /**
   * @param p
   *          - what ever the product name
   */
  public void setProduct(String p)
  {
    if (p != null) {
      product = p.trim();
    }
    else {
      product = null;
    }
  }

  /**
   *
   * @return product name
   */
  public String getProduct()
  {
    return product;
  }

  /**
   * @param v
   *          number of users
   */
  public void setUsers(int v)
  {
    users = v;
  }

  /**
   *
   * @return number of users
   */
  public int getUsers()
  {
    return users;
  }

  /**
   * User defined notes.
   *
   * @param v
   */
  public void setNote(String v)
  {
    if (v != null) {
      note = v.trim();
    }
    else {
      note = null;
    }
  }

  /**
   *
   * @return user defined notes
   */
  public String getNote()
  {
    return note;
  }

  /**
   *
   * @return server used to generate this key
   */
  public String getServer()
  {
    return server;
  }

  /**
   *
   * @param v
   *          servers used to generate this key
   */
  public void setServer(String v)
  {
    if (v != null) {
      server = v.trim();
    }
    else {
      server = null;
    }
  }

  /**
   *
   * @param s
   */
  public static void pr(String s)
  {
    System.out.println(s);
  }

  /**
   * Debug
   */
  public void print()
  {
    pr("Date:      " + getDate());
    pr("Users:     " + getUsers());
    pr("Site:      " + getServer());
    pr("Product:   " + getProduct());
    pr("Note:      " + getNote());
  }

  /**
   * Create a string of length "width" with the character c.
   *
   * @param width
   * @param c
   * @return String
   */
  private static String replicate(int width, char c)
  {
    char[] filler = new char[width];
    for (int i = 0; i < width; i++)
      filler[i] = c;
    return new String(filler);
  }

  /**
   * Pad out an integer representation on the left
   *
   * @param val
   * @param width field width to return
   * @param fill_char char to fill any blank spots
   * @return
   */
  protected static String pad(int val, int width, char fill_char)
  {
    return pad(Integer.toString(val), width, fill_char, true);
  }

  /**
   * Pads out a string.
   *
   * @param str - string to pad
   * @param width - field width to return
   * @param fill_char - character to fill any blank spots
   */
  protected static String pad(String str, int width, char fill_char) {
    return pad(str, width, fill_char, false);
  }

  protected static String pad(String str, int width, char fill_char, boolean padOnLeft)
  {

    // Pad the string with fill_char or truncate it as necessary
    if (width < 0)
      return str;

    if (str == null)
      return replicate(width, fill_char);

    if (str.length() > width)
      return str.substring(0, width);

    int needed = width - str.length();

    if (needed <= 0)
      return str;

    // Create the output string
    StringBuffer sb = new StringBuffer();

    if (padOnLeft)
    {
      sb.append(replicate(needed, fill_char));
      sb.append(str);
    }
    else
    {
      sb.append(str);
      sb.append(replicate(needed, fill_char));
    }

    return sb.toString();
  }

  /**
   * Add offset of key char value to all the chars
   *
   * @param s
   * @param key
   * @param addsub
   * @return
   */

  protected static String addoffset(String s, char key, int addsub)
  {
    StringBuffer sbr = new StringBuffer(s);
    int offset = (byte) key - 97;
    offset *= addsub;

    for (int i = 1; i < sbr.length(); i++)
    {
      sbr.setCharAt(i, (char) ((byte) sbr.charAt(i) + offset));
    }
    sbr.setCharAt(0, key);
    return sbr.toString();
  }

  protected static StringBuffer rot3(StringBuffer s)
  {
    for (int i = 0; i < s.length(); i += 3)
    {
      if (i + 3 <= s.length())
      {
        char hold = s.charAt(i);
        s.setCharAt(i, s.charAt(i + 2));
        s.setCharAt(i + 2, hold);
      }
    }
    return s;
  }

  String key;

  public String getKey()
  {
    return key;
  }

  public void setKey(String value)
  {
    key = value;
  }
}
