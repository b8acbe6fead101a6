/*
 * Minimal SecretKey that reports DES and RAW and returns whatever byte array was last passed to
 * setEncoded.
 */
package com.obnotra.karmadbi.util;

import javax.crypto.SecretKey;

public class MyKey implements SecretKey {
  static final long serialVersionUID = 1L;

  byte [] k;
  
  public void setEncoded(byte[] b) {
    k = b;
  }
  
  public byte[] getEncoded() {
    return k;
  }

  public String getAlgorithm() {
    return "DES";
  }
  
  public String getFormat() {
    return "RAW";
  }
  
  public static void main(String[] args) {

  }

}
