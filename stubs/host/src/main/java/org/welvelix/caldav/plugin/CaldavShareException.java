/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

/** A share could not be listed, granted or revoked; the code is the host's message key. */
public class CaldavShareException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String code;

  public CaldavShareException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
