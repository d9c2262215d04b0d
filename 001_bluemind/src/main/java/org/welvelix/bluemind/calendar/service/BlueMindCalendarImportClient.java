/*
 * Imports iCalendar text into a BlueMind container and waits for BlueMind's import task, all
 * within one session from BlueMindCalendarSessions.call. importInto derives the container from the
 * collection href, sends the PUT and reads the task id. await then polls the task status, with
 * pauses from the sleeper, until Success, InError or the poll limit. reportOf turns the task
 * result into a BlueMindImportReport.
 */
package org.welvelix.bluemind.calendar.service;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.welvelix.bluemind.calendar.model.BlueMindImportReport;
import org.welvelix.bluemind.client.BlueMindSession;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

import static org.welvelix.bluemind.client.BlueMindRestClient.encodeSegment;
import static org.welvelix.bluemind.client.BlueMindRestClient.textOf;

/**
 * Imports iCalendar text into a BlueMind calendar container for a CalDAV-authenticated account:
 * {@code PUT /api/calendars/vevent/{containerUid}/_import} starts a task, whose
 * {@code GET /api/tasks/{taskId}/_status} is polled until it ends. BlueMind failures reach callers as
 * CalDAV failures.
 */
@Component
@ConditionalOnClass({ CalendarWriteChannelPlugin.class, CalendarShareChannel.class })
public class BlueMindCalendarImportClient {

  /** The pause between two reads of the task's status. */
  static final Duration                 POLL_DELAY = Duration.ofMillis(500);

  /** The reads of the task's status before the import is given up: a minute with the pauses between. */
  static final int                      MAX_POLLS  = 120;

  private final BlueMindCalendarSessions sessions;

  private final BlueMindImportSleeper    sleeper;

  /**
   * @param sleeper the sleeper bean, when the context holds one; otherwise the pauses are plain
   *          {@link Thread#sleep} calls
   */
  public BlueMindCalendarImportClient(BlueMindCalendarSessions sessions, ObjectProvider<BlueMindImportSleeper> sleeper) {
    this.sessions = sessions;
    // The fallback sleeps for the Duration's whole milliseconds. An InterruptedException from
    // either sleeper reaches pause().
    this.sleeper = sleeper.getIfAvailable(() -> delay -> Thread.sleep(delay.toMillis()));
  }

  /**
   * Imports the text into the container the collection names by its last path segment, and waits for
   * the import to end.
   *
   * @return what the import reported
   */
  public BlueMindImportReport importInto(CalDavEndpoint endpoint, String collectionHref, String icalendar) {
    // Only one trailing slash is dropped, so /dav/calendars/__uids__/u1/c9/ imports into container
    // c9.
    String path = collectionHref.endsWith("/") ? collectionHref.substring(0, collectionHref.length() - 1) : collectionHref;
    String container = path.substring(path.lastIndexOf('/') + 1);
    return sessions.call(endpoint, session -> {
      String importPath = "/api/calendars/vevent/" + encodeSegment(container) + "/_import";
      URI uri = session.named(importPath);
      // The answer is checked before its body is read for the task id.
      BlueMindAnswer answer = session.put(importPath, icalendar, "text/calendar");
      BlueMindCalendarAnswers.check(answer, "PUT", uri);
      String taskId = textOf(BlueMindCalendarAnswers.body(answer, uri), "id");
      // A JSON body without a text id means there is no task to wait for, so the import fails
      // here.
      if (taskId == null) {
        throw new BlueMindException("BlueMind answered no import task for " + uri.getRawPath());
      }
      // The status reads use the same session as the PUT.
      return await(session, container, "/api/tasks/" + encodeSegment(taskId) + "/_status");
    });
  }

  /** Reads the task's status, pausing between two reads, until it succeeds or fails. */
  private BlueMindImportReport await(BlueMindSession session, String container, String statusPath) {
    URI uri = session.named(statusPath);
    // The first read goes out at once and each later one after POLL_DELAY. That makes 120 reads
    // with 119 pauses of 500 ms, about 59.5 seconds of waiting plus request time, before the
    // give-up exception.
    for (int poll = 0; poll < MAX_POLLS; poll++) {
      if (poll > 0) {
        pause();
      }
      BlueMindAnswer answer = session.get(statusPath);
      BlueMindCalendarAnswers.check(answer, "GET", uri);
      JsonNode status = BlueMindCalendarAnswers.body(answer, uri);
      // States are compared case-sensitively.
      String state = textOf(status, "state");
      if ("Success".equals(state)) {
        return reportOf(status.get("result"), uri);
      }
      if ("InError".equals(state)) {
        // InError ends the wait at once with BlueMind's message, without further reads.
        throw new BlueMindException("BlueMind could not import into " + container + ": " + textOf(status, "message"));
      }
      // Any other state, InProgress among them, means the task is still running.
    }
    throw new BlueMindException("The BlueMind import into " + container + " did not end after " + MAX_POLLS + " reads");
  }

  private static BlueMindImportReport reportOf(JsonNode result, URI uri) {
    // A missing result, or a uids field that is not an array, fails the report.
    JsonNode uids = result == null ? null : result.get("uids");
    if (uids == null || !uids.isArray()) {
      throw new BlueMindException("BlueMind answered an import result eXo cannot read for " + uri.getRawPath());
    }
    List<String> imported = new ArrayList<>();
    for (JsonNode uid : uids) {
      // Entries of uids that are not strings are skipped rather than failing the report.
      if (uid.isString()) {
        imported.add(uid.asString());
      }
    }
    // total falls back to the number of collected uids when it is missing. For example, uids [a,
    // b] and no total give a total of 2.
    return new BlueMindImportReport(imported, result.path("total").asInt(imported.size()));
  }

  private void pause() {
    try {
      sleeper.sleep(POLL_DELAY);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the exception is thrown, so callers further up can
      // still see it.
      Thread.currentThread().interrupt();
      throw new BlueMindException("Interrupted while waiting for a BlueMind import", e);
    }
  }

}
