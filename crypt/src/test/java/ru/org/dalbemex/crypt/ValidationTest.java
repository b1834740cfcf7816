/*
 * Runs Validation.validate over each stored format: the right password returns quietly, a wrong
 * one throws ValidationException whose message names the format, and an empty hash or an unknown
 * braced prefix gets a message of its own.
 */
package ru.org.dalbemex.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ValidationTest {
  @Test
  void eachFormatAcceptsItsPasswordAndRefusesAnother() throws Exception {
    // A value with no braced prefix is treated like {CLEAR}, as the last case shows.
    String[][] cases = {
      {"{SSHA}Wcm1xEisNjqp921ALcHfuQ7avFdzYWx0MTIzNA==", "Invalid password (SSHA)"},
      {Foris.getSaltedPassword("secret"), "Invalid password (FORIS)"},
      {"{CLEAR}secret", "Invalid password (CLEAR)"},
      {"secret", "Invalid password (CLEAR)"}};
    for (String[] c : cases) {
      Validation.validate("secret", c[0]);
      assertEquals(c[1], assertThrows(ValidationException.class, () -> Validation.validate("wrong", c[0])).getMessage());
    }
  }

  @Test
  void missingOrUnknownHashIsRefused() {
    assertEquals("Password not exists", assertThrows(ValidationException.class, () -> Validation.validate("secret", "")).getMessage());
    assertEquals("Unknown password hash format", assertThrows(ValidationException.class, () -> Validation.validate("secret", "{X}secret")).getMessage());
  }
}
