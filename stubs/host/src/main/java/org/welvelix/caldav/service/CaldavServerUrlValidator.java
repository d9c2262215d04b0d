/*
 * Stand-in for the host platform's CalDAV server URL check (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import java.net.URI;
import java.util.Locale;

/** Tells whether a server URL may be used: an absolute http(s) URL of a host that can exist. */
public class CaldavServerUrlValidator {

  /**
   * @throws IllegalArgumentException when the URL may not be used
   */
  public void validate(String url) {
    URI uri;
    try {
      uri = URI.create(url);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Not a URL: " + url);
    }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null) {
      throw new IllegalArgumentException("Not an http(s) URL with a host: " + url);
    }
    // RFC 6761 reserves .invalid for names that never resolve, such as placeholders.
    if (uri.getHost().toLowerCase(Locale.ROOT).endsWith(".invalid")) {
      throw new IllegalArgumentException("A placeholder host: " + url);
    }
  }
}
