/*
 * Stand-in for the host platform's CalDAV connector model (org.welvelix.caldav.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.model;

import java.util.List;

/**
 * A known habit of a CalDAV server, and the iCalendar properties it makes the host ignore when
 * comparing events, or drop before writing them.
 */
public enum ServerQuirk {
  /** The server refuses or loses CONFERENCE. */
  DROPS_CONFERENCE(List.of(), List.of("CONFERENCE")),
  /** The server adds the Outlook and Thunderbird markers. */
  ADDS_COMPATIBILITY_MARKERS(List.of("X-MICROSOFT-*", "X-MOZ-*"), List.of()),
  /** The server adds an HTML copy of the description. */
  ADDS_FORMATTED_DESCRIPTION(List.of("X-ALT-DESC"), List.of()),
  /** The server stamps a PRIORITY on events that had none. */
  STAMPS_DEFAULT_PRIORITY(List.of("PRIORITY"), List.of());

  private final List<String> ignoredProperties;

  private final List<String> droppedProperties;

  ServerQuirk(List<String> ignoredProperties, List<String> droppedProperties) {
    this.ignoredProperties = ignoredProperties;
    this.droppedProperties = droppedProperties;
  }

  public List<String> ignoredProperties() {
    return ignoredProperties;
  }

  public List<String> droppedProperties() {
    return droppedProperties;
  }
}
