/*
 * Stand-in for the host platform's CalDAV connector model (org.welvelix.caldav.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.model;

import java.util.List;

/** The shares of one calendar: who it is shared with, and how. */
public record CalendarShares(Long calendarId, List<Share> shares) {

  public CalendarShares {
    shares = shares == null ? List.of() : List.copyOf(shares);
  }

  /** The access a share gives. */
  public enum ShareAccess {
    READ, READ_WRITE
  }

  /** One share: the sharee's principal and the access given. */
  public record Share(String principal, ShareAccess access) {
  }
}
