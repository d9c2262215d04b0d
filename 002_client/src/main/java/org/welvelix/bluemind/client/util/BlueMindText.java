/*
 * Null-tolerant string helpers, except substringBefore, which requires non-null text.
 */
package org.welvelix.bluemind.client.util;

public final class BlueMindText {

  private BlueMindText() {
  }

  public static boolean isBlank(String text) {
    return text == null || text.isBlank();
  }

  public static String trimToNull(String text) {
    if (text == null) {
      return null;
    }
    String trimmed = text.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  public static String defaultIfNull(String text, String replacement) {
    return text == null ? replacement : text;
  }

  /**
   * Cuts at the first separator, so ('a@b@c', '@') gives 'a'; no match returns the whole text, and
   * an empty separator returns an empty string.
   */
  public static String substringBefore(String text, String separator) {
    int at = text.indexOf(separator);
    return at < 0 ? text : text.substring(0, at);
  }
}
