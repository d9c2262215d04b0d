package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.welvelix.bluemind.client.RecordedBlueMindServer.Recorded;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRouteFilteredException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * What sharing relies on, checked against recorded BlueMind answers only: the sequence of calls, the
 * path and the body each one sends, and each answer being read back.
 *
 * <p>The test replays the login's answer, and the domain and the uid in each path are taken out of it.
 */
class BlueMindMailboxSharingClientTest {

  // The domain this exchange ran on.
  private static final String DOMAIN = "19d43481671.internal";
  // The account that performed the exchange.
  private static final String OWNER = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";
  // The other account of the same domain, sent a share and read it back.
  private static final String GRANTEE = "5FB54419-EB82-40C3-8996-979705F4771D";
  // The login's mailbox ACL path and its subscriptions path.
  private static final String ACLS =
    "/api/mailboxes/" + DOMAIN + "/" + OWNER + "/_acls";
  /**
   * The subscriptions path names the login's own account, OWNER, whichever mailbox is subscribed
   * to.
   */
  private static final String SUBS =
    "/api/users/" + DOMAIN + "/subscriptions/" + OWNER;
  // The grantee's address.
  private static final String GRANTEE_EMAIL = "leo.durand@mail.example";
  // The folder the folder ACL exchange ran on, and its ACL path.
  private static final String PROJETS = "6b04ee68-0c2b-4d7f-b3cc-fd4946282ce7";
  /**
   * The folder's sharing lives on its records container, named mbox_records_ followed by the
   * folder uid.
   */
  private static final String FOLDER_ACL =
    "/api/containers/_manage/mbox_records_" + PROJETS + "/_acl";

  /**
   * Shared by all tests. It only parses expected and sent bodies for comparison.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private RecordedBlueMindServer server;
  private BlueMindRestClient client;
  private BlueMindMailboxSharingClient sharing;

  @BeforeEach
  void setUp() throws Exception {
    // A new server for each test, so request indices and counts start from zero.
    server = new RecordedBlueMindServer();
    client = new BlueMindRestClient(
      BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
      new BlueMindSessionCache(300, 10),
      Duration.ofSeconds(5)
    );
    sharing = new BlueMindMailboxSharingClient();
  }

  @AfterEach
  void stopServer() { server.close(); }

  @Test
  void theListIsReadRowByRowFromTheLoginsOwnMailbox() {
    loginOk().answer(200, Transcripts.json("bluemind-rest-mailbox-acls-owner-and-ui-write-share.captured.json"));

    final List<BlueMindAclEntry> rows = run(sharing::getAcls);

    assertEquals(15, rows.size());
    assertEquals(new BlueMindAclEntry(OWNER, "Freebusy"), rows.get(0));
    assertEquals(new BlueMindAclEntry("4C60FEDD-0562-4903-A524-E95E1CCBCDE0", "Visible"), rows.get(14));

    // Request 0 is always the login, so the first sharing call is request 1.
    final Recorded read = server.request(1);
    assertEquals("GET", read.method());
    assertEquals(ACLS, read.rawPath(), "the domain and mailbox uids are the login answer's");
  }

  @Test
  void aListWithARowEXoCannotReadIsRefusedNotShortened() {
    // A list with a row missing its verb.
    loginOk()
      .answer(200, "[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"},{\"subject\":\"x\"}]")
      .answer(200, "{\"subject\":\"x\",\"verb\":\"Read\"}")
      .answer(200, "");

    // One login answer serves all three calls, so a reply that cannot be read must not drop the
    // kept session. Each call takes the next queued answer.
    assertTrue(run(sharing::getAcls, BlueMindException.class).getMessage().contains("row"));
    // A document that is not a JSON array.
    assertTrue(run(sharing::getAcls, BlueMindException.class).getMessage().contains("access-control list"));
    // An empty answer.
    assertTrue(run(sharing::getAcls, BlueMindException.class).getMessage().contains("access-control list"));
  }

  @Test
  void theWriteSendsExactlyTheRowsGiven() throws Exception {
    loginOk().answer(200, "");

    final List<BlueMindAclEntry> rows = List.of(
      new BlueMindAclEntry(OWNER, "All"),
      new BlueMindAclEntry(GRANTEE, "Read")
    );
    run(s -> { sharing.setAcls(s, rows); return null; });

    final Recorded write = server.request(1);
    assertEquals("POST", write.method());
    assertEquals(ACLS, write.rawPath());
    // Bodies are compared as JSON trees, so key order and spacing do not matter; only the rows and
    // their order do.
    assertEquals(
      MAPPER.readTree("[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"},"
        + "{\"subject\":\"" + GRANTEE + "\",\"verb\":\"Read\"}]"),
      MAPPER.readTree(write.body())
    );

    assertThrows(BlueMindException.class, () -> run(s -> {
      sharing.setAcls(s, List.of(new BlueMindAclEntry(GRANTEE, " ")));
      return null;
    }));
    // Two requests means the login and the first write only: the row with a blank verb is refused
    // before anything is sent, and the kept session needs no second login.
    assertEquals(2, server.requests().size(), "nothing is sent for a row with no verb");
  }

  @Test
  public void theFoldersListIsReadFromItsRecordsContainer() {
    loginOk().answer(200, Transcripts.json("bluemind-rest-folder-acl-ui-read-share.captured.json"));

    final List<BlueMindAclEntry> rows = run(s -> sharing.getFolderAcl(s, PROJETS));

    assertEquals(12, rows.size());
    assertEquals(new BlueMindAclEntry(GRANTEE, "Visible"), rows.get(11));

    final Recorded read = server.request(1);
    assertEquals("GET", read.method());
    assertEquals(FOLDER_ACL, read.rawPath());
  }

  @Test
  public void theFoldersListIsReplacedWithExactlyTheRowsGiven() throws Exception {
    // The request body recorded with the accepted write.
    final String accepted = requestBody("bluemind-rest-folder-acl-put-read-200.captured.json");

    // The rows are rebuilt from the recorded body, so the write must send back exactly what the
    // server once accepted.
    final List<BlueMindAclEntry> rows = MAPPER.readTree(accepted).valueStream()
      .map(row -> new BlueMindAclEntry(row.get("subject").asString(), row.get("verb").asString()))
      .toList();

    loginOk().answer(200, "");

    // This folder uid differs from PROJETS, so the path below shows the uid given is used, not a
    // fixed one.
    run(s -> { sharing.setFolderAcl(s, "57a59a7d-6127-48a3-9a51-27f383d77f8a", rows); return null; });

    final Recorded write = server.request(1);
    assertEquals("PUT", write.method());
    assertEquals(
      "/api/containers/_manage/mbox_records_57a59a7d-6127-48a3-9a51-27f383d77f8a/_acl",
      write.rawPath()
    );
    assertEquals(MAPPER.readTree(accepted), MAPPER.readTree(write.body()));

    assertThrows(BlueMindException.class, () -> run(s -> {
      // A uid with a slash or dots could reach another path, because the uid goes into the path
      // unescaped.
      sharing.setFolderAcl(s, "../x", rows);
      return null;
    }));
    assertThrows(BlueMindException.class, () -> run(s -> {
      sharing.setFolderAcl(s, PROJETS, List.of(new BlueMindAclEntry(GRANTEE, "")));
      return null;
    }));
    // A null row is refused.
    assertThrows(BlueMindException.class, () -> run(s -> {
      // Arrays.asList is used because List.of refuses a null element itself, before the client
      // could see it.
      sharing.setFolderAcl(s, PROJETS, Arrays.<BlueMindAclEntry>asList((BlueMindAclEntry) null));
      return null;
    }));
    // A row with a blank subject is refused before it is sent.
    assertThrows(BlueMindException.class, () -> run(s -> {
      sharing.setFolderAcl(s, PROJETS, List.of(new BlueMindAclEntry(" ", "Read")));
      return null;
    }));
    assertThrows(BlueMindException.class, () -> run(s -> sharing.getFolderAcl(s, null)));
    // Two requests are the login and the one accepted write. Every refused uid, row or null uid
    // above stops before a request is made.
    assertEquals(2, server.requests().size(),
      "nothing is sent for a uid that is not one, or a row with no subject or no verb");
  }

  @Test
  public void theSharedFoldersAreListedInOneCall() {
    loginOk().answer(200, Transcripts.json("bluemind-rest-shared-folders-owner-session.captured.json"));

    final List<BlueMindSharedContainer> shared = run(sharing::getSharedFolders);

    assertEquals(
      List.of(new BlueMindSharedContainer(
        "mbox_records_" + PROJETS, "PROJETS",
        List.of(new BlueMindAclEntry(GRANTEE, "Read"))
      )),
      shared
    );

    final Recorded read = server.request(1);
    assertEquals("/api/containers/" + DOMAIN + "/" + OWNER + "/_shared", read.rawPath());
    // The listing asks only for containers of type mailbox_records.
    assertEquals("type=mailbox_records", read.rawQuery());
  }

  @Test
  public void aSharedListingEXoCannotReadIsRefused() {
    // A document that is not a JSON array.
    loginOk()
      .answer(200, "{}")
      // A listed folder with no uid.
      .answer(200, "[{\"shared\":{\"name\":\"PROJETS\"},\"givenRights\":[]}]")
      // A listed folder with no rights listed.
      .answer(200, "[{\"shared\":{\"uid\":\"mbox_records_x\"}}]")
      // A right with no verb.
      .answer(200, "[{\"shared\":{\"uid\":\"mbox_records_x\"},\"givenRights\":[{\"subject\":\"a\"}]}]");

    // Each call takes the next of the four queued answers, in the order given above.
    for (int i = 0; i < 4; i++) {
      assertThrows(BlueMindException.class, () -> run(sharing::getSharedFolders));
    }

    // A container built with no rights has an empty list of them.
    assertEquals(List.of(), new BlueMindSharedContainer("u", "n", null).rights());
  }

  @Test
  public void aFoldersRecordsContainerIsNamedByItsUid() {
    // The container a folder's sharing lives on is named by the folder's uid, and is a URL segment
    // the client does not escape.
    assertEquals("mbox_records_" + PROJETS, BlueMindMailboxSharingClient.folderContainerUid(PROJETS));
    // The uid becomes a URL segment without escaping, so a slash is refused.
    assertThrows(BlueMindException.class,
      () -> BlueMindMailboxSharingClient.folderContainerUid("a/b"));
  }

  @Test
  void theGranteeIsLookedUpByAddress() {
    loginOk().answer(200, Transcripts.json("bluemind-rest-directory-byemail-grantee.captured.json"));

    final BlueMindDirectoryEntry entry =
      run(s -> sharing.findByEmail(s, " " + GRANTEE_EMAIL + " "));

    // The row's email is the address exactly as BlueMind stores it, never the one that was asked.
    assertEquals(new BlueMindDirectoryEntry(GRANTEE, GRANTEE_EMAIL, "Durand", "USER"), entry);

    final Recorded read = server.request(1);
    // The padding is trimmed before the address goes into the path.
    assertEquals("/api/directory/" + DOMAIN + "/_byEmail/" + GRANTEE_EMAIL, read.rawPath());
  }

  @Test
  void anUnknownAddressAnswersNull() {
    loginOk()
      .answer(404, "")
      // Not-found by code on a 500.
      .answer(500, "{\"errorCode\":\"NOT_FOUND\"}")
      // A success that names no one at all: an empty answer, then the literal "null".
      .answer(200, "")
      .answer(200, "null");

    // The four answers each mean no entry, and none of them is an error.
    for (int i = 0; i < 4; i++) {
      assertNull(run(s -> sharing.findByEmail(s, GRANTEE_EMAIL)));
    }

    // A blank address is no address to look up.
    assertThrows(BlueMindException.class, () -> run(s -> sharing.findByEmail(s, " ")));

    // Five requests are one login and the four lookups. The blank address sends nothing.
    assertEquals(5, server.requests().size());
  }

  @Test
  void theProxysRefusalIsItsOwnKind() {
    loginOk()
      // The proxy's own page on the users route ...
      .answer(403, Transcripts.json("bluemind-rest-users-byemail-403-proxy-html.captured.json"))
      // ... and on the mailboxes route.
      .answer(403, Transcripts.json("bluemind-rest-mailboxes-byemail-403-proxy-html.captured.json"))
      // BlueMind's own refusal.
      .answer(403, "{\"errorCode\":\"PERMISSION_DENIED\"}")
      // Nothing at all.
      .answer(403, "");

    assertInstanceOf(BlueMindRouteFilteredException.class, lookUp());
    assertInstanceOf(BlueMindRouteFilteredException.class, lookUp());
    // A 403 that is not the proxy's page stays BlueMind's own refusal.
    final BlueMindException own = lookUp();
    assertInstanceOf(BlueMindForbiddenException.class, own);
    assertFalse(own instanceof BlueMindRouteFilteredException);
    // An empty 403 body has nothing showing it is the proxy's page.
    assertFalse(lookUp() instanceof BlueMindRouteFilteredException);

    // A 404 page is the proxy's too, not "no such entry".
    server.answer(404, "<html><title>Not Found</title></html>");
    // A 404 HTML page is read as the proxy's. A bare 404 on the same lookup means no such entry.
    assertInstanceOf(BlueMindRouteFilteredException.class, lookUp(), "a 404 page is never \"no such user\"");

    // The very lookup the refusals stood for does find the address.
    server.answer(200, Transcripts.json("bluemind-rest-directory-byemail-grantee.captured.json"));
    assertEquals(GRANTEE, run(s -> sharing.findByEmail(s, GRANTEE_EMAIL)).entryUid());

    // The same kept session served every lookup, so no refusal here dropped it.
    assertEquals(1L, server.countOf("/api/auth/login"), "a 403 keeps the session");
  }

  @Test
  void anEntryWithNoUidIsRefused() {
    loginOk()
      .answer(200, "{\"email\":\"" + GRANTEE_EMAIL + "\"}")
      .answer(200, "<html/>");

    assertTrue(lookUp().getMessage().contains("no uid"));
    assertTrue(lookUp().getMessage().contains("not JSON"));
  }

  @Test
  void theReverseLookupTakesAUidAndNothingElse() {
    loginOk().answer(200, Transcripts.json("bluemind-rest-directory-byemail-grantee.captured.json"));

    final BlueMindDirectoryEntry found = run(s -> sharing.findByUid(s, GRANTEE));
    assertEquals(GRANTEE_EMAIL, found.email());

    final Recorded read = server.request(1);
    assertEquals("/api/directory/" + DOMAIN + "/entry-uid/" + GRANTEE, read.rawPath());

    // The uid goes into the path as it is: a value carrying a slash could address another of the
    // directory's methods.
    for (final String bad : new String[] { "a/b", "..", ".", "x:y", "a@b", "", null, "a b" }) {
      assertThrows(BlueMindException.class, () -> run(s -> sharing.findByUid(s, bad)), String.valueOf(bad));
    }
    // Two requests are the login and the one good lookup. None of the eight bad values reaches the
    // server.
    assertEquals(2, server.requests().size());
  }

  @Test
  void theSubscriptionIsTheLoginsOwnOnTheMailboxContainer() throws Exception {
    // Two answers: subscribing, then unsubscribing.
    loginOk().answer(200, "").answer(200, "");

    run(s -> {
      sharing.subscribeToMailbox(s, GRANTEE);
      sharing.unsubscribeFromMailbox(s, GRANTEE);
      return null;
    });

    final Recorded subscribe = server.request(1);
    assertEquals("POST", subscribe.method());
    // The path carries OWNER (the login answer's), the body names GRANTEE's mailbox.
    assertEquals(SUBS + "/_subscribe", subscribe.rawPath());
    final JsonNode body = MAPPER.readTree(subscribe.body());
    // One subscription per call: the body is an array holding exactly this mailbox.
    assertEquals(1, body.size());
    assertEquals("mailbox:acls-" + GRANTEE, body.get(0).get("containerUid").asString());
    assertTrue(body.get(0).get("offlineSync").asBoolean());
    assertTrue(body.get(0).get("automount").asBoolean());

    final Recorded unsubscribe = server.request(2);
    assertEquals(SUBS + "/_unsubscribe", unsubscribe.rawPath());
    assertEquals(
      MAPPER.readTree("[\"mailbox:acls-" + GRANTEE + "\"]"),
      MAPPER.readTree(unsubscribe.body())
    );

    // A reference that could name no mailbox is refused before it is asked.
    assertThrows(BlueMindException.class, () -> BlueMindMailboxSharingClient.mailboxContainerUid("a:b"));
  }

  @Test
  void theLoginsOwnMailboxSubscriptionsAreRead() {
    loginOk()
      .answer(200, Transcripts.json("bluemind-rest-subscriptions-grantee-type-mailboxacl.captured.json"))
      // A row with no owner, and one with no container reference: neither is kept.
      .answer(200, "[{\"containerUid\":\"mailbox:acls-x\"},{\"owner\":\"x\"}]")
      // A document that is not a JSON array.
      .answer(200, "{}");

    final List<BlueMindMailboxSubscription> subscriptions = run(sharing::mailboxSubscriptions);

    assertEquals(
      List.of(
        new BlueMindMailboxSubscription("mailbox:acls-" + GRANTEE, GRANTEE, "leo.durand"),
        new BlueMindMailboxSubscription("mailbox:acls-" + OWNER, OWNER, "nora.petit")
      ),
      subscriptions
    );

    final Recorded read = server.request(1);
    // The login's own subscriptions.
    assertEquals(SUBS, read.rawPath());
    // Only subscriptions of type mailboxacl are asked for.
    assertEquals("type=mailboxacl", read.rawQuery());

    // Rows that name no subscription are skipped; a document that is not a list is refused.
    assertEquals(List.of(), run(sharing::mailboxSubscriptions));
    assertThrows(BlueMindException.class, () -> run(sharing::mailboxSubscriptions));

    assertTrue(BlueMindMailboxSharingClient.isUid(GRANTEE));
    assertFalse(BlueMindMailboxSharingClient.isUid("group:x"));
  }

  @Test
  void failuresAreReadByKind() {
    assertInstanceOf(BlueMindAuthenticationException.class, failureOf(401, ""));
    assertInstanceOf(BlueMindNotFoundException.class, failureOf(404, ""));
    // On a 500, the errorCode in the body picks the kind, not the status.
    assertInstanceOf(BlueMindForbiddenException.class, failureOf(500, "{\"errorCode\":\"PERMISSION_DENIED\"}"));
    assertInstanceOf(BlueMindUnreachableException.class, failureOf(500, "{\"errorCode\":\"UNKNOWN\"}"));
    // A failure page that is not JSON.
    assertInstanceOf(BlueMindUnreachableException.class, failureOf(500, "<html/>"));
    assertInstanceOf(BlueMindUnreachableException.class, failureOf(503, ""));
    // A status with no meaning of its own keeps the base kind.
    final BlueMindException other = failureOf(409, "");
    // A status with no kind of its own keeps the base class exactly, not a subclass.
    assertEquals(BlueMindException.class, other.getClass());
  }

  @Test
  void aSessionNamingNoAccountAddressesNothing() {
    // No domain in the session.
    server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"k\",\"authUser\":"
      + "{\"uid\":\"" + OWNER + "\"}}")
      .answer(200, "")
      // No account uid in the session.
      .answer(200, "{\"status\":\"Ok\",\"authKey\":\"k\",\"authUser\":{\"domainUid\":\"" + DOMAIN + "\"}}");

    assertTrue(runUnkept(sharing::getAcls).getMessage().contains("domain"));
    assertTrue(runUnkept(sharing::getAcls).getMessage().contains("account"));
  }

  private BlueMindException lookUp() {
    return run(s -> sharing.findByEmail(s, GRANTEE_EMAIL), BlueMindException.class);
  }

  private BlueMindException failureOf(final int status, final String body) {
    server
      .answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json"))
      .answer(status, body);
    // With no session key the session is not kept, so every call logs in again. That is why a
    // login answer is queued each time.
    return assertThrows(BlueMindException.class, () -> client.call(source(null), sharing::getAcls));
  }

  // The request body recorded in a captured transcript, on its "// request body: " line.
  private static String requestBody(final String name) {
    // The first line with this prefix is taken. orElseThrow fails the test if the transcript
    // records no body.
    final String prefix = "// request body: ";
    return Transcripts.raw(name)
      .lines()
      .filter(line -> line.startsWith(prefix))
      .map(line -> line.substring(prefix.length()))
      .findFirst()
      .orElseThrow();
  }

  private RecordedBlueMindServer loginOk() {
    // The first queued answer is always consumed by the login.
    return server.answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json"));
  }

  private <E extends Throwable> E run(final Function<BlueMindSession, ?> job, final Class<E> kind) {
    return assertThrows(kind, () -> run(job));
  }

  private <T> T run(final Function<BlueMindSession, T> job) {
    // With a session key the session is cached, so one queued login answer serves every call in a
    // test.
    return client.call(
      source(new BlueMindSessionKey("mail-1", "nora", "nora.petit@mail.example", "exo-email-connector")),
      job
    );
  }

  private BlueMindException runUnkept(final Function<BlueMindSession, ?> job) {
    // No session key: the login is not kept between calls.
    return assertThrows(BlueMindException.class, () -> client.call(source(null), job));
  }

  private BlueMindAccountSource source(final BlueMindSessionKey sessionKey) {
    return new TestAccountSource(
      URI.create(server.root()),
      () -> TestAccountSource.basic("nora.petit@mail.example", "secret"),
      false,
      sessionKey
    );
  }
}
