/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** Writes events into a calendar collection of a server, through one write channel. */
public interface CalendarObjectWriter {

  /**
   * Writes one event into the collection.
   *
   * @param collectionHref the calendar collection, resolved against the endpoint's base URI
   * @param uid the event's UID
   * @param icalendar the event as a VCALENDAR text
   * @throws CalDavException when the server did not take the event
   */
  void write(CalDavEndpoint endpoint, String collectionHref, String uid, String icalendar);
}
