package ru.org.dalbemex.crypt;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class HMAC {
  /* HmacSHA256 of the UTF-8 data under the UTF-8 key, in lowercase hex; a null key throws */
  public static String getHMac(String data, String key) {
    // A new Mac is built on every call, so calls never share state.
    return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
  }
}
