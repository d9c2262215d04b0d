/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;

/** The subscription channels the host knows, read in order at every lookup. */
public class CalendarSubscriptionChannelRegistry {

  private final ObjectProvider<CalendarSubscriptionChannel> channels;

  public CalendarSubscriptionChannelRegistry(ObjectProvider<CalendarSubscriptionChannel> channels) {
    this.channels = channels;
  }

  /** The first channel that reads a user uid from the principal, or {@code null}. */
  public CalendarSubscriptionChannel channelOf(String principal) {
    // orderedStream, not stream: registration order must not decide.
    return channels.orderedStream().filter(channel -> channel.userUidOf(principal) != null).findFirst().orElse(null);
  }

  /** The first channel in order, or {@code null}. */
  public CalendarSubscriptionChannel primary() {
    return channels.orderedStream().findFirst().orElse(null);
  }
}
