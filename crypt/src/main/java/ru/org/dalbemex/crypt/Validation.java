/*
 * Checks a password against a stored value, choosing the scheme by its brace prefix; it returns
 * normally on a match and otherwise throws a ValidationException whose message names the scheme.
 */
package ru.org.dalbemex.crypt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class Validation {
  public static void validate(String input, String storedHash) throws ValidationException {
    validate(null, input, storedHash);
  }
  
  public static void validate(String username, String input, String storedHash) throws ValidationException {
    // Null and empty stored values both fail before any prefix test.
    if(StringUtils.isEmpty(storedHash)) throw new ValidationException("Password not exists");
    if (storedHash.startsWith("{")) {
      if (storedHash.startsWith("{SSHA}")) {
        if (!SSHA.verifySaltedPassword(input.getBytes(StandardCharsets.UTF_8), storedHash)) {
          throw new ValidationException("Invalid password (SSHA)");
        }
      } else if (storedHash.startsWith(Foris.PREFIX)) {
        if (!Foris.verifySaltedPassword(input, storedHash)) {
          throw new ValidationException("Invalid password (FORIS)");
        }
      } else if (storedHash.startsWith("{CLEAR}")) {
        if (!storedHash.replace("{CLEAR}", "").equals(input)) {
          throw new ValidationException("Invalid password (CLEAR)");
        }
      } else {
        // A leading brace with an unrecognised tag is rejected, not compared as plain text.
        throw new ValidationException("Unknown password hash format");
      }
    } else {
      // Stored values without a leading brace are treated as plain text and must match the input
      // exactly, case included.
      if (!storedHash.equals(input)) {
        throw new ValidationException("Invalid password (CLEAR)");
      }
    }
  }
  
}
