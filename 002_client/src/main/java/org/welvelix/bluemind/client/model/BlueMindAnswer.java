package org.welvelix.bluemind.client.model;

/**
 * HTTP status and raw response body returned by BlueMind. {@link #toString()} only
 * reports the body length.
 */
public record BlueMindAnswer(int status, String body) {

  @Override
  public String toString() {
    // A null body is reported as 0 chars, so null and empty look alike.
    return "BlueMindAnswer[status=" + status + ", body=" + (body == null ? 0 : body.length()) + " chars]";
  }
}
