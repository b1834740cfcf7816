/*
 * Computes a message digest of raw bytes or UTF-8 text and keeps it as a lowercase hex string,
 * looking the algorithm up by name through the JCA.
 */
package ru.org.dalbemex.crypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Formatter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Hash {
  private String hash = null;

  static {
    // Registering BouncyCastle once at class load lets getInstance find the algorithms it
    // provides, such as the MD4 requested by LBSV.
    Security.addProvider(new BouncyCastleProvider());
  }

  public Hash(String clear, String hashFormat) {
    try {
      this.hash = Hash.get(clear.getBytes("UTF-8"), hashFormat);
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("UTF-8 support is mandatory!");
    }
  }

  public Hash(byte[] clear, String hashFormat) {
    this.hash = Hash.get(clear, hashFormat);
  }

  public static String get(byte[] clear, String hashFormat) {
    Formatter fmt = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance(hashFormat);
      byte[] digest = messageDigest.digest(clear);
      fmt = new Formatter();
      for (byte b : digest) {
        // Each byte becomes exactly two hex digits, negative ones included: -1 prints as ff, so an
        // MD5 digest gives 32 characters.
        fmt.format("%02x", b);
      }
      return fmt.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(hashFormat + " support is mandatory!");
    } finally {
      if (null != fmt) fmt.close();
    }
  }
  
  public String toString() {
    return this.hash;
  }
}
