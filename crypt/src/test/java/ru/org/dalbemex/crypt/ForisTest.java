/*
 * Round-trips Foris: a hash made from one password must verify that password and reject a
 * different one.
 */
package ru.org.dalbemex.crypt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ForisTest {
  @Test
  void saltedPasswordVerifiesOnlyItsPassword() {
    String hash = Foris.getSaltedPassword("secret");
    assertTrue(Foris.verifySaltedPassword("secret", hash));
    assertFalse(Foris.verifySaltedPassword("wrong", hash));
  }
}
