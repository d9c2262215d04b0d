package org.welvelix.bluemind.client.exception;

/**
 * The client refused to keep sending requests to a BlueMind server. This is
 * deliberately not an {@link BlueMindAuthenticationException}.
 */
public class BlueMindBudgetExhaustedException extends BlueMindUnreachableException {

  private static final long serialVersionUID = -2810652476320861475L;

  /**
   * Being an unreachable failure, it is caught by BlueMindUnreachableException handlers but never
   * by authentication handlers.
   */
  public BlueMindBudgetExhaustedException(String message) {
    super(message);
  }

  public BlueMindBudgetExhaustedException(String message, Throwable cause) {
    super(message, cause);
  }
}
