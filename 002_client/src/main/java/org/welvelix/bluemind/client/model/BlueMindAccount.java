/*
 * Holds an API root, login, password and origin, and can build them from a Basic authorization
 * header value; toString leaves the password out.
 */
package org.welvelix.bluemind.client.model;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A BlueMind API root together with the credentials used against it.
 */
public record BlueMindAccount(URI apiRoot, String login, String password, String origin) {
  private static final String BASIC = "Basic ";

  public static BlueMindAccount fromBasicAuthorization(URI apiRoot,
                                                       String authorization,
                                                       String origin) {
    // A null value, or one that does not start with the Basic prefix in any letter case, is
    // rejected.
    if (authorization == null
        || !authorization.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
      throw new UnsupportedOperationException("The configured credentials are not a login and password");
    }
    final String decoded;
    try {
      // The text after the prefix is trimmed and Base64-decoded as UTF-8; malformed Base64 ends in
      // the same UnsupportedOperationException.
      decoded = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                           StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedOperationException("The configured credentials are not a login and password");
    }
    int colon = decoded.indexOf(':');
    // Splits at the first colon, so a password may hold colons: 'a:b:c' gives login 'a' and
    // password 'b:c', while ':pw' and 'a:' are rejected.
    if (colon < 1 || colon == decoded.length() - 1) {
      throw new UnsupportedOperationException("The configured credentials are not a login and password");
    }
    return new BlueMindAccount(apiRoot,
                               decoded.substring(0, colon),
                               decoded.substring(colon + 1),
                               origin);
  }

  @Override
  public String toString() {
    return "BlueMindAccount[apiRoot=" + apiRoot + ", login=" + login + ", origin=" + origin + "]";
  }
}
