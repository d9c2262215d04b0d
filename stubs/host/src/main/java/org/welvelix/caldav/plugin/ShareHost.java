/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import java.util.concurrent.locks.Lock;

/** What the host lends a share channel while it lists, grants or revokes a share. */
public interface ShareHost {

  /** The lock that serialises the share operations on one calendar. */
  Lock lockOf(SharedCalendar calendar);

  /** The display name of a principal, or the fallback when the host knows none. */
  String displayNameOf(SharedCalendar calendar, String principal, String fallback);

  /**
   * Has the host follow (or drop) the sharee's subscription to the shared container once the share
   * is confirmed.
   */
  void followSubscription(SharedCalendar calendar,
                          ShareRecipient sharee,
                          String shareeUid,
                          String containerUid,
                          boolean subscribe);
}
