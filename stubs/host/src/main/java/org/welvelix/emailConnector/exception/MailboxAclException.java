/*
 * Stand-in for the host platform's email connector exceptions
 * (org.welvelix.emailConnector.exception), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.exception;

/** A mailbox sharing operation failed; the code is the message key shown to the user. */
public class MailboxAclException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String code;

  public MailboxAclException(String code, String detail) {
    super(detail);
    this.code = code;
  }

  public MailboxAclException(String code, Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
