/*
 * Drives BlueMindAclEngine through its real HTTP transport against a RecordedMailServer, covering
 * listing, granting and revoking folder-scoped access, the folders a grantee holds, and the
 * owner's folders and their roles. Each test queues answers in the order the engine is expected to
 * send requests, mostly recorded JSON transcripts loaded by name. It then calls one engine method
 * and checks the result, the thrown error code, or the exact paths, methods and bodies the server
 * received. setUp points connector 96's core URL at a fresh server through a system property, and
 * tearDown closes the server and clears the property. Small helpers build responses by adding or
 * removing rows in recorded ACL arrays, or read verbs and request bodies back out of them.
 */
package org.welvelix.bluemind.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.mail.plugin.BlueMindAclEngine;
import org.welvelix.bluemind.mail.util.BlueMindAcls;
import org.welvelix.emailConnector.exception.MailboxAclException;
import org.welvelix.emailConnector.model.AclScope;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.FolderRole;
import org.welvelix.emailConnector.model.MailboxAce;
import org.welvelix.emailConnector.model.OwnFolder;
import org.welvelix.emailConnector.service.acl.MailCredentialsRefusal;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;

/**
 * Folder-scoped sharing against BlueMind's REST API, replayed from recorded answers.
 *
 * <p>BlueMind keeps two grants on a mailbox: the whole mailbox's list, which opens every folder of
 * the account, and the list of one folder, which opens only that folder.</p>
 */
public class BlueMindFolderSharingWireTest {

  /**
   * Only the connector id; setUp and tearDown both build the core-URL property key from it, so the
   * two must agree.
   */
  private static final long CONNECTOR_ID = 96L;
  /**
   * Domain and directory uids exactly as the recordings carry them; the expected request paths
   * below are built from them, so they must match the transcripts character for character.
   */
  private static final String DOMAIN = "19d43481671.internal";
  private static final String OWNER = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";
  private static final String GRANTEE = "5FB54419-EB82-40C3-8996-979705F4771D";
  /**
   * Every test that looks this subject up answers the lookup with 404, so it comes back under its
   * raw uid instead of an email.
   */
  private static final String OTHER_USER = "4C60FEDD-0562-4903-A524-E95E1CCBCDE0";

  private static final String OWNER_EMAIL = "owner.sample@mail.example";
  private static final String GRANTEE_EMAIL = "grantee.sample@mail.example";

  /**
   * Expected request paths, compared verbatim with server.paths().
   */
  private static final String LOGIN = "/api/auth/login";
  private static final String LOGOUT = "/api/auth/logout";
  private static final String ACLS = "/api/mailboxes/" + DOMAIN + "/" + OWNER + "/_acls";
  private static final String BY_EMAIL = "/api/directory/" + DOMAIN + "/_byEmail/";
  /**
   * Kept in the escaped form the recordings show; the engine must build this exact string or the
   * path assertions fail.
   */
  private static final String FOLDERS = "/api/mail_folders/19d43481671_internal/user.owner%5Esample/_all";
  /**
   * The shared-containers listing that listAcls and foldersHolding read in a single call, instead
   * of one ACL call per folder.
   */
  private static final String SHARED = "/api/containers/" + DOMAIN + "/" + OWNER + "/_shared";

  /**
   * Container uid of the eXo-4.5d-spike folder in the recorded listing; aclOf turns it into the
   * folder ACL path that grants and revokes read, write and read again.
   */
  private static final String SPIKE_UID = "57a59a7d-6127-48a3-9a51-27f383d77f8a";

  /**
   * Container uid of PROJETS in the recorded listing, the folder the shared-containers recording
   * names.
   */
  private static final String PROJETS_UID = "6b04ee68-0c2b-4d7f-b3cc-fd4946282ce7";

  /**
   * Directory entry resolving an email to the owner's uid; ownerWrite queues it for the owner's
   * own lookup, and one case queues it for the grantee lookup as well.
   */
  private static final String OWNER_ENTRY = "{\"displayName\":\"SAMPLE\",\"entryUid\":\"" + OWNER
      + "\",\"kind\":\"USER\",\"email\":\"" + OWNER_EMAIL + "\"}";

  /**
   * Used to compare JSON as trees, so that key order and spacing in request bodies do not matter,
   * and to edit recorded arrays.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  /**
   * Recreated for each test, so queued answers never carry over between tests; within one test,
   * paths() and requests() keep accumulating across engine calls.
   */
  private RecordedMailServer server;
  private BlueMindAclEngine engine;
  private MailboxAclSession owner;

  @BeforeEach
  public void setUp() throws Exception {
    // LOGOUT ends every expected path list, yet no test queues an answer for it, so logouts are
    // answered apart from the queue.
    server = new RecordedMailServer().answerLogoutsAside();
    // Must be set before any engine call, since the connector's core URL is read under this key;
    // tearDown clears it so later tests do not inherit it.
    System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID, server.root());
    // Real HTTP and REST clients, so what the server records is the engine's actual wire traffic.
    BlueMindRestClient client = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                                       new BlueMindSessionCache(0, 0), Duration.ofSeconds(5));
    HttpBlueMindMailboxTransport transport =
                                           new HttpBlueMindMailboxTransport(client,
                                                                            new BlueMindMailboxClient(),
                                                                            new BlueMindMailboxSharingClient());
    // The supplier returns the same transport on every call, so every request lands on this test's
    // server.
    engine = new BlueMindAclEngine(() -> transport);

    EmailConnector connector = new EmailConnector();
    connector.setId(CONNECTOR_ID);
    // The owner's session; the password comes from the supplier, and the refusal handler is an
    // unstubbed mock.
    owner = new MailboxAclSession(connector,
                                  "owner",
                                  OWNER_EMAIL,
                                  null,
                                  null,
                                  () -> new PasswordAuthentication(OWNER_EMAIL, "secret"),
                                  mock(MailCredentialsRefusal.class));
  }

  @AfterEach
  public void tearDown() {
    // Closed before the property is cleared; both run even when a test fails.
    server.close();
    System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
  }

  @Test
  public void testAFoldersListMergesTheWholeMailboxs() {
    // Login, folder listing, PROJETS's ACL, the whole mailbox's ACL, then one directory lookup per
    // subject: 404 for OTHER_USER and an entry resolving GRANTEE.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-ui-read-share"))
                .answer(200, captured("mailbox-acls-grantee-whole-share"))
                .answer(404, "")
                .answer(200, captured("directory-entry-uid-grantee"));

    List<MailboxAce> acl = engine.listAcl(owner, "PROJETS");

    // OTHER_USER's lookup failed, so it is listed by uid; GRANTEE resolved, so it is listed by
    // email.
    assertEquals(List.of(OTHER_USER, GRANTEE_EMAIL), acl.stream().map(MailboxAce::identifier).toList());
    assertEquals(AclScope.MAILBOX, acl.get(0).scope());
    assertEquals(DelegationPreset.EDITOR, acl.get(0).preset());

    MailboxAce grantee = acl.get(1);
    // The grantee's folder row and whole-mailbox rows merge into one entry carrying both rights,
    // and the whole mailbox sets the scope.
    assertEquals(AclScope.MAILBOX,
                 grantee.scope(),
                 "the whole mailbox opens the folder whatever its own list says");
    assertEquals(DelegationPreset.READER, grantee.preset());
    assertEquals("Read, SendOnBehalf", grantee.nativeRights());

    // Listing writes nothing and reads no shared-container listing: one ACL read for the named
    // folder, one for the whole mailbox, then the lookups.
    assertEquals(List.of(LOGIN,
                         FOLDERS,
                         aclOf(PROJETS_UID),
                         ACLS,
                         "/api/directory/" + DOMAIN + "/entry-uid/" + OTHER_USER,
                         "/api/directory/" + DOMAIN + "/entry-uid/" + GRANTEE,
                         LOGOUT),
                 server.paths());
  }

  @Test
  public void testAFolderShareAloneIsListedAtTheFoldersScope() {
    // The whole mailbox's list gains only a Visible row for the grantee; that alone is no
    // whole-mailbox share, so the folder's Read decides the scope and rights.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-ui-read-share"))
                .answer(200, withRows(captured("mailbox-acls-restored"), GRANTEE, "Visible"))
                .answer(404, "")
                .answer(200, captured("directory-entry-uid-grantee"));

    MailboxAce grantee = engine.listAcl(owner, "PROJETS").get(1);

    assertEquals(GRANTEE_EMAIL, grantee.identifier());
    assertEquals(AclScope.FOLDER, grantee.scope());
    assertEquals(DelegationPreset.READER, grantee.preset());
    assertEquals("Read", grantee.nativeRights());
  }

  @Test
  public void testAFolderEntryAddsToTheWholeMailboxs() {
    // Here the grantee holds Write on the spike folder; the whole-mailbox share still sets MAILBOX
    // scope, while the preset and rights follow the folder's Write.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-after-write"))
                .answer(200, captured("mailbox-acls-grantee-whole-share"))
                .answer(404, "")
                .answer(200, captured("directory-entry-uid-grantee"));

    MailboxAce grantee = engine.listAcl(owner, "eXo-4.5d-spike").get(1);

    assertEquals(AclScope.MAILBOX, grantee.scope());
    assertEquals(DelegationPreset.EDITOR, grantee.preset());
    assertEquals("Write, SendOnBehalf", grantee.nativeRights());
  }

  /**
   * Every folder of the tree is read at once instead of one list call per folder.
   */
  @Test
  public void testEveryFolderIsReadInAFixedNumberOfRequests() {
    // Login, listing, the whole mailbox's ACL, then SHARED in place of any per-folder ACL call,
    // then the lookups.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(200, captured("shared-folders-owner-session"))
                .answer(404, "")
                .answer(200, captured("directory-entry-uid-grantee"));

    // "Gone" is not in the recorded listing and " " is blank.
    Map<String, List<MailboxAce>> acls =
                                       engine.listAcls(owner, List.of("INBOX", "PROJETS", "eXo-4.5d-spike", "Gone", " "));

    // Both are dropped instead of failing the call, and the remaining keys keep the requested
    // order.
    assertEquals(List.of("INBOX", "PROJETS", "eXo-4.5d-spike"), List.copyOf(acls.keySet()));
    assertEquals(List.of(OTHER_USER), acls.get("INBOX").stream().map(MailboxAce::identifier).toList());

    // PROJETS's folder grant comes from the shared-containers listing and stays at FOLDER scope.
    MailboxAce grantee = acls.get("PROJETS").get(1);
    assertEquals(GRANTEE_EMAIL, grantee.identifier());
    assertEquals(AclScope.FOLDER, grantee.scope());
    assertEquals(DelegationPreset.READER, grantee.preset());

    // The spike folder's first entry comes from the whole mailbox's list.
    assertEquals(AclScope.MAILBOX, acls.get("eXo-4.5d-spike").get(0).scope());

    // Seven requests for five names: the count does not grow with the number of folders.
    assertEquals(List.of(LOGIN, FOLDERS, ACLS, SHARED,
                         "/api/directory/" + DOMAIN + "/entry-uid/" + OTHER_USER,
                         "/api/directory/" + DOMAIN + "/entry-uid/" + GRANTEE,
                         LOGOUT),
                 server.paths());
  }

  /** A consent reader ticked beside a folder share: still a folder grant, not the whole mailbox's. */
  @Test
  public void testAConsentBesideFolderSharesIsNoWholeMailboxShare() {
    // The whole mailbox's list plus Visible and SendOnBehalf rows for the grantee, reused by a
    // listing, a grant and a revoke.
    String consent = withRows(captured("mailbox-acls-restored"), GRANTEE, "Visible", "SendOnBehalf");

    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-ui-read-share"))
                .answer(200, consent)
                .answer(404, "")
                .answer(200, captured("directory-entry-uid-grantee"));

    MailboxAce grantee = engine.listAcl(owner, "PROJETS").get(1);
    assertEquals(AclScope.FOLDER, grantee.scope());
    assertEquals(DelegationPreset.READER, grantee.preset());
    assertEquals("Read, SendOnBehalf", grantee.nativeRights());

    // Grant order: owner lookup, grantee by email, listing, the whole mailbox's list (read before
    // writing), the folder's list, the PUT's empty answer, the folder's list read again.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, consent)
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, "")
                .answer(200, captured("folder-acl-after-read"));

    // The consent rows do not turn the new folder grant into a mailbox one.
    assertEquals(AclScope.FOLDER,
                 engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL, DelegationPreset.READER,
                              BlueMindAcls.ALL_LETTERS, null)
                       .scope());

    // Revoke reads the whole mailbox's list last; finding only the consent rows there, it returns
    // without throwing.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-after-write"))
                .answer(200, "")
                .answer(200, captured("folder-acl-restored"))
                .answer(200, consent);

    engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL);
  }

  @Test
  public void testAFolderIsFoundByItsNameInTheOwnersListing() {
    // Only the login, the listing, INBOX's ACL and the whole mailbox's list are answered; the 404
    // answers OTHER_USER's lookup.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-inbox-owner-only"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(404, "");

    // Lowercase "inbox" resolves to the listing's INBOX.
    List<MailboxAce> acl = engine.listAcl(owner, "inbox");
    assertEquals(List.of(OTHER_USER), acl.stream().map(MailboxAce::identifier).toList());
    // Index 2 follows LOGIN and FOLDERS; this uid is INBOX's in the recorded listing.
    assertEquals(aclOf("1c9fc0a0-703d-c4f0-67b8-fb44508974b7"), server.paths().get(2));

    // Only the login and the listing are queued: "Projets" does not match "PROJETS" and is refused
    // before any ACL of it is asked for.
    ownerLogin().answer(200, captured("mail-folders-owner-all"));
    assertCode("emailConnector.delegation.serverRefused", () -> engine.listAcl(owner, "Projets"));
    // Paths accumulate over both calls, so this checks that neither call requested PROJETS's ACL.
    assertEquals(0, server.paths().stream().filter(path -> path.contains("mbox_records_" + PROJETS_UID)).count());
  }

  /**
   * The ACL is read before it is written, the PUT's body is the recording's, and the whole
   * mailbox's list is never written.
   */
  @Test
  public void testAReaderGrantOnAFolderIsTheRecordedWrite() throws Exception {
    // ownerWrite's entry answers the first lookup by email, the owner's; the next answer resolves
    // the grantee.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, "")
                .answer(200, captured("folder-acl-after-read"));

    MailboxAce written = engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL, DelegationPreset.READER,
                                      BlueMindAcls.ALL_LETTERS, null);
    assertEquals(AclScope.FOLDER, written.scope());
    assertEquals(DelegationPreset.READER, written.preset());

    // The three spike paths are the read, the PUT and the read again that confirms the write.
    assertEquals(List.of(LOGIN,
                         BY_EMAIL + OWNER_EMAIL,
                         BY_EMAIL + GRANTEE_EMAIL,
                         FOLDERS,
                         ACLS,
                         aclOf(SPIKE_UID), aclOf(SPIKE_UID), aclOf(SPIKE_UID),
                         LOGOUT),
                 server.paths());

    // Index 6: the login, two lookups, the listing, the mailbox list and the folder read come
    // before the PUT.
    RecordedMailServer.Recorded put = server.requests().get(6);
    assertEquals("PUT", put.method());
    // Compared as trees against the line after "// request body: " in the transcript.
    assertEquals(MAPPER.readTree(requestBody("folder-acl-put-read-200")),
                 MAPPER.readTree(put.body()));
    // ACLS appears only once in the paths above, as a read; no POST reaches it.
    assertEquals(0, server.requests().stream()
                          .filter(request -> "POST".equals(request.method())
                              && ACLS.equals(request.rawPath()))
                          .count(),
                 "the whole mailbox's list is never written");
  }

  @Test
  public void testAnEditorOnAFolderAddsToANarrowerWholeMailboxShare() throws Exception {
    // The whole mailbox's list already holds a share for the grantee, yet the EDITOR grant still
    // goes to the folder.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-grantee-whole-share"))
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, "")
                .answer(200, captured("folder-acl-after-write"));

    MailboxAce written = engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL, DelegationPreset.EDITOR,
                                      BlueMindAcls.ALL_LETTERS, null);
    assertEquals(DelegationPreset.EDITOR, written.preset());

    // The PUT sits at the same index 6 as in the reader case, and its body must equal the recorded
    // write body.
    assertEquals(MAPPER.readTree(requestBody("folder-acl-put-write-200")),
                 MAPPER.readTree(server.requests().get(6).body()));
  }

  /**
   * A folder access narrower than what the whole mailbox's list already opens is refused, and
   * nothing is written.
   */
  @Test
  public void testANarrowerFolderAccessThanTheWholeMailboxIsRefused() {
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-after-write"))
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, "")
                .answer(200, captured("folder-acl-after-read"));

    // The whole mailbox already opens more than READER on the folder, so the grant is refused.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL,
                                  DelegationPreset.READER, BlueMindAcls.ALL_LETTERS, null));
    // Refused before any PUT, whatever answers remain queued.
    assertEquals(0, server.requests().stream().filter(request -> "PUT".equals(request.method())).count());
  }

  @Test
  public void testAnEditorOfTheTrashIsWrittenWrite() throws Exception {
    // The owner-only recording answers the Trash folder's read; the read after the write adds five
    // rows for the grantee.
    String before = captured("folder-acl-inbox-owner-only");
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(200, before)
                .answer(200, "")
                .answer(200, withRows(before, GRANTEE, "Freebusy", "Invitation", "Read", "Visible", "Write"));

    // The TRASH role is passed alongside the folder name.
    engine.grant(owner, "Trash", GRANTEE_EMAIL, DelegationPreset.EDITOR, BlueMindAcls.ALL_LETTERS,
                 FolderRole.TRASH);

    RecordedMailServer.Recorded put = server.requests().get(6);
    // The PUT goes to the Trash folder's container uid from the listing.
    assertEquals(aclOf("1ebddd02-d25d-83cb-3190-e3f0e83536b2"), put.rawPath());
    // Only Write is put for the grantee, even though the read after the write lists five verbs,
    // and that read is accepted as carrying the grant.
    assertEquals(List.of("Write"), verbsOf(put.body(), GRANTEE));
  }

  /** The grant is made and then checked as the mailbox's is. */
  @Test
  public void testAFoldersWriteIsCheckedAsTheMailboxsIs() {
    // The folder's list does not carry the owner: refused before any write.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(200, withoutSubject(captured("folder-acl-target-before"), OWNER));

    // The folder's list is read without an owner row, and the grant is refused with no PUT.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL, DelegationPreset.READER,
                                  BlueMindAcls.ALL_LETTERS, null));

    // The write lands but the list read again does not carry it: not recorded.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"))
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, "")
                .answer(200, captured("folder-acl-target-before"));

    // The read after the write equals the read before it, so the grant counts as not recorded even
    // though the PUT was sent.
    assertCode("emailConnector.delegation.notRecorded",
               () -> engine.grant(owner, "eXo-4.5d-spike", GRANTEE_EMAIL, DelegationPreset.READER,
                                  BlueMindAcls.ALL_LETTERS, null));
    // That single PUT from the case above.
    assertEquals(1, server.requests().stream().filter(request -> "PUT".equals(request.method())).count());

    // A folder the listing does not name is refused before any write.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"));

    // The listing has no "Nowhere", so the grant is refused right after FOLDERS.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.grant(owner, "Nowhere", GRANTEE_EMAIL, DelegationPreset.READER,
                                  BlueMindAcls.ALL_LETTERS, null));

    // Granting the owner herself leaves nothing to grant.
    ownerWrite().answer(200, OWNER_ENTRY);

    // The grantee lookup returns the owner's own entry, which leaves nothing to grant.
    assertCode("emailConnector.delegation.nothingToGrant",
               () -> engine.grant(owner, "eXo-4.5d-spike", OWNER_EMAIL, DelegationPreset.READER,
                                  BlueMindAcls.ALL_LETTERS, null));
    // Requests accumulate across cases, so the count still holds only the PUT from the second
    // case.
    assertEquals(1, server.requests().stream().filter(request -> "PUT".equals(request.method())).count(),
                 "the owner is never given a folder of her own");
  }

  /** Revoking reads the folder's list, writes it without the grantee and checks the whole mailbox's list. */
  @Test
  public void testRemovingAFoldersAccessIsTheRecordedRestore() throws Exception {
    // Revoke order differs from grant: the folder's list, the PUT, the read again, and only then
    // the whole mailbox's list.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-after-write"))
                .answer(200, "")
                .answer(200, captured("folder-acl-restored"))
                .answer(200, captured("mailbox-acls-restored"));

    engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL);

    assertEquals(List.of(LOGIN,
                         BY_EMAIL + OWNER_EMAIL,
                         BY_EMAIL + GRANTEE_EMAIL,
                         FOLDERS,
                         aclOf(SPIKE_UID), aclOf(SPIKE_UID), aclOf(SPIKE_UID),
                         ACLS,
                         LOGOUT),
                 server.paths());
    // Index 5: the login, two lookups, the listing and the folder read come before the PUT.
    assertEquals(MAPPER.readTree(requestBody("folder-acl-put-restore-200")),
                 MAPPER.readTree(server.requests().get(5).body()));
  }

  /** The whole mailbox still opens the folder: nothing can take it off that way. */
  @Test
  public void testRemovingAFolderTheWholeMailboxStillOpensIsRefused() {
    // The whole-mailbox share is the last answer, given after the PUT and the read again.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-after-write"))
                .answer(200, "")
                .answer(200, captured("folder-acl-restored"))
                .answer(200, captured("mailbox-acls-grantee-whole-share"));

    // The refusal comes after the write, once the whole mailbox's list is read.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL));

    // The one PUT went out before the refusal.
    assertEquals(1, server.requests().stream().filter(request -> "PUT".equals(request.method())).count());
  }

  /** Revoking writes nothing when nothing has to change. */
  @Test
  public void testRemovingAFoldersAccessWritesOnlyWhatItMust() {
    // The grantee holds nothing on the folder.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("folder-acl-target-before"))
                .answer(200, captured("mailbox-acls-restored"));
    // The folder's list holds no grantee row, so nothing is PUT; only the whole mailbox's list is
    // read afterwards.
    engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL);

    // A folder the listing does not name.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("mailbox-acls-restored"));
    // The listing has no "Gone": no folder ACL is asked for, and the revoke ends after reading the
    // whole mailbox's list.
    engine.revoke(owner, "Gone", GRANTEE_EMAIL);

    // The grantee does not resolve.
    ownerWrite().answer(404, "");
    // The owner entry answers the owner and the 404 answers the grantee; the revoke returns
    // without an error or a write.
    engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL);

    // The folder's list does not carry the owner: refused before any write.
    ownerWrite()
                .answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, withoutSubject(captured("folder-acl-after-write"), OWNER));

    // The folder's list lacks the owner, so the revoke is refused before any write.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.revoke(owner, "eXo-4.5d-spike", GRANTEE_EMAIL));

    // No PUT in any of the four cases above.
    assertEquals(0, server.requests().stream().filter(request -> "PUT".equals(request.method())).count());

    // Revoking the owner herself is refused.
    ownerWrite();

    // OWNER is passed as a uid, with only the login and the owner's entry queued.
    assertCode("emailConnector.delegation.serverRefused",
               () -> engine.revoke(owner, "eXo-4.5d-spike", OWNER));
  }

  /** The folders a grantee holds are read from one call listing the shared containers. */
  @Test
  public void testTheFoldersAGranteeHoldsAreReadInOneCall() {
    // Login, grantee by email, listing, then SHARED.
    ownerLogin().answer(200, captured("directory-byemail-grantee"))
                .answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("shared-folders-owner-session"));

    assertEquals(List.of("PROJETS"), engine.foldersHolding(owner, GRANTEE_EMAIL));
    // No owner lookup: container uids from SHARED are matched against the listing to name folders.
    assertEquals(List.of(LOGIN, BY_EMAIL + GRANTEE_EMAIL, FOLDERS, SHARED, LOGOUT),
                 server.paths());

    // Holding nothing is an empty list.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, captured("shared-folders-owner-session"));
    // OTHER_USER is passed as a uid and no directory answer is queued for it.
    assertEquals(List.of(), engine.foldersHolding(owner, OTHER_USER), "a subject holding no folder");

    // A container the listing does not know is left out, never guessed at.
    String unknown = captured("shared-folders-owner-session")
        .replace("mbox_records_" + PROJETS_UID, "mbox_records_gone-1");
    // The PROJETS container is renamed in the answer so that it matches no listed folder.
    ownerLogin().answer(200, captured("mail-folders-owner-all"))
                .answer(200, unknown);
    // GRANTEE is passed as a uid, again with no lookup queued.
    assertEquals(List.of(), engine.foldersHolding(owner, GRANTEE),
                 "a container the listing does not name is left out");

    // The subject does not resolve: no listing is asked for.
    ownerLogin().answer(404, "");
    // A 404 on the lookup by email gives an empty list, with no listing asked for.
    assertEquals(List.of(), engine.foldersHolding(owner, GRANTEE_EMAIL));

    // No subject, no request.
    int sent = server.requests().size();
    // A blank subject sends nothing, not even a login.
    assertEquals(List.of(), engine.foldersHolding(owner, " "));
    assertEquals(sent, server.requests().size());
  }

  /** The owner's folders and their roles, as BlueMind lists them. */
  @Test
  public void testTheOwnersFoldersAreBlueMindsListing() {
    // Only the login and the listing are needed.
    ownerLogin().answer(200, captured("mail-folders-owner-all"));

    List<OwnFolder> folders = engine.listOwnFolders(owner);

    // Folders come in the recorded listing's order.
    assertEquals(List.of("Junk", "Trash", "Sent", "Drafts", "INBOX",
                         "RH", "PERSO", "PROJETS", "eXo-4.5d-spike"),
                 folders.stream().map(OwnFolder::fullName).toList());
    assertEquals(FolderRole.JUNK, folders.get(0).role());
    assertEquals(FolderRole.TRASH, folders.get(1).role());
    assertEquals(FolderRole.SENT, folders.get(2).role());
    assertEquals(FolderRole.DRAFTS, folders.get(3).role());
    // INBOX carries no role here.
    assertNull(folders.get(4).role());
    // Every folder reports "/" as its delimiter.
    assertTrue(folders.stream().allMatch(folder -> "/".equals(folder.delimiter())));

    // The role folders found in the listing, each once.
    ownerLogin().answer(200, captured("mail-folders-owner-all"));
    // Each role maps to the full name of the folder holding it.
    assertEquals(Map.of(FolderRole.JUNK, "Junk", FolderRole.TRASH, "Trash",
                        FolderRole.SENT, "Sent", FolderRole.DRAFTS, "Drafts"),
                 engine.findRoleFolders(owner));
  }

  /** Where the account keeps an archive: the first folder found keeps the role. */
  @Test
  public void testAnOwnersArchiveAndNestedFolders() {
    // A nested Archive, a top-level Archive and Archives, a Drafts folder and a nested 2026, with
    // internal ids 1 to 5.
    String listing = "[" + folder("a1", 1, "PROJETS/Archive")
        + "," + folder("a2", 2, "Archive")
        + "," + folder("a3", 3, "Archives")
        + "," + folder("d1", 4, "Drafts")
        + "," + folder("n1", 5, "PROJETS/2026") + "]";

    ownerLogin().answer(200, listing);
    // Only the top-level "Archive" takes ARCHIVE; the nested "PROJETS/Archive" does not.
    assertEquals(Map.of(FolderRole.ARCHIVE, "Archive", FolderRole.DRAFTS, "Drafts"),
                 engine.findRoleFolders(owner));

    ownerLogin().answer(200, listing);
    List<OwnFolder> folders = engine.listOwnFolders(owner);
    // The display name is the part after the last "/", so "PROJETS/2026" shows as "2026".
    assertEquals("2026", folders.get(4).displayName());
    assertNull(folders.get(0).role());
    assertEquals(FolderRole.ARCHIVE, folders.get(1).role());
    // "Archives" comes after "Archive", which already took the role.
    assertNull(folders.get(2).role(), "the first folder found keeps the role");
  }

  /**
   * Builds one listing entry; fullName is inserted without escaping, so a name containing a quote
   * would break the JSON.
   */
  private static String folder(String uid, long id, String fullName) {
    return "{\"uid\":\"" + uid + "\",\"internalId\":" + id
        + ",\"value\":{\"fullName\":\"" + fullName + "\",\"deleted\":false}}";
  }

  private static String aclOf(String uid) {
    // The ACL path of one folder's container, used for its read, PUT and read again.
    return "/api/containers/_manage/mbox_records_" + uid + "/_acl";
  }

  private RecordedMailServer ownerLogin() {
    // Every engine call here starts with a login, so its answer is queued first.
    return server.answer(200, captured("login-owner"));
  }

  /** The login plus the directory resolve of the owner a folder write needs for itself. */
  private RecordedMailServer ownerWrite() {
    // The owner's directory entry answers the first lookup by email that grants and revokes send.
    return ownerLogin().answer(200, OWNER_ENTRY);
  }

  private static String captured(String name) {
    // Loads a transcript by its short name from the recorded set.
    return RecordedMailServer.transcript("bluemind-rest-" + name + ".captured.json");
  }

  private static String requestBody(String name) {
    // The body a request should carry is kept in the transcript as a comment line starting with
    // this prefix.
    String prefix = "// request body: ";
    try (InputStream stream = BlueMindFolderSharingWireTest.class.getResourceAsStream(
        "/bluemind/mail/transcripts/bluemind-rest-" + name + ".captured.json")) {
      // Takes the first such line; orElseThrow fails the test when a transcript has none.
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8).lines()
                                                                      .filter(line -> line.startsWith(prefix))
                                                                      .map(line -> line.substring(prefix.length()))
                                                                      .findFirst()
                                                                      .orElseThrow();
    } catch (IOException e) {
      // Turns an I/O failure into an unchecked one, so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  /** Derives a response from a recording: the same shape, one row per verb. */
  private static String withRows(String list, String subject, String... verbs) {
    // The recording must be a JSON array, or the cast fails.
    ArrayNode rows = (ArrayNode) MAPPER.readTree(list);
    for (String verb : verbs) {
      // Appends one {subject, verb} row per verb after the recorded rows.
      rows.addObject().put("subject", subject).put("verb", verb);
    }
    return MAPPER.writeValueAsString(rows);
  }

  /** The same array once a subject's rows are gone. */
  private static String withoutSubject(String list, String subject) {
    // Copies every row whose subject differs, keeping the recorded order.
    ArrayNode rows = MAPPER.createArrayNode();
    for (JsonNode row : MAPPER.readTree(list)) {
      // Each row must carry a subject field, or get returns null here.
      if (!subject.equals(row.get("subject").asString())) {
        rows.add(row);
      }
    }
    return MAPPER.writeValueAsString(rows);
  }

  /** The verbs one subject holds on an acl list. */
  private static List<String> verbsOf(String list, String subject) {
    // Verbs come in the order their rows appear; an empty list means the subject holds nothing.
    List<String> verbs = new ArrayList<>();
    for (JsonNode row : MAPPER.readTree(list)) {
      if (subject.equals(row.get("subject").asString())) {
        verbs.add(row.get("verb").asString());
      }
    }
    return verbs;
  }

  private static void assertCode(String code, Runnable call) {
    // Fails unless the call throws MailboxAclException, then compares its code.
    assertEquals(code, assertThrows(MailboxAclException.class, call::run).getCode());
  }
}
