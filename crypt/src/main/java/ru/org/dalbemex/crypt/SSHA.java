/*
 * Checks a password against an {SSHA} value, Base64 of a 20-byte SHA-1 digest followed by the
 * salt, by hashing password plus salt and comparing the result with that digest as lowercase hex.
 */
package ru.org.dalbemex.crypt;

import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

public class SSHA {
  static final String PREFIX = "{SSHA}";

  public static boolean verifySaltedPassword(byte[] password, String storedHash) {
    byte[] stored = Base64.getDecoder().decode(storedHash.replace(PREFIX, ""));
    // Shorter data would make copyOfRange below throw.
    if (stored.length < 20) return false;
    // the salt is stored after the 20-byte SHA-1 digest
    byte[] salt = Arrays.copyOfRange(stored, 20, stored.length);
    return Hash.get(ArrayUtils.addAll(password, salt), "SHA-1").equals(Hex.encodeHexString(Arrays.copyOf(stored, 20)));
  }
}
