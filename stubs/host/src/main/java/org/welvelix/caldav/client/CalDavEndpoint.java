/*
 * Stand-in for the host platform's CalDAV endpoint (org.welvelix.caldav.client),
 * so the add-on compiles and runs here: where a CalDAV connection goes and whose
 * credentials it uses.
 */
package org.welvelix.caldav.client;

import java.net.URI;

/** A CalDAV server as one eXo user reaches it: base URI, server row, credentials provider and login. */
public class CalDavEndpoint {

  private final Long   serverId;

  private final URI    baseUri;

  private final String authProviderName;

  private final String exoLogin;

  CalDavEndpoint(Long serverId, URI baseUri, String authProviderName, String exoLogin) {
    this.serverId = serverId;
    this.baseUri = baseUri;
    this.authProviderName = authProviderName;
    this.exoLogin = exoLogin;
  }

  /** The id of the server row, or {@code null} for a server outside the registry. */
  public Long getServerId() {
    return serverId;
  }

  public URI getBaseUri() {
    return baseUri;
  }

  /** The name of the credentials provider the connection authenticates with. */
  public String getAuthProviderName() {
    return authProviderName;
  }

  /** The eXo user the connection acts for, or {@code null}. */
  public String getExoLogin() {
    return exoLogin;
  }

  @Override
  public String toString() {
    // No credential is held here, so nothing secret can be shown.
    return "CalDavEndpoint[serverId=" + serverId + ", baseUri=" + baseUri + ", provider=" + authProviderName
        + ", exoLogin=" + exoLogin + "]";
  }
}
