/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * What an OPTIONS answer offers: the tokens of its {@code DAV} header, lower-cased, and the methods of
 * its {@code Allow} header, upper-cased.
 */
public final class DavOptions {

  private final Set<String> davTokens;

  private final Set<String> allowedMethods;

  private DavOptions(Set<String> davTokens, Set<String> allowedMethods) {
    this.davTokens = davTokens;
    this.allowedMethods = allowedMethods;
  }

  /**
   * From the raw values of the {@code DAV} and {@code Allow} headers, each comma-separated; either
   * list may be {@code null}.
   */
  public static DavOptions of(List<String> davHeaderValues, List<String> allowHeaderValues) {
    return new DavOptions(split(davHeaderValues, false), split(allowHeaderValues, true));
  }

  public Set<String> davTokens() {
    return davTokens;
  }

  public Set<String> allowedMethods() {
    return allowedMethods;
  }

  private static Set<String> split(List<String> values, boolean upper) {
    Set<String> items = new LinkedHashSet<>();
    if (values != null) {
      for (String value : values) {
        if (value == null) {
          continue;
        }
        for (String item : value.split(",")) {
          String trimmed = item.trim();
          if (!trimmed.isEmpty()) {
            items.add(upper ? trimmed.toUpperCase(Locale.ROOT) : trimmed.toLowerCase(Locale.ROOT));
          }
        }
      }
    }
    return Collections.unmodifiableSet(items);
  }
}
