package org.welvelix.bluemind.client.exception;

/**
 * The login cannot be associated with an email identity in the configured BlueMind
 * domain.
 */
public class BlueMindLoginNotFoundException extends BlueMindException {

  private static final long serialVersionUID = 4127390561288347105L;

  /**
   * Separate from BlueMindNotFoundException; catching that type does not catch this one.
   */
  public BlueMindLoginNotFoundException(String message) {
    super(message);
  }
}
