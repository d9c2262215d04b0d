/*
 * Stand-in for the host platform's email connector rule exceptions
 * (org.welvelix.emailConnector.exception), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.exception;

/** The mail server's rules cannot be reached now; the message is a message key. */
public class ServerRuleUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerRuleUnavailableException(String messageKey) {
    super(messageKey);
  }
}
