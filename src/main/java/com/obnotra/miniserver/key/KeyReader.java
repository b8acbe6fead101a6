/*
 * Decodes an encoded key string into the inherited Key fields and checks them against this host
 * and today's date. decodeKey must run first, either through the String constructor or directly,
 * because validate reads only the fields it fills. validate leaves its outcome in reason, and the
 * local host lookup is cached in a static field that every instance shares.
 */
package com.obnotra.miniserver.key;

import com.obnotra.miniserver.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyReader extends Key
{
  private static Logger logger = Logger.getLogger(KeyReader.class);

  public KeyReader()
  {
    super();
  }

  /**
   *
   * @param key
   */
  public KeyReader(String key)
  {
    super();
    decodeKey(key);
  }

  /**
   * Stays null until validate runs; after that it holds the host summary on success or the message
   * of the first check that failed.
   */
  String reason = null;

  /**
   * Resolved on the first validate call and reused by every later call on any instance.
   */
  static InetAddress host = null;

  public static int getKeySize()
  {
    return 148;
  }

  /**
   * Decode the key
   *
   * @param encKey
   */
  public void decodeKey(String encKey)
  {
    setKey(encKey);
    StringBuffer sbr = new StringBuffer(encKey);

    // Decoding runs these steps in order: reverse the text, swap the first and third char of each
    // full group of three, Base64-decode, then shift every char after the first down by the offset
    // that the first char carries. For example, a first char 'c' gives 99 - 97 = 2, so an 'e'
    // becomes 'c'.
    sbr.reverse();
    rot3(sbr);
    String decKey = Base64.decodeToString(sbr.toString());
    String key = addoffset(decKey, decKey.charAt(0), -1);

    /* Load global values */
    setDate(key.substring(1, 9));

    // Fixed slices follow the offset char: 1-8 date, 9-28 product, 29-38 users, 39-58 note, and 59
    // onward server. The setters trim padding, and a decoded text shorter than 59 chars throws
    // here.
    setProduct(key.substring(9, 29));
    setNote(key.substring(39, 59));
    setServer(key.substring(59));
    try {
      setUsers(Integer.parseInt(key.substring(29, 39)));
    }
    catch (NumberFormatException e) {
      // Users keeps its previous value, which is 0 on a fresh reader, when the slice is not an
      // integer.
      logger.error("Invalid User value: " + key.substring(29, 39));
    }
  }

  /**
   * Check if the server name matches the one in the server entry
   *
   * @return
   * @throws UnknownHostException
   */
  public boolean validate() throws UnknownHostException
  {
    String hostname;
    String ipaddress;
    if (host == null) {
      host = InetAddress.getLocalHost();
    }

    hostname = host.getHostName();
    ipaddress = host.getHostAddress();

    // This host summary is kept only if every check below passes, since each failure overwrites
    // it.
    setReason(new StringBuilder("IP address: ")
      .append(ipaddress).append("<br>hostname: ").append(hostname).append("<br>")
      .toString());

    if (getKey() == null || getKey().trim().length() == 0)
    {
      setReason("Invalid KarmaDBi key");
      return false;
    }

    if (getDate() == null || getDate().trim().length() == 0)
    {
      setReason("Invalid KarmaDBi key");
      return false;
    }

    if (getServer() == null || getServer().trim().length() == 0)
    {
      setReason("Invalid KarmaDBi key");
      return false;
    }

    // The server in the key must equal either the hostname or the IP address, ignoring case.
    if (getServer().compareToIgnoreCase(hostname) != 0 && getServer().compareToIgnoreCase(ipaddress) != 0)
    {
      setReason(new StringBuilder("Invalid server name in key (Key:")
        .append(getServer()).append(" Server:").append(hostname).append("/")
        .append(ipaddress).append(")").toString());
      return false;
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String curDate = sdf.format(new Date());

    // Fixed-width yyyyMMdd strings sort like dates, so a key dated today still passes and one
    // dated yesterday fails.
    if (getDate().compareTo(curDate) < 0)
    {
      setReason("Your key has expired");
      return false;
    }

    return true;
  }

  private static void usage()
  {
    System.err.println("usage: KeyString <key>");
  }

  public static void main(String[] Argv)
  {
    // Exits with status 1 unless exactly one argument is given, then prints the decoded fields.
    if (Argv.length != 1)
    {
      usage();
      System.exit(1);
    }

    KeyReader kr = new KeyReader();

    if (Argv.length == 1)
    {
      kr.decodeKey(Argv[0]);
    }
    kr.print();
  }

  public String getReason()
  {
    return reason;
  }

  public void setReason(String value)
  {
    reason = value;
  }

}
