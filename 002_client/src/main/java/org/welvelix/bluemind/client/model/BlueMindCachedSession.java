package org.welvelix.bluemind.client.model;

/**
 * A cached session identifier and the time it was opened. {@link #toString()} leaves the
 * identifier out.
 */
public record BlueMindCachedSession(String sessionId, long openedAtMillis) {
  @Override
  public String toString() {
    // The generated equals and hashCode still include sessionId.
    return "CachedSession[openedAtMillis=" + openedAtMillis + "]";
  }
}
