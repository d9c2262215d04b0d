/*
 * Picks the BlueMind server for a mail connector by trying three sources in order, each only when
 * the one before gave a blank value. It then parses the chosen value and keeps it only as an
 * absolute http or https URI with a host.
 */
package org.welvelix.bluemind.mail.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.emailConnector.model.EmailConnector;

/**
 * Where the BlueMind server of a mail connector is. The first non-blank of: the system property
 * {@code email.connector.bluemind.coreUrl.<connector id>}, the system property
 * {@code email.connector.bluemind.coreUrl}, the connector's webmail URL.
 *
 * <p>The properties are read on every call, never kept.
 */
public final class BlueMindEndpoint {

  public static final String CORE_URL = "email.connector.bluemind.coreUrl";

  private BlueMindEndpoint() {
  }

  /**
   * The connector's BlueMind server, an absolute http or https URL with a host; its path, if
   * any, is left to the client.
   *
   * @throws IllegalStateException when no source names one, or the first that does names no
   *           usable URL. The message names the source, never its value.
   */
  public static URI serverOf(EmailConnector connector) {
    Long id = connector == null ? null : connector.getId();
    // With a null id the key ends in "null", but the lookup below is skipped, so the key only ever
    // serves as a label in the error message.
    String source = CORE_URL + "." + id;
    String value = id == null ? null : System.getProperty(source);
    if (StringUtils.isBlank(value)) {
      source = CORE_URL;
      value = System.getProperty(CORE_URL);
    }
    // A null connector has no webmail URL to fall back on, so the blank check below throws.
    if (StringUtils.isBlank(value) && connector != null) {
      source = "the connector's webmail URL";
      value = connector.getWebmailUrl();
    }
    if (StringUtils.isBlank(value)) {
      throw new IllegalStateException("No BlueMind server is configured");
    }
    try {
      URI server = new URI(value.trim());
      if (server.getHost() != null
          && ("http".equalsIgnoreCase(server.getScheme()) || "https".equalsIgnoreCase(server.getScheme()))) {
        return server;
      }
    } catch (URISyntaxException e) {
      // refused below, without the value
    }
    throw new IllegalStateException(source + " is not an http or https URL with a host");
  }
}
