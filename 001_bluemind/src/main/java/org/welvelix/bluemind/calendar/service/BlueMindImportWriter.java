/*
 * Writes one calendar event by passing its iCalendar text to the BlueMind import client for the
 * target collection. It then looks for the event's UID in the returned report and throws a
 * CalDavException when the UID is absent, so callers of the write channel see a skipped event as a
 * failed write.
 */
package org.welvelix.bluemind.calendar.service;

import org.welvelix.bluemind.calendar.model.BlueMindImportReport;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavException;
import org.welvelix.caldav.client.CalendarObjectWriter;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * The object writer of the {@code BLUEMIND_IMPORT} write channel: each event goes through the
 * BlueMind import, and is written only when the import reports its UID.
 */
@Component
@ConditionalOnClass({ CalendarWriteChannelPlugin.class, CalendarShareChannel.class })
public class BlueMindImportWriter implements CalendarObjectWriter {

  private final BlueMindCalendarImportClient importClient;

  public BlueMindImportWriter(BlueMindCalendarImportClient importClient) {
    this.importClient = importClient;
  }

  @Override
  public void write(CalDavEndpoint endpoint, String collectionHref, String uid, String icalendar) {
    // The whole payload goes in one import call, and the write makes no other request, so the
    // report is the only record of what landed.
    BlueMindImportReport report = importClient.importInto(endpoint, collectionHref, icalendar);
    // An import that ends without the event, for example one BlueMind skipped, is a failed write.
    if (!report.imported(uid)) {
      // The report's total goes into the message, so the failure shows how many events the import
      // did take.
      throw new CalDavException("BlueMind did not import the event " + uid + " into " + collectionHref + " ("
          + report.total() + " imported)");
    }
  }

}
