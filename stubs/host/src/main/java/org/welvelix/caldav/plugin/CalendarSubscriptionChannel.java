/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import java.util.function.Function;

import org.welvelix.caldav.client.CalDavEndpoint;

/**
 * How a server lays out a user's subscriptions to calendars shared with them. The host picks one
 * per principal through {@link org.welvelix.caldav.service.CalendarSubscriptionChannelRegistry}.
 */
public interface CalendarSubscriptionChannel {

  String id();

  /** The user uid a principal path names, or {@code null} when the path is not of this server. */
  String userUidOf(String principal);

  /** The subscription a calendar path of the principal stands for, or {@code null} when it is none. */
  CalendarSubscription subscriptionOf(String href, String principal);

  /** Runs the job with the subscription edits of the given user. */
  <T> T asSubscriber(CalDavEndpoint endpoint, String userUid, Function<SubscriptionEdits, T> job);

  /** The owners of the calendars the endpoint's account sees. */
  CalendarOwners ownersOf(CalDavEndpoint endpoint);
}
