/*
 * Reads and edits the calendar subscriptions of the account behind a CalDAV endpoint, over
 * BlueMind's REST API. Every public call runs inside BlueMindCalendarSessions.call, which supplies
 * a logged-in BlueMindSession. The subscriptions route is built from that session's domain and
 * user uids, so each request targets the session's own account. ownersOf maps each subscribed
 * container to its owner. asSharee hands a job a SessionSubscriptions bound to the same session,
 * and its subscribe and unsubscribe methods POST JSON arrays to the _subscribe and _unsubscribe
 * actions.
 */
package org.welvelix.bluemind.calendar.service;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.welvelix.bluemind.calendar.model.BlueMindCalendarOwners;
import org.welvelix.bluemind.client.BlueMindSession;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindSubjectMismatchException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.welvelix.bluemind.client.BlueMindRestClient.JSON_MEDIA_TYPE;
import static org.welvelix.bluemind.client.BlueMindRestClient.encodeSegment;
import static org.welvelix.bluemind.client.BlueMindRestClient.textOf;

/**
 * The calendar subscriptions of a CalDAV-authenticated BlueMind account, through
 * {@code /api/users/{domainUid}/subscriptions/{userUid}}, the same routes as the mailbox mounts.
 * BlueMind failures reach callers as CalDAV failures.
 */
@Component
@ConditionalOnClass({ CalendarSubscriptionChannel.class, CalendarShareChannel.class })
public class BlueMindSubscriptionClient {

  private static final String          POST   = "POST";

  // One mapper serves every call, and it only serialises the edit bodies. A Jackson mapper can be
  // shared by threads once it is built.
  private final JsonMapper               mapper = JsonMapper.builder().build();

  private final BlueMindCalendarSessions sessions;

  public BlueMindSubscriptionClient(BlueMindCalendarSessions sessions) {
    this.sessions = sessions;
  }

  /** The endpoint's account and the owner of each calendar container it is subscribed to. */
  public BlueMindCalendarOwners ownersOf(CalDavEndpoint endpoint) {
    return sessions.call(endpoint, session -> {
      // The query is added after the encoded segments, so its "?" and "=" are not escaped.
      String path = subscriptionsPath(session) + "?type=calendar";
      // The named URI is passed to the answer checks and to the exception message, so a failure
      // names the route that was asked.
      URI uri = session.named(path);
      BlueMindAnswer answer = session.get(path);
      BlueMindCalendarAnswers.check(answer, "GET", uri);
      JsonNode list = BlueMindCalendarAnswers.body(answer, uri);
      // A body that is not an array, such as an error object, is a failure rather than an empty
      // list.
      if (!list.isArray()) {
        throw new BlueMindException("BlueMind answered something that is not a subscription list for " + uri.getRawPath());
      }
      // Insertion order keeps BlueMind's listing order. A container listed twice keeps its later
      // owner: c1 owned by a, then c1 owned by b, maps c1 to b.
      Map<String, String> owners = new LinkedHashMap<>();
      for (JsonNode entry : list) {
        String container = textOf(entry, "containerUid");
        String owner = textOf(entry, "owner");
        // An incomplete subscription is skipped rather than failing the listing.
        if (container != null && owner != null) {
          owners.put(container, owner);
        }
      }
      // The session's user uid is returned beside the map, naming the account whose subscriptions
      // were listed.
      return new BlueMindCalendarOwners(session.userUid(), owners);
    });
  }

  /**
   * Runs the job with the subscription edits of the endpoint's account, in one session.
   *
   * @throws org.welvelix.caldav.client.CalDavSubjectMismatchException when the endpoint's session is
   *           not the given user's
   */
  public <T> T asSharee(CalDavEndpoint endpoint, String userUid, Function<? super BlueMindSubscriptions, T> job) {
    return sessions.call(endpoint, session -> {
      // The edits land on the session's own subscriptions, so they must be the user's.
      if (!session.userUid().equals(userUid)) {
        throw new BlueMindSubjectMismatchException("The BlueMind session of " + endpoint + " is not the account "
            + userUid);
      }
      // The job sees only the subscription edits and runs inside this same call, so every edit it
      // makes uses this one session.
      return job.apply(new SessionSubscriptions(session));
    });
  }

  /** The subscriptions route of the session's account. */
  private static String subscriptionsPath(BlueMindSession session) {
    // Each uid is encoded as a single path segment, so a uid that holds a slash cannot split the
    // route. ownersOf appends its query after this path.
    return "/api/users/" + encodeSegment(session.domainUid()) + "/subscriptions/" + encodeSegment(session.userUid());
  }

  /** The subscription edits of one session's account. */
  private final class SessionSubscriptions implements BlueMindSubscriptions {

    private final BlueMindSession session;

    private SessionSubscriptions(BlueMindSession session) {
      this.session = session;
    }

    @Override
    public void subscribe(String uid) {
      // One element such as [{"containerUid":"calendar:Default:u1","offlineSync":true,"automount":true}].
      send("/_subscribe", List.of(Map.of("containerUid", uid, "offlineSync", true, "automount", true)));
    }

    @Override
    public void unsubscribe(String uid) {
      // The container alone, as a one-string array such as ["calendar:Default:u1"].
      send("/_unsubscribe", List.of(uid));
    }

    /**
     * Each edit is one POST of the JSON array to the route plus the action suffix, for example
     * /api/users/d/subscriptions/u/_unsubscribe. The check raises a refused answer, and no answer
     * body is read.
     */
    private void send(String action, List<?> body) {
      String path = subscriptionsPath(session) + action;
      BlueMindCalendarAnswers.check(session.post(path, mapper.writeValueAsString(body), JSON_MEDIA_TYPE),
                                    POST,
                                    session.named(path));
    }
  }

}
