/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.caldav.client.DavOptions;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.plugin.CalendarShareChannel;

/**
 * The share channels the host knows, read in order at every lookup: the first that fits a
 * collection or claims a mechanism wins.
 */
public class CalendarShareChannelRegistry {

  private final Supplier<Stream<? extends CalendarShareChannel>> channels;

  public CalendarShareChannelRegistry(ObjectProvider<CalendarShareChannel> channels) {
    // orderedStream, not stream: registration order must not decide.
    this(channels::orderedStream);
  }

  private CalendarShareChannelRegistry(Supplier<Stream<? extends CalendarShareChannel>> channels) {
    this.channels = channels;
  }

  /** Over the given channels, in the given order. */
  public static CalendarShareChannelRegistry of(List<? extends CalendarShareChannel> channels) {
    List<? extends CalendarShareChannel> copy = List.copyOf(channels);
    return new CalendarShareChannelRegistry(copy::stream);
  }

  /** The first channel carrying the mechanism, or {@code null}. */
  public CalendarShareChannel channelFor(SharingMechanism mechanism) {
    return channels.get().filter(channel -> channel.mechanism() == mechanism).findFirst().orElse(null);
  }

  /**
   * The sharing mechanism of a collection: the one its server's headers offer, unless a channel takes
   * the collection over.
   */
  public SharingMechanism mechanismOf(DavOptions options, String collectionHref) {
    if (options == null || options.davTokens().isEmpty() && options.allowedMethods().isEmpty()) {
      return SharingMechanism.NONE;
    }
    SharingMechanism offered;
    if (options.davTokens().contains("calendarserver-sharing") || options.davTokens().contains("resource-sharing")) {
      offered = SharingMechanism.CALENDARSERVER_SHARE;
    } else if (options.allowedMethods().contains("ACL")) {
      offered = SharingMechanism.WEBDAV_ACL;
    } else {
      offered = SharingMechanism.NONE;
    }
    return channels.get()
                   .filter(channel -> channel.applies(options, collectionHref, offered))
                   .map(CalendarShareChannel::mechanism)
                   .findFirst()
                   .orElse(offered);
  }
}
