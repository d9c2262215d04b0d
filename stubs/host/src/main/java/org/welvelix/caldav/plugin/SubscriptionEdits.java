/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

/** Edits of one user's subscriptions, by calendar container uid. */
public interface SubscriptionEdits {

  void subscribe(String containerUid);

  void unsubscribe(String containerUid);
}
