/*
 * Works out which BlueMind calendar paths stand for another user's default calendar that the
 * viewer follows, and hands subscription edits and owner listings to the subscription client.
 * userUidOf and subscriptionOf work on strings alone. asSubscriber and ownersOf call the client,
 * so they need it to be present.
 */
package org.welvelix.bluemind.calendar.plugin;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.bluemind.calendar.constant.BlueMindCalendarPrecedence;
import org.welvelix.bluemind.calendar.model.BlueMindContainerSubscription;
import org.welvelix.bluemind.calendar.service.BlueMindSubscriptionClient;
import org.welvelix.bluemind.calendar.util.FirstUse;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.plugin.CalendarOwners;
import org.welvelix.caldav.plugin.CalendarSubscription;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.welvelix.caldav.plugin.SubscriptionEdits;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Subscription channel for BlueMind accounts. A calendar shared with a user shows under the user's
 * own path, named after its owner: {@code /dav/calendars/__uids__/<viewer>/calendar:Default:<owner>/}.
 * Paths are read without calling the server; edits and listings go through the subscription client.
 */
@Service(BlueMindSubscriptionChannel.BEAN_NAME)
@ConditionalOnClass(CalendarSubscriptionChannel.class)
public class BlueMindSubscriptionChannel implements CalendarSubscriptionChannel, Ordered {

  /** The spring bean name, the {@link FirstUse} key. */
  public static final String     BEAN_NAME         = "blueMindAddonSubscriptionChannel";

  /** The channel identifier. */
  public static final String     ID                = "bluemind";

  /** The container of a user's default calendar, followed by the user's uid. */
  private static final String    DEFAULT_CALENDAR  = "calendar:Default:";

  /** A BlueMind principal: {@code /dav/principals/__uids__/<uid>/}. */
  private static final Pattern   PRINCIPAL         = Pattern.compile("/dav/principals/__uids__/([^/]+)/?");

  /** A BlueMind calendar collection: {@code /dav/calendars/__uids__/<viewer>/<container>}. */
  private static final Pattern   COLLECTION        = Pattern.compile("/dav/calendars/__uids__/([^/]+)/([^/]+)/?");

  private final BlueMindSubscriptionClient subscriptionClient;

  /**
   * The client may be null: {@link #userUidOf} and {@link #subscriptionOf} never touch it.
   */
  public BlueMindSubscriptionChannel(BlueMindSubscriptionClient subscriptionClient) {
    this.subscriptionClient = subscriptionClient;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String userUidOf(String principal) {
    // The whole string must be the principal path. Nothing reduces a URL to its path here, so an
    // absolute principal URL gives null.
    Matcher matcher = principal == null ? null : PRINCIPAL.matcher(principal);
    return matcher != null && matcher.matches() ? matcher.group(1) : null;
  }

  /**
   * The subscription a calendar under the principal's own path stands for: a default calendar of
   * another user. The principal's own calendars and paths of another layout are none.
   */
  @Override
  public CalendarSubscription subscriptionOf(String href, String principal) {
    String viewer = userUidOf(principal);
    Matcher collection = href == null ? null : COLLECTION.matcher(href);
    // Only a collection under the viewer's own uid counts. For principal
    // /dav/principals/__uids__/v1/, the href /dav/calendars/__uids__/v2/calendar:Default:o1/ gives
    // null.
    if (viewer == null || collection == null || !collection.matches() || !viewer.equals(collection.group(1))) {
      return null;
    }
    // From /dav/calendars/__uids__/v1/calendar:Default:o1/ seen by v1, the container gives owner
    // o1, and the result carries principal /dav/principals/__uids__/o1/.
    BlueMindContainerSubscription container = containerOf(collection.group(2));
    // The viewer's own default calendar, such as calendar:Default:v1 under v1, is not a
    // subscription.
    if (container == null || viewer.equals(container.ownerUid())) {
      return null;
    }
    // The owner principal is rebuilt from the container's owner uid.
    return new CalendarSubscription(container.ownerUid(),
                                    container.resource(),
                                    "/dav/principals/__uids__/" + container.ownerUid() + "/");
  }

  @Override
  public <T> T asSubscriber(CalDavEndpoint endpoint, String userUid, Function<SubscriptionEdits, T> job) {
    FirstUse.announce(BEAN_NAME, "subscription channel " + ID);
    // The client runs the job for userUid and its answer is returned as is. The announcement comes
    // first, even when the client then fails.
    return subscriptionClient.asSharee(endpoint, userUid, job);
  }

  @Override
  public CalendarOwners ownersOf(CalDavEndpoint endpoint) {
    FirstUse.announce(BEAN_NAME, "subscription channel " + ID);
    // Needs a non-null client; the constructor accepts null only for the path-reading methods.
    return subscriptionClient.ownersOf(endpoint);
  }

  @Override
  public int getOrder() {
    return BlueMindCalendarPrecedence.ORDER;
  }

  /** The subscription a container uid names, or null when it is no user's default calendar. */
  private static BlueMindContainerSubscription containerOf(String containerUid) {
    // A container must start with calendar:Default: and have at least one more character.
    // calendar:Default: alone, or calendar:Work:o1, gives null.
    if (!containerUid.startsWith(DEFAULT_CALENDAR) || containerUid.length() == DEFAULT_CALENDAR.length()) {
      return null;
    }
    // Everything after the prefix becomes the owner uid, so calendar:Default:o1 gives o1.
    return new BlueMindContainerSubscription(containerUid.substring(DEFAULT_CALENDAR.length()), false);
  }

}
