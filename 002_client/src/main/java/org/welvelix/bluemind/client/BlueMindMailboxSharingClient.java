package org.welvelix.bluemind.client;

import static org.welvelix.bluemind.client.BlueMindAnswers.check;
import static org.welvelix.bluemind.client.BlueMindAnswers.isJson;
import static org.welvelix.bluemind.client.BlueMindRestClient.JSON_MEDIA_TYPE;
import static org.welvelix.bluemind.client.BlueMindRestClient.encodeSegment;
import static org.welvelix.bluemind.client.BlueMindRestClient.textOf;
import static org.welvelix.bluemind.client.util.BlueMindText.isBlank;
import static org.welvelix.bluemind.client.util.BlueMindText.trimToNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRouteFilteredException;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The calls that move sharing state for a BlueMind mailbox over the BlueMind
 * REST API, every path carrying the account's own domain and user uid taken
 * from the {@link BlueMindSession}:
 * <ul>
 *   <li>{@code GET} and {@code POST /api/mailboxes/{domain}/{user}/_acls}, the
 *       mailbox's access-control list;</li>
 *   <li>{@code GET /api/directory/{domain}/_byEmail/{email}}, an address
 *       resolved to the BlueMind directory entry it names;</li>
 *   <li>{@code GET /api/directory/{domain}/entry-uid/{uid}}, an entry resolved
 *       by the uid it carries;</li>
 *   <li>{@code POST /api/users/{domain}/subscriptions/{user}/_subscribe} and
 *       {@code .../_unsubscribe}, mounting or unmounting a delegate's mailbox,
 *       and the
 *       {@code GET /api/users/{domain}/subscriptions/{user}?type=mailboxacl}
 *       list of the mailboxes mounted;</li>
 *   <li>{@code GET} and {@code PUT /api/containers/_manage/{folder-container}/_acl},
 *       a shared folder's own access-control list;</li>
 *   <li>{@code GET /api/containers/{domain}/{user}/_shared?type=mailbox_records},
 *       the shared folders the account holds, each with the caller's own
 *       rights over it.</li>
 * </ul>
 * <p>
 * Every uid this client builds into a URL is checked with
 * {@link #isUid(String) isUid} first, so a crafted value fails as a
 * {@link BlueMindException} and no request is sent.
 * <p>
 * A directory lookup that names no entry answers {@code null}: BlueMind's
 * {@code 404} with a JSON body, or a {@code 200} with an empty or JSON
 * {@code null} body.
 *
 * @see BlueMindSession
 * @see BlueMindAnswers
 * @see BlueMindException
 */
public class BlueMindMailboxSharingClient
{
   /**
    * The path segment of a mailbox's access-control list, addressed as
    * {@code /api/mailboxes/{domain}/{user}/_acls}.
    */
   public static final String ACLS = "_acls";

   /**
    * The container-uid prefix of a mailbox's access-control list, the
    * container a delegate's mailbox is subscribed to by.
    */
   public static final String MAILBOX_ACL_CONTAINER = "mailbox:acls-";

   /**
    * The container-uid prefix of a shared mail folder: the folder's
    * {@code itemUid} {@code foo} is the container {@code mbox_records_foo},
    * and its {@code _acl} route is
    * {@code /api/containers/_manage/mbox_records_foo/_acl}.
    */
   public static final String FOLDER_CONTAINER = "mbox_records_";

   /**
    * The BlueMind container type of a shared mail folder, the type the
    * shared-folders listing asks for.
    */
   public static final String FOLDER_CONTAINER_TYPE = "mailbox_records";

   /** The field naming an access-control row's subject. */
   static final String SUBJECT = "subject";

   /** The field naming an access-control row's verb. */
   static final String VERB = "verb";

   /** The base path of directory lookups in the BlueMind REST API. */
   private static final String DIRECTORY = "/api/directory/";

   /**
    * The container-management base path a shared folder's access-control list
    * is addressed through.
    */
   private static final String CONTAINER_MANAGEMENT = "/api/containers/_manage/";

   /**
    * A BlueMind uid: letters, digits, {@code .}, {@code _} and {@code -}, at
    * most 255 of them. It is used to reject a uid before it is put in a URI.
    */
   private static final Pattern UID =
      Pattern.compile("[A-Za-z0-9._-]{1,255}");

   /** The POST HTTP method name. */
   private static final String POST = "POST";

   /** The Jackson mapper used to read and write the access-control lists. */
   private final JsonMapper mapper = JsonMapper.builder().build();

   /**
    * Reads the access-control list of the mailbox the session addresses.
    *
    * @param session the BlueMind session naming the domain and mailbox
    *
    * @return the entries in force, never {@code null}
    *
    * @throws BlueMindException when BlueMind answered an empty body or one
    *                           that is not an access-control list
    */
   public List<BlueMindAclEntry> getAcls(BlueMindSession session)
   {
      return readAcl(session, mailboxPath(session));
   }

   /**
    * Reads the access-control list of a shared folder -- the list of who it is
    * shared with. The caller's own rights over a folder shared to it come from
    * the folder's
    * {@link org.welvelix.bluemind.client.model.BlueMindSharedContainer
    * BlueMindSharedContainer} instead, through
    * {@link #getSharedFolders(BlueMindSession)}.
    * <p>
    * The {@code folderUid} is validated before it is put in a path: a crafted
    * value fails as a {@link BlueMindException}.
    *
    * @param session the BlueMind session naming the account
    * @param folderUid the itemUid of one of the account's folders
    *
    * @return the entries in force, never {@code null}
    */
   public List<BlueMindAclEntry> getFolderAcl(BlueMindSession session, String folderUid)
   {
      return readAcl(session, folderAclPath(folderUid));
   }

   /**
    * Writes the given rows as the access-control list of a shared folder with
    * a {@code PUT}, so a caller that means to add must carry forward the rows
    * there already are from {@link #getFolderAcl(BlueMindSession, String)}.
    *
    * @param session the BlueMind session naming the account
    * @param folderUid the itemUid of one of the account's folders
    * @param entries the rows to write
    */
   public void setFolderAcl(BlueMindSession session, String folderUid,
      List<BlueMindAclEntry> entries)
   {
      String path = folderAclPath(folderUid);
      // The folder uid is checked and the body is built before put, so a bad uid or a bad row
      // fails with nothing sent.
      String body = aclBody(entries);

      // The folder list is written with PUT, while the mailbox list in setAcls is written with
      // POST.
      check(session.put(path, body, JSON_MEDIA_TYPE), "PUT", session.named(path));
   }

   /**
    * Lists the shared folders the session's account holds through one query:
    * {@code GET /api/containers/{domain}/{user}/_shared} with a
    * {@code type=mailbox_records} parameter names each shared container, and
    * its {@code givenRights} carries the caller's own rights over it. Only the
    * folders are asked for.
    *
    * @param session the BlueMind session naming the account
    *
    * @return the shared folders in the order BlueMind answers them, never
    *         {@code null}, empty when nothing is shared with the account
    */
   public List<BlueMindSharedContainer> getSharedFolders(BlueMindSession session)
   {
      // The query string is spelled inline: the value is a fixed word with
      // nothing to encode.
      String path = "/api/containers/"
         + encodeSegment(domainOf(session)) + "/"
         + encodeSegment(userOf(session)) + "/_shared"
         + "?type=" + FOLDER_CONTAINER_TYPE;
      // The URI is named before the request is sent, so every failure message can carry the path.
      URI uri = session.named(path);
      BlueMindAnswer answer = session.get(path);

      check(answer, "GET", uri);

      JsonNode list = isBlank(answer.body()) ? null : parse(answer.body(), uri);

      // A JSON null or an object is refused like an empty body, so an empty result is only ever an
      // empty array.
      if (list == null || !list.isArray())
      {
         throw new BlueMindException(
            "BlueMind answered something that is not a list of shared containers for "
               + uri.getRawPath());
      }

      List<BlueMindSharedContainer> containers = new ArrayList<>();

      for (JsonNode item : list)
      {
         // path() never returns null, so an item with no "shared" field still reaches the uid
         // check and fails there.
         JsonNode shared = item.path("shared");
         String uid = textOf(shared, "uid");

         if (uid == null)
         {
            throw new BlueMindException(
               "BlueMind answered a shared container with no uid for "
                  + uri.getRawPath());
         }

         // A container with no "givenRights" passes a missing node to rows, which is not an array,
         // so the whole listing fails. The name may be null.
         containers.add(new BlueMindSharedContainer(
            uid, textOf(shared, "name"), rows(item.path("givenRights"), uri)));
      }

      return containers;
   }

   /**
    * Writes the given rows as the access-control list of the mailbox the
    * session addresses, so a caller that means to add must carry forward the
    * rows there already are.
    *
    * @param session the BlueMind session naming the domain and mailbox
    * @param entries the rows to write
    */
   public void setAcls(BlueMindSession session, List<BlueMindAclEntry> entries)
   {
      String path = mailboxPath(session);
      BlueMindAnswer answer = session.post(path, aclBody(entries), JSON_MEDIA_TYPE);

      check(answer, POST, session.named(path));
   }

   /**
    * Resolves an email address to the BlueMind directory entry it names, or
    * {@code null} when none does.
    * {@code GET /api/directory/{domain}/_byEmail/{email}} answers with the
    * entry at that address, a JSON {@code 404} when none exists, and a
    * {@code 200} with an empty or {@code null} body is read the same way.
    *
    * @param session the BlueMind session naming the domain
    * @param email the email address to resolve
    *
    * @return the entry at the address, or {@code null} when it names no
    *         BlueMind entry
    *
    * @throws BlueMindException when the address is blank, or BlueMind
    *                           answered a body eXo cannot read
    */
   public BlueMindDirectoryEntry findByEmail(BlueMindSession session, String email)
   {
      // A null or blank address fails before any request is made; surrounding spaces are trimmed
      // away.
      String address = trimToNull(email);

      if (address == null)
      {
         throw new BlueMindException("No address to look up in the BlueMind directory");
      }

      // The address is encoded as one path segment, with only its "@" restored.
      return directoryEntry(session, "/_byEmail/" + emailSegment(address));
   }

   /**
    * Resolves a BlueMind directory uid to the entry carrying it, or
    * {@code null} when no entry has it:
    * {@code GET /api/directory/{domain}/entry-uid/{uid}}.
    * <p>
    * The uid is {@link #requireUid(String) validated} before it is put in a
    * path: a crafted uid fails as a {@link BlueMindException}.
    *
    * @param session the BlueMind session naming the domain
    * @param uid the BlueMind uid to resolve
    *
    * @return the entry carrying the uid, or {@code null} when none does
    *
    * @throws BlueMindException when the uid is not a BlueMind id, or BlueMind
    *                           answered a body eXo cannot read
    */
   public BlueMindDirectoryEntry findByUid(BlueMindSession session, String uid)
   {
      // The uid is validated before it is encoded, so encoding never has to make a crafted value
      // harmless.
      return directoryEntry(session, "/entry-uid/" + encodeSegment(requireUid(uid)));
   }

   /**
    * Mounts a delegate's mailbox in the session's tree: one element posted to
    * {@code /api/users/{domain}/subscriptions/{user}/_subscribe}, naming the
    * mailbox's container with {@code offlineSync} and {@code automount} set.
    *
    * @param session the BlueMind session naming the subscriber
    * @param ownerUid the account whose mailbox is mounted
    */
   public void subscribeToMailbox(BlueMindSession session, String ownerUid)
   {
      // A bad ownerUid fails here, before any path or body is built.
      String container = mailboxContainerUid(ownerUid);
      String path = subscriptionsPath(session) + "/_subscribe";
      // The body is a one-element JSON array such as
      // [{"containerUid":"mailbox:acls-u1","offlineSync":true,"automount":true}]; Map.of fixes no
      // key order. Map.of also rejects null values, but container is never null here.
      String body = mapper.writeValueAsString(List.of(Map.of(
         "containerUid", container, "offlineSync", true, "automount", true)));

      check(session.post(path, body, JSON_MEDIA_TYPE), POST, session.named(path));
   }

   /**
    * Removes the mount of a delegate's mailbox, naming its container
    * identifier alone.
    *
    * @param session the BlueMind session naming the subscriber
    * @param ownerUid the account whose mailbox is unmounted
    */
   public void unsubscribeFromMailbox(BlueMindSession session, String ownerUid)
   {
      String container = mailboxContainerUid(ownerUid);
      String path = subscriptionsPath(session) + "/_unsubscribe";
      // The unsubscribe body names the container alone, as a one-string array such as
      // ["mailbox:acls-u1"].
      String body = mapper.writeValueAsString(List.of(container));

      check(session.post(path, body, JSON_MEDIA_TYPE), POST, session.named(path));
   }

   /**
    * Lists the mailbox mounts the session's account holds. Only
    * {@code mailboxacl} subscriptions are asked for.
    *
    * @param session the BlueMind session naming the subscriber
    *
    * @return the mounts that name both a container and an owner, possibly
    *         empty
    */
   public List<BlueMindMailboxSubscription> mailboxSubscriptions(BlueMindSession session)
   {
      // The query is added after the encoded segments, so its "?" and "=" are not escaped.
      String path = subscriptionsPath(session) + "?type=mailboxacl";
      URI uri = session.named(path);
      BlueMindAnswer answer = session.get(path);

      check(answer, "GET", uri);

      JsonNode list = isBlank(answer.body()) ? null : parse(answer.body(), uri);

      if (list == null || !list.isArray())
      {
         throw new BlueMindException(
            "BlueMind answered something that is not a subscription list for "
               + uri.getRawPath());
      }

      List<BlueMindMailboxSubscription> subscriptions = new ArrayList<>();

      for (JsonNode entry : list)
      {
         // Entries with no container or no owner are skipped.
         String container = textOf(entry, "containerUid");
         String owner = textOf(entry, "owner");

         // Unlike access-control rows, an incomplete subscription is skipped rather than failing
         // the listing.
         if (container != null && owner != null)
         {
            subscriptions.add(
               new BlueMindMailboxSubscription(container, owner, textOf(entry, "name")));
         }
      }

      return subscriptions;
   }

   /**
    * Tells whether a value is a single BlueMind id segment safe to put in a
    * URI: a letter, digit, {@code .}, {@code _} or {@code -}, at most 255 of
    * them, and never {@code .} or {@code ..} alone.
    *
    * @param uid the value to check
    *
    * @return {@code true} when the value is a BlueMind uid
    */
   public static boolean isUid(String uid)
   {
      // The null test runs first so the matcher is never handed null. matches() must cover the
      // whole value, so a uid with a slash, space or line break anywhere fails. The pattern alone
      // would accept "." and "..", which a path resolves as the current or parent segment, so both
      // are refused by name.
      return uid != null && UID.matcher(uid).matches() && !".".equals(uid) && !"..".equals(uid);
   }

   /**
    * The BlueMind container uid of a user's mailbox access-control list.
    *
    * @param ownerUid the account uid whose mailbox is named
    *
    * @return the mailbox container uid, never null
    *
    * @throws BlueMindException when the account uid is not a BlueMind id
    */
   public static String mailboxContainerUid(String ownerUid)
   {
      // The prefix is added after validation. Its ":" is outside the uid pattern, so the result,
      // for example "mailbox:acls-u1" from "u1", would itself fail isUid and must not be passed
      // back through requireUid.
      return MAILBOX_ACL_CONTAINER + requireUid(ownerUid);
   }

   /**
    * The BlueMind uid of the container holding a shared folder's items: the
    * folder's itemUid with the {@code mbox_records_} prefix attached.
    *
    * @param folderUid the itemUid of the shared folder
    *
    * @return the folder's container uid, never null
    *
    * @throws BlueMindException when the folder uid is not a BlueMind id
    */
   public static String folderContainerUid(String folderUid)
   {
      // The folder uid "foo" gives "mbox_records_foo". Only the itemUid part is validated.
      return FOLDER_CONTAINER + requireUid(folderUid);
   }

   /**
    * Returns the uid unchanged when it is a BlueMind id.
    *
    * @param uid the value to check
    *
    * @return the uid
    *
    * @throws BlueMindException when it is not, so nothing goes on the wire
    */
   static String requireUid(String uid)
   {
      if (!isUid(uid))
      {
         // The message does not carry the rejected value.
         throw new BlueMindException("Not a BlueMind uid; nothing is sent");
      }

      return uid;
   }

   /**
    * Path-segment-encodes an email address and restores only its {@code @}.
    *
    * @param address the non-blank address
    *
    * @return the address escaped for a path segment
    */
   static String emailSegment(String address)
   {
      // Only "%40" is turned back into "@"; every other escape encodeSegment produced stays
      // escaped, so a "/" in the address cannot open a new path segment.
      return encodeSegment(address).replace("%40", "@");
   }

   private List<BlueMindAclEntry> readAcl(BlueMindSession session, String path)
   {
      URI uri = session.named(path);
      BlueMindAnswer answer = session.get(path);

      check(answer, "GET", uri);

      // A blank body is never handed to readTree; it becomes null and fails below. A JSON null
      // literal parses to a node, not to null, so it passes this test and fails in rows as not an
      // array.
      JsonNode list = isBlank(answer.body()) ? null : parse(answer.body(), uri);

      // An empty body is not read as an empty list.
      if (list == null)
      {
         throw new BlueMindException(
            "BlueMind answered something that is not an access-control list for "
               + uri.getRawPath());
      }

      // The same row reader serves getSharedFolders, so both lists follow one rule for a malformed
      // row.
      return rows(list, uri);
   }

   private static List<BlueMindAclEntry> rows(JsonNode list, URI uri)
   {
      if (!list.isArray())
      {
         throw new BlueMindException(
            "BlueMind answered something that is not an access-control list for "
               + uri.getRawPath());
      }

      List<BlueMindAclEntry> entries = new ArrayList<>();

      for (JsonNode row : list)
      {
         String subject = textOf(row, SUBJECT);
         String verb = textOf(row, VERB);

         // A row missing its subject or verb fails the whole list rather than being dropped, so a
         // later write built from this list cannot silently lose a row.
         if (subject == null || verb == null)
         {
            throw new BlueMindException(
               "BlueMind answered an access-control row eXo cannot read for "
                  + uri.getRawPath());
         }

         entries.add(new BlueMindAclEntry(subject, verb));
      }

      return entries;
   }

   private String aclBody(List<BlueMindAclEntry> entries)
   {
      // An empty list serialises to [], and the write then leaves the list with no rows.
      ArrayNode body = mapper.createArrayNode();

      for (BlueMindAclEntry entry : entries)
      {
         // A null row, or one naming no subject or no verb, fails the whole
         // write rather than being skipped.
         if (entry == null || isBlank(entry.subject()) || isBlank(entry.verb()))
         {
            throw new BlueMindException(
               "An access-control row names no subject or no verb; nothing is written");
         }

         ObjectNode row = body.addObject();

         row.put(SUBJECT, entry.subject());
         row.put(VERB, entry.verb());
      }

      return mapper.writeValueAsString(body);
   }

   private static String folderAclPath(String folderUid)
   {
      // The container uid is a validated uid with a fixed prefix, so it always fills exactly one
      // segment before "/_acl".
      return CONTAINER_MANAGEMENT
         + encodeSegment(folderContainerUid(folderUid)) + "/_acl";
   }

   /**
    * Resolves one directory entry to a result or {@code null}. The suffix is
    * everything after the domain, so one method backs both resolvers.
    * <p>
    * A {@code 404} with a JSON body is BlueMind saying there is no such entry,
    * and answers {@code null}. A {@code 404} with any other body did not come
    * from BlueMind but from something in front of it, and is thrown as a
    * {@link BlueMindRouteFilteredException}.
    */
   private BlueMindDirectoryEntry directoryEntry(BlueMindSession session, String suffix)
   {
      String path = DIRECTORY + encodeSegment(domainOf(session)) + suffix;
      URI uri = session.named(path);
      BlueMindAnswer answer = session.get(path);

      try
      {
         BlueMindAnswers.check(answer, "GET", uri);
      }
      catch (BlueMindNotFoundException e)
      {
         // A 404 whose body is not JSON is taken as coming from something in front of BlueMind, so
         // it is thrown rather than read as "no such entry".
         if (!isJson(answer.body()))
         {
            throw new BlueMindRouteFilteredException("BlueMind answered 404 for GET "
               + uri.getRawPath() + " before BlueMind (not a BlueMind answer)");
         }

         // A JSON 404 is BlueMind's own "no entry", so it answers null like an empty 200 does.
         return null;
      }

      // An empty body or a JSON null both mean "no such entry".
      JsonNode node = isBlank(answer.body()) ? null : parse(answer.body(), uri);

      // isNull catches a literal JSON null body, which readTree returns as a node rather than as
      // null.
      if (node == null || node.isNull())
      {
         return null;
      }

      // The uid identifies the entry, so an entry that names none cannot be
      // used; it is not an absent one.
      String entryUid = textOf(node, "entryUid");

      // An entry without a uid is thrown rather than returned as null, so a caller never confuses
      // it with an absent entry.
      if (entryUid == null)
      {
         throw new BlueMindException(
            "BlueMind answered a directory entry with no uid for " + uri.getRawPath());
      }

      return new BlueMindDirectoryEntry(
         entryUid, textOf(node, "email"), textOf(node, "displayName"), textOf(node, "kind"));
   }

   private static String mailboxPath(BlueMindSession session)
   {
      return "/api/mailboxes/"
         + encodeSegment(domainOf(session)) + '/'
         + encodeSegment(userOf(session)) + '/' + ACLS;
   }

   /**
    * The session's own account's subscription set, under
    * {@code /api/users/{domain}/subscriptions/{user}}, with the user taken from
    * the session.
    */
   private static String subscriptionsPath(BlueMindSession session)
   {
      return "/api/users/"
         + encodeSegment(domainOf(session)) + "/subscriptions/"
         + encodeSegment(userOf(session));
   }

   private static String domainOf(BlueMindSession session)
   {
      // Only this helper tests for a null session. Every path builder calls domainOf before
      // userOf, so a null session fails here as a BlueMindException before userOf dereferences it.
      if (session == null || isBlank(session.domainUid()))
      {
         throw new BlueMindException("No BlueMind domain to address a sharing call in");
      }

      return session.domainUid();
   }

   private static String userOf(BlueMindSession session)
   {
      // There is no null test here; domainOf has already run on the same session in every caller.
      if (isBlank(session.userUid()))
      {
         throw new BlueMindException("No BlueMind account to address a sharing call for");
      }

      return session.userUid();
   }

   private JsonNode parse(String body, URI uri)
   {
      try
      {
         // Jackson 3 parse failures are unchecked exceptions, so catching RuntimeException covers
         // malformed bodies.
         return mapper.readTree(body);
      }
      catch (RuntimeException e)
      {
         // The message names only the path, never the body that failed to parse.
         throw new BlueMindException(
            "BlueMind answered something that is not JSON for " + uri.getRawPath());
      }
   }
}
