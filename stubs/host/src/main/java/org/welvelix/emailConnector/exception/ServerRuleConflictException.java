/*
 * Stand-in for the host platform's email connector rule exceptions
 * (org.welvelix.emailConnector.exception), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.exception;

/**
 * The rules held on the server changed since they were read; the message is a
 * message key.
 */
public class ServerRuleConflictException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerRuleConflictException(String messageKey) {
    super(messageKey);
  }

  /** The foreign script in the way; a change made outside names none, so null. */
  public String getScriptName() {
    return null;
  }
}
