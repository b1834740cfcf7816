/*
 * Creates and checks {FORIS} password hashes: a random lowercase alphanumeric salt is put before
 * the password, the result is hashed with MD5 twice over hex text, and the salt is appended after
 * the digest.
 */
package ru.org.dalbemex.crypt;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class Foris {
  static final String PREFIX = "{FORIS}";
  static final SecureRandom random = new SecureRandom();

  public static String getSaltedPassword(String clear) {
    return getSaltedPassword(clear, 16);
  }

  public static String getSaltedPassword(String clear, int saltLen) {
    // The salt is drawn from letters and digits using the shared SecureRandom, and lowercasing it
    // here matches the lowercasing done during verification.
    String salt = RandomStringUtils.random(saltLen,0 ,0, true, true, null, random).toLowerCase();
    return PREFIX + new Hash(new Hash(salt + clear, "MD5").toString(), "MD5").toString() + salt;
  }

  public static boolean verifySaltedPassword(String clear, String hash) {
    return verifySaltedPassword(clear, hash, 16);
  }

  public static boolean verifySaltedPassword(String clear, String hash, int saltLen) {
    String hashed = hash.replace(PREFIX, "").toLowerCase();
    // A stored value shorter than the salt is rejected here, before substring could throw.
    if(hashed.length() < saltLen) return false;
    // the salt is stored after the hex digest
    String salt = hashed.substring(hashed.length() - saltLen);
    return (new Hash(new Hash(salt + clear, "MD5").toString(), "MD5").toString() + salt).equals(hashed);
  }

}
