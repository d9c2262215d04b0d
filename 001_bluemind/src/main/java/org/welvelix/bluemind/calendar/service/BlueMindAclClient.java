/*
 * Reads BlueMind container access lists for the account of a CalDAV endpoint. A caller can hold
 * one session for several reads, or use a one-shot read that opens and closes its own. Sessions
 * come from BlueMindCalendarSessions, which also parses bodies and judges credentials. Each answer
 * passes BlueMindCalendarAnswers.check, and BlueMind failures are rethrown through CalDavFailures.
 */
package org.welvelix.bluemind.calendar.service;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.welvelix.bluemind.calendar.model.BlueMindAce;
import org.welvelix.bluemind.calendar.util.CalDavFailures;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSession;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavException;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

/**
 * Reads the access lists of BlueMind containers for a CalDAV-authenticated account, through
 * {@code GET /api/containers/_manage/{containerUid}/_acl}. BlueMind failures reach callers as CalDAV
 * failures.
 */
@Component
@ConditionalOnClass({ CalDavEndpoint.class, CalendarShareChannel.class })
public class BlueMindAclClient {

  /** The container-management base path an access list is addressed through. */
  private static final String CONTAINER_MANAGEMENT = "/api/containers/_manage/";

  // Provides the opened sessions, JSON parsing and credential check used by every read here.
  private final BlueMindCalendarSessions sessions;

  public BlueMindAclClient(BlueMindCalendarSessions sessions) {
    this.sessions = sessions;
  }

  /** Opens one session for several reads; the caller closes it. */
  public BlueMindAclSession open(CalDavEndpoint endpoint) {
    // open already translates a login failure.
    return new AclSession(sessions.open(endpoint));
  }

  /** Reads one access list in a session of its own. */
  public List<BlueMindAce> readAcl(CalDavEndpoint endpoint, String containerUid) {
    // try-with-resources closes the session even when the read or its parsing throws.
    try (BlueMindAclSession acl = open(endpoint)) {
      return acl.readAcl(containerUid);
    }
  }

  /** Whether the endpoint's CalDAV credentials can be used against BlueMind. */
  public boolean acceptsCredentials(CalDavEndpoint endpoint) {
    return sessions.acceptsCredentials(endpoint);
  }

  /** The reads of one held session. */
  private final class AclSession implements BlueMindAclSession {

    private final BlueMindSession session;

    private AclSession(BlueMindSession session) {
      this.session = session;
    }

    @Override
    public List<BlueMindAce> readAcl(String containerUid) {
      BlueMindAnswer answer;
      URI uri;
      try {
        String path = CONTAINER_MANAGEMENT + BlueMindRestClient.encodeSegment(containerUid) + "/_acl";
        // The URI is built before the request so that every later error message can show its raw
        // path.
        uri = session.named(path);
        answer = session.get(path);
        BlueMindCalendarAnswers.check(answer, "GET", uri);
      } catch (BlueMindException e) {
        // Only BlueMindException is translated here; the parse and shape errors below are already
        // CalDavException.
        throw CalDavFailures.translate(e);
      }
      // A blank body is not read as an empty list; parse fails on a body that is not JSON.
      JsonNode list = answer.body() == null || answer.body().isBlank() ? null : sessions.parse(answer.body(), uri);
      // A JSON object or scalar fails too. An empty array is the only body that reads as an empty
      // list.
      if (list == null || !list.isArray()) {
        throw new CalDavException("BlueMind answered something that is not an access-control list for "
            + uri.getRawPath());
      }
      List<BlueMindAce> aces = new ArrayList<>();
      // Rows keep BlueMind's order; a row with subject u2 and verb Read becomes BlueMindAce(u2,
      // Read).
      for (JsonNode row : list) {
        String subject = BlueMindRestClient.textOf(row, "subject");
        String verb = BlueMindRestClient.textOf(row, "verb");
        // A row missing its subject or verb fails the whole list rather than being dropped.
        if (subject == null || verb == null) {
          throw new CalDavException("BlueMind answered an access-control row eXo cannot read for "
              + uri.getRawPath());
        }
        aces.add(new BlueMindAce(subject, verb));
      }
      return aces;
    }

    @Override
    public void close() {
      // Closing goes to the held session. Callers close once, through try-with-resources, as
      // readAcl above and the share channel's share() do.
      session.close();
    }
  }

}
