/*
 * Stand-in for the host platform's CalDAV test helper (org.welvelix.caldav.client),
 * so the add-on's tests can build endpoints here.
 */
package org.welvelix.caldav.client;

import java.net.URI;

/** Builds CalDAV endpoints for tests. */
public final class TestEndpoints {

  private TestEndpoints() {
  }

  public static CalDavEndpoint endpoint(Long serverId, URI baseUri, String authProviderName, String exoLogin) {
    return new CalDavEndpoint(serverId, baseUri, authProviderName, exoLogin);
  }
}
