/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

import java.util.List;

/** The CalDAV requests the share channels send. */
public interface CalDavClient {

  /** The {@code calendar-user-address-set} of a principal, in document order. */
  List<String> readCalendarUserAddresses(CalDavEndpoint endpoint, String principalHref);

  /**
   * POSTs a CalendarServer {@code share} document to the collection ({@code null} for the endpoint's
   * base): a {@code set}, read or read-write, or a {@code remove} of the sharee's address.
   */
  void postCalendarServerShare(CalDavEndpoint endpoint,
                               String collection,
                               String shareeAddress,
                               boolean readWrite,
                               boolean remove);
}
