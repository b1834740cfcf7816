/*
 * Maps a numeric type code to a password encoding and returns the encoded form of the given
 * password; an unknown code raises NoSuchAlgorithmException.
 */
package ru.org.dalbemex.crypt;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.Md5CryptEx;

public class LBSV {
  public static final String getHash(Long type, String salt, String clear_password) throws NoSuchAlgorithmException {
    if (clear_password == null) {
      throw new InvalidParameterException("clear_password is null");
    }
    try {
      // The type must not be null, since it is unboxed here; the salt is used only by the
      // crypt-style cases.
      switch (type.intValue()) {
        case 1:
          return clear_password;
        case 16: // MD4
          // Case 16 hashes the UTF-16LE bytes, so each character adds two bytes before MD4.
          return Hash.get(clear_password.getBytes("UTF-16LE"),
                  "MD4");
        case 17: // Md5Crypt
          return Md5CryptEx.md5Crypt(clear_password.getBytes("UTF-8"), salt);
        case 18: // MD5
          return new Hash(clear_password, "MD5").toString();
        case 19: // Apr1Crypt
          return Md5CryptEx.apr1Crypt(clear_password.getBytes("UTF-8"), salt);
        case 20: // crypt(3)
          return Crypt.crypt(clear_password, salt);
        default:
          throw new NoSuchAlgorithmException("Unknown type=" + type);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
