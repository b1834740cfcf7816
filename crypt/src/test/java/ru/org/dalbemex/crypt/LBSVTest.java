/*
 * Pins LBSV.getHash results for the password "password" per type code: 1 returns it unchanged, 16
 * and 18 give 32-digit hex digests, 17 and 19 give $1$ and $apr1$ crypt strings, and 20 gives a
 * 13-character value starting with its salt; code 2 and a null password throw.
 */
package ru.org.dalbemex.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class LBSVTest {
  @Test
  void eachTypeGivesItsHash() throws Exception {
    assertEquals("password", LBSV.getHash(1L, null, "password"));
    assertEquals("88323d4fbf6258dd0f1e22eb939a2da0", LBSV.getHash(16L, null, "password"));
    assertEquals("$1$abcdefgh$G//4keteveJp0qb8z2DxG/", LBSV.getHash(17L, "abcdefgh", "password"));
    // A salt that already carries its $1$ or $apr1$ prefix gives the same result as the bare salt.
    assertEquals("$1$abcdefgh$G//4keteveJp0qb8z2DxG/", LBSV.getHash(17L, "$1$abcdefgh", "password"));
    assertEquals("5f933566e6a228758725650790720349", LBSV.getHash(18L, null, "password"));
    assertEquals("$apr1$abcdefgh$FBwExRW4dCc8aL.OvjpIE1", LBSV.getHash(19L, "abcdefgh", "password"));
    assertEquals("$apr1$abcdefgh$FBwExRW4dCc8aL.OvjpIE1", LBSV.getHash(19L, "$apr1$abcdefgh", "password"));
    assertEquals("abJnggxhB/yWI", LBSV.getHash(20L, "ab", "password"));
  }

  @Test
  void unknownTypeOrNullPasswordIsRefused() {
    assertThrows(NoSuchAlgorithmException.class, () -> LBSV.getHash(2L, null, "password"));
    assertThrows(InvalidParameterException.class, () -> LBSV.getHash(1L, null, null));
  }
}
