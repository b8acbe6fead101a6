/*
 * Wraps XCrypt with a random five-character salt. Encrypt prepends the salt to XCrypt's output,
 * and decrypt splits those first five characters back off as the salt for XCrypt.
 */
package com.obnotra.karmadbi.util;

import java.util.Random;

public final class MyCrypt extends XCrypt {
  
  private static final int    saltlen     = 5;
  private static Random       random      = null;
  private static final String alphanum    = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  public static String decrypt(String text) throws Exception
  {
    // Text shorter than five characters yields null, while exactly five passes XCrypt an empty
    // remainder.
    if (text.length()<saltlen) return null;
    return XCrypt.decrypt(text.substring(saltlen), text.substring(0,saltlen));
  }
  
  public static String encrypt(String text) throws Exception
  {
    String salt = MyCrypt.randomSeed(saltlen);
    return salt + XCrypt.encrypt(text, salt);
  }
  
  private static String randomSeed(int len) {
    // The generator is created on first use, seeded from the clock and shared by later calls.
    if (random==null) random = new Random(System.currentTimeMillis());
    StringBuffer sb = new StringBuffer();
    int alen = alphanum.length();
    for (int i=0;i<len;i++) {
      sb.append(java.lang.Character.toString(alphanum.charAt(Math.abs(random.nextInt()) % alen)));
    }
    return sb.toString();
  }

  public static void main(String s[]) {
    Classpath cp = new Classpath();
    cp.print();
    for (int i=0;i<10;i++)
      System.out.println("salt: " + MyCrypt.randomSeed(5));

    try {
      String pwd  = "mypassword";
      String epwd = encrypt(pwd);
      String dpwd = decrypt(epwd);
      System.out.println(pwd);
      System.out.println(epwd);
      System.out.println(dpwd);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
