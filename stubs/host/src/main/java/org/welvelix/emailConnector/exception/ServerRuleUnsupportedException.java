/*
 * Stand-in for the host platform's email connector rule exceptions
 * (org.welvelix.emailConnector.exception), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.exception;

/** The mail server cannot hold what was asked; the message is a message key. */
public class ServerRuleUnsupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerRuleUnsupportedException(String messageKey) {
    super(messageKey);
  }
}
