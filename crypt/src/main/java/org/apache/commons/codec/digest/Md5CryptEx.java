package org.apache.commons.codec.digest;

/* Md5Crypt that also takes a salt given without its "$1$" or "$apr1$" prefix. */
public class Md5CryptEx {
  public static String md5Crypt(byte[] key, String salt) {
    // A null salt is passed on unchanged, and "abcdefgh" becomes "$1$abcdefgh".
    return Md5Crypt.md5Crypt(key, salt == null || salt.startsWith("$1$") ? salt : "$1$" + salt);
  }

  public static String apr1Crypt(byte[] key, String salt) {
    return Md5Crypt.apr1Crypt(key, salt == null || salt.startsWith("$apr1$") ? salt : "$apr1$" + salt);
  }
}
