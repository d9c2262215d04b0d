/*
 * Stand-in for the host platform's email connector rule exceptions
 * (org.welvelix.emailConnector.exception), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.exception;

/**
 * The rules held on the server changed since they were read; the message is a
 * message key. The script name is that of the foreign script in the way, null
 * for a change made outside.
 */
public class ServerRuleConflictException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String scriptName;

  public ServerRuleConflictException(String messageKey) {
    this(messageKey, null);
  }

  public ServerRuleConflictException(String messageKey, String scriptName) {
    super(messageKey);
    this.scriptName = scriptName;
  }

  public String getScriptName() {
    return scriptName;
  }
}
