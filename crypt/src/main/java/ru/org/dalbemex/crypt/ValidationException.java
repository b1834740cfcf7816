/*
 * Checked exception signalling a failed password check, with a reason message.
 */
package ru.org.dalbemex.crypt;

public class ValidationException extends Exception {
  private static final long serialVersionUID = -1437250302850672133L;

  public ValidationException(String message) {
    super(message);
  }
}
