/*
 * Manages who can read or write a BlueMind calendar collection on behalf of the connector host.
 * Path patterns decide whether a collection belongs to BlueMind and which uid owns it. shares()
 * and requireManager() read the container's access list once. grant() and revoke() go through
 * share(), which holds the host's per-calendar lock and one access-list session around the
 * CalendarServer share request, then judge the outcome from the list read back. Only after that
 * check passes does the host update the sharee's subscription.
 */
package org.welvelix.bluemind.calendar.plugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.bluemind.calendar.constant.BlueMindCalendarPrecedence;
import org.welvelix.bluemind.calendar.model.BlueMindAce;
import org.welvelix.bluemind.calendar.service.BlueMindAclClient;
import org.welvelix.bluemind.calendar.service.BlueMindAclSession;
import org.welvelix.bluemind.calendar.util.FirstUse;
import org.welvelix.caldav.client.CalDavClient;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavForbiddenException;
import org.welvelix.caldav.client.DavOptions;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.model.CalendarShares;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CaldavShareException;
import org.welvelix.caldav.plugin.ShareHost;
import org.welvelix.caldav.plugin.ShareRecipient;
import org.welvelix.caldav.plugin.SharedCalendar;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Share channel for BlueMind calendar collections. The share itself goes out as a CalendarServer
 * share request, but BlueMind's answer to it does not tell whether the share took: the container's
 * access list, read before and after the request in one BlueMind session, decides.
 */
@Service(BlueMindShareChannel.BEAN_NAME)
@ConditionalOnClass(CalendarShareChannel.class)
public class BlueMindShareChannel implements CalendarShareChannel, Ordered {

  /** The spring bean name, the {@link FirstUse} key. */
  public static final String     BEAN_NAME   = "blueMindAddonShareChannel";

  /** The code of a share the access list does not show after the request. */
  public static final String     NOT_APPLIED = "caldav.share.notApplied";

  /** A BlueMind calendar collection: {@code /dav/calendars/__uids__/<owner>/<container>}, one trailing slash optional. */
  private static final Pattern   COLLECTION  = Pattern.compile("/dav/calendars/__uids__/([^/]+)/([^/]+)/?");

  /** A BlueMind principal: {@code /dav/principals/__uids__/<uid>/}. */
  private static final Pattern   PRINCIPAL   = Pattern.compile("/dav/principals/__uids__/([^/]+)/?");

  private static final String    MAILTO      = "mailto:";

  private final BlueMindAclClient aclClient;

  private final CalDavClient     calDavClient;

  /**
   * Either collaborator may be null: {@link #mechanism()} and {@link #applies} never touch them.
   */
  public BlueMindShareChannel(BlueMindAclClient aclClient, CalDavClient calDavClient) {
    this.aclClient = aclClient;
    this.calDavClient = calDavClient;
  }

  @Override
  public SharingMechanism mechanism() {
    return SharingMechanism.BLUEMIND_SHARE;
  }

  /**
   * BlueMind's DAV header (both {@code calendar-proxy} and {@code calendarserver-sharing}) on a
   * BlueMind calendar collection; the Allow methods play no part.
   */
  @Override
  public boolean applies(DavOptions options, String collectionHref, SharingMechanism selected) {
    // The selected mechanism is not consulted. Both DAV tokens must be present, and the href must
    // match COLLECTION once reduced to its path, so an absolute URL qualifies as well as a bare
    // path.
    return options != null
        && options.davTokens().contains("calendar-proxy")
        && options.davTokens().contains("calendarserver-sharing")
        && collection(collectionHref) != null;
  }

  @Override
  public boolean acceptsCredentials(CalDavEndpoint endpoint) {
    return aclClient.acceptsCredentials(endpoint);
  }

  /** Whether the collection sits under the principal's own uid. */
  @Override
  public boolean mayOwn(String canonicalHref, String principal) {
    Matcher collection = collection(canonicalHref);
    String uid = principalUid(principal);
    // Both inputs are reduced to paths first. For example, collection
    // /dav/calendars/__uids__/u1/c9/ with principal /dav/principals/__uids__/u1/ gives true, and
    // the same collection with uid u2 gives false.
    return collection != null && uid != null && uid.equals(collection.group(1));
  }

  @Override
  public CalendarShares shares(SharedCalendar calendar, ShareHost host) {
    // Opens and closes a session of its own for the single read, and takes no lock.
    return sharesOf(calendar, aclClient.readAcl(calendar.endpoint(), containerOf(calendar)));
  }

  /**
   * BlueMind answers a container's access list only to an account that manages the container, so a
   * refused read is a refused manager.
   */
  @Override
  public void requireManager(SharedCalendar calendar, ShareHost host) {
    try {
      // The list itself is thrown away. Only a forbidden read becomes notManager; any other
      // failure reaches the caller unchanged.
      aclClient.readAcl(calendar.endpoint(), containerOf(calendar));
    } catch (CalDavForbiddenException e) {
      throw new CaldavShareException("caldav.share.notManager",
                                     "The account cannot manage the shares of " + calendar.canonicalHref());
    }
  }

  @Override
  public CalendarShares grant(SharedCalendar calendar,
                              ShareRecipient sharee,
                              String ownerPrincipal,
                              CalendarShares.ShareAccess access,
                              ShareHost host) {
    String container = containerOf(calendar);
    // The sharee uid is the last path segment of its principal, so /dav/principals/__uids__/u2/
    // gives u2.
    String shareeUid = lastSegment(sharee.principal());
    List<BlueMindAce> after = share(calendar, sharee, container, access, host);
    // Confirmed only when the list read back gives the sharee the access asked for.
    if (after.stream().noneMatch(ace -> ace.subject().equals(shareeUid) && accessOf(ace.verb()) == access)) {
      // The access must match exactly. Asking for READ while the list shows the sharee with Write,
      // which maps to READ_WRITE, still fails as NOT_APPLIED.
      throw new CaldavShareException(NOT_APPLIED,
                                     "BlueMind did not apply the share of " + container + " with " + shareeUid);
    }
    // Reached only after confirmation, so a failed share never changes the sharee's subscription.
    host.followSubscription(calendar, sharee, shareeUid, container, true);
    return sharesOf(calendar, after);
  }

  @Override
  public CalendarShares revoke(SharedCalendar calendar, ShareRecipient sharee, String ownerPrincipal, ShareHost host) {
    String container = containerOf(calendar);
    String shareeUid = lastSegment(sharee.principal());
    // A null access makes share() send a removal.
    List<BlueMindAce> after = share(calendar, sharee, container, null, host);
    // Any remaining row for the sharee, whatever its verb, counts as not withdrawn.
    if (after.stream().anyMatch(ace -> ace.subject().equals(shareeUid))) {
      throw new CaldavShareException(NOT_APPLIED,
                                     "BlueMind did not withdraw the share of " + container + " from " + shareeUid);
    }
    host.followSubscription(calendar, sharee, shareeUid, container, false);
    return sharesOf(calendar, after);
  }

  @Override
  public int getOrder() {
    return BlueMindCalendarPrecedence.ORDER;
  }

  /**
   * Under the host's lock and in one BlueMind session: reads the access list, sends the CalendarServer
   * share request (a removal when {@code access} is null) and answers the list read back.
   */
  private List<BlueMindAce> share(SharedCalendar calendar,
                                  ShareRecipient sharee,
                                  String container,
                                  CalendarShares.ShareAccess access,
                                  ShareHost host) {
    FirstUse.announce(BEAN_NAME, "share channel " + SharingMechanism.BLUEMIND_SHARE);
    // The lock is taken before the session opens and released in finally. By then
    // try-with-resources has already closed the session. A failure while opening still unlocks,
    // and the first read, the request and the read back for one calendar never interleave with
    // another change to it.
    Lock lock = host.lockOf(calendar);
    lock.lock();
    try (BlueMindAclSession acl = aclClient.open(calendar.endpoint())) {
      // The read before the request fails an account that cannot manage the container before any
      // share request goes out.
      acl.readAcl(container);
      // Resolved after the first read, so a non-manager fails before any address lookup.
      String address = addressOf(calendar, sharee);
      // The read-write flag is set only for READ_WRITE, so READ is shared read-only. A null access
      // sets the removal flag instead.
      calDavClient.postCalendarServerShare(calendar.endpoint(),
                                           calendar.collection(),
                                           address,
                                           access == CalendarShares.ShareAccess.READ_WRITE,
                                           access == null);
      // The request's answer is never the judge; the list read back in the same session is.
      return acl.readAcl(container);
    } finally {
      lock.unlock();
    }
  }

  /** The sharee's calendar user address, without its {@code mailto:}. */
  private String addressOf(SharedCalendar calendar, ShareRecipient sharee) {
    // The first address starting with mailto:, in any case, wins. Null entries and other schemes
    // are skipped, and a list with no match ends in caldav.share.noAddress.
    for (String address : calDavClient.readCalendarUserAddresses(calendar.endpoint(), sharee.principal())) {
      if (address != null && address.regionMatches(true, 0, MAILTO, 0, MAILTO.length())) {
        return address.substring(MAILTO.length());
      }
    }
    throw new CaldavShareException("caldav.share.noAddress", "No mail address is known for " + sharee.principal());
  }

  /** Every grant of the list but the owner's, as the host's shares. */
  private CalendarShares sharesOf(SharedCalendar calendar, List<BlueMindAce> acl) {
    Matcher collection = collection(calendar.canonicalHref());
    // An href that is not a BlueMind collection leaves owner null, and then no row is excluded as
    // the owner's.
    String owner = collection == null ? null : collection.group(1);
    List<CalendarShares.Share> shares = new ArrayList<>();
    for (BlueMindAce ace : acl) {
      CalendarShares.ShareAccess access = accessOf(ace.verb());
      // For example, rows (u1, All), (u2, Read) and one with an unlisted verb, on u1's collection,
      // give a single READ share for /dav/principals/__uids__/u2/.
      if (access != null && !ace.subject().equals(owner)) {
        shares.add(new CalendarShares.Share("/dav/principals/__uids__/" + ace.subject() + "/", access));
      }
    }
    return new CalendarShares(calendar.calendarId(), shares);
  }

  /** The access a BlueMind verb gives to a calendar, or null for one that gives no reading. */
  private static CalendarShares.ShareAccess accessOf(String verb) {
    // Matching is case-sensitive, so "read" maps to null. The verbs arrive non-null because
    // BlueMindAclClient rejects rows without one.
    switch (verb) {
    case "Read":
      return CalendarShares.ShareAccess.READ;
    case "Write":
    case "Manage":
    case "All":
      return CalendarShares.ShareAccess.READ_WRITE;
    default:
      return null;
    }
  }

  /** The container uid: the last segment of the calendar's collection href. */
  private static String containerOf(SharedCalendar calendar) {
    // For /dav/calendars/__uids__/u1/c9/ the container is c9.
    return lastSegment(calendar.canonicalHref());
  }

  private static String lastSegment(String href) {
    // Only one trailing slash is dropped. An href without any slash is returned whole, because
    // lastIndexOf gives -1.
    String path = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The match of a BlueMind collection, an absolute URL reduced to its path; null for anything else. */
  private static Matcher collection(String href) {
    Matcher matcher = href == null ? null : COLLECTION.matcher(pathOf(href));
    // A Matcher is returned only after a full match, so callers can read group 1 (the owner) and
    // group 2 (the container) directly.
    return matcher != null && matcher.matches() ? matcher : null;
  }

  private static String principalUid(String principal) {
    Matcher matcher = principal == null ? null : PRINCIPAL.matcher(pathOf(principal));
    return matcher != null && matcher.matches() ? matcher.group(1) : null;
  }

  private static String pathOf(String href) {
    try {
      String path = URI.create(href).getPath();
      // An opaque URI has no path, and a string that URI.create rejects also becomes empty. The
      // empty path matches neither pattern, so both cases end as not BlueMind.
      return path == null ? "" : path;
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

}
