/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/** Credentials presented as an HTTP {@code Authorization} header, valid until an optional moment. */
public class HttpConnectorCredentials {

  private final String authorizationHeaderValue;

  private final Long expiresAtMillis;

  public HttpConnectorCredentials(String authorizationHeaderValue, Long expiresAtMillis) {
    this.authorizationHeaderValue = authorizationHeaderValue;
    this.expiresAtMillis = expiresAtMillis;
  }

  public String getAuthorizationHeaderValue() {
    return authorizationHeaderValue;
  }

  @Override
  public String toString() {
    // The header value is a secret.
    return "HttpConnectorCredentials[expiresAtMillis=" + expiresAtMillis + "]";
  }
}
