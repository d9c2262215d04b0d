package org.welvelix.bluemind.calendar.service;

import org.welvelix.caldav.plugin.SubscriptionEdits;

/**
 * Edits of the session's subscriptions to BlueMind containers.
 */
public interface BlueMindSubscriptions extends SubscriptionEdits {

  /** Subscribes to the given container. */
  void subscribe(String uid);

  /** Unsubscribes from the given container. */
  void unsubscribe(String uid);

}
