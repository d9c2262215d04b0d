/*
 * Tests the mailbox client's rule, folder and login calls against a recorded server that replays
 * queued answers in the order requests arrive. Each test first queues the login answer through
 * loginOk, then one answer per mailbox call, and runs each call through run, which hands the
 * mailbox method a session opened by the REST client. Request 0 is always that login and later
 * indexes are the mailbox calls. Assertions check the parsed result and what was sent: method, raw
 * path, query, body and content type.
 */
package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Mailbox, folders and rules, answered from the captured replies.
 */
class BlueMindMailboxRulesTest {

  /** The login's own mailbox, where the rules are read and written. */
  private static final String MAILBOX = "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/";

  /**
   * Builds the rule bodies sent by the tests; ObjectNode keeps fields in insertion order, which
   * the exact body string checked on the add depends on.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  /**
   * Fresh for each test, so the answer queue and recorded requests start empty.
   */
  private RecordedBlueMindServer server;

  /**
   * Its session cache is shared by every run in a test, so one login serves several mailbox calls.
   */
  private BlueMindRestClient client;

  private BlueMindMailboxClient mailbox;

  @BeforeEach
  void setUp() throws Exception {
    // Started before the client so that source() can read its root for each call.
    server = new RecordedBlueMindServer();
    client = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                    new BlueMindSessionCache(300, 10),
                                    Duration.ofSeconds(5));
    mailbox = new BlueMindMailboxClient();
  }

  @AfterEach
  void stopServer() {
    // Closing after each test keeps one test's queued answers and requests from reaching the next.
    server.close();
  }

  // ---------------------------------------------------------------- rules

  @Test
  void theRulesAreReadFromTheLoginsOwnMailbox() {
    // Answers are used in order: the login reply first, then the captured rules list.
    loginOk().answer(200, Transcripts.json("bluemind-rest-rules-webmail-only.captured.json"));

    List<ObjectNode> rules = run(mailbox::getRules);

    // The ids come back in the order the server listed them, not sorted.
    assertEquals(List.of(3256L, 2664L, 2663L), rules.stream().map(rule -> rule.path("id").asLong()).toList());
    // Index 1 because index 0 is the login.
    RecordedBlueMindServer.Recorded read = server.request(1);
    assertEquals("GET", read.method());
    assertEquals(MAILBOX + "_rules", read.rawPath());
    assertNull(read.rawQuery());
  }

  @Test
  void oneClientsRulesAreReadByTheClient() {
    // A captured empty list, an empty body and a literal null are queued, and each of the three
    // calls below must read as an empty list.
    loginOk().answer(200, Transcripts.json("bluemind-rest-rules-by-client-exo-none.captured.json"))
             .answer(200, "")
             .answer(200, "null");

    assertEquals(List.of(), run(session -> mailbox.getRulesByClient(session, "exo")));
    assertEquals(List.of(), run(session -> mailbox.getRulesByClient(session, "exo")));
    assertEquals(List.of(), run(session -> mailbox.getRulesByClient(session, "exo")));

    // Only the first read is checked; the later two go to the same path with the same query.
    RecordedBlueMindServer.Recorded read = server.request(1);
    assertEquals(MAILBOX + "_rulesByClient", read.rawPath());
    assertEquals("client=exo", read.rawQuery());

    // The blank client fails before any request, so the total stays at 4: one login plus three
    // reads.
    assertThrows(BlueMindException.class, () -> run(session -> mailbox.getRulesByClient(session, " ")));
    assertEquals(4, server.requests().size(), "a blank client sends nothing");
  }

  @Test
  void aListThatIsNotOneOfRulesIsRefused() {
    // An object and a list holding a number; neither is a list of rule objects.
    loginOk().answer(200, "{\"id\":1}")
             .answer(200, "[1]");

    assertThrows(BlueMindException.class, () -> run(mailbox::getRules));
    assertThrows(BlueMindException.class, () -> run(mailbox::getRules));
  }

  // ---------------------------------------------------------------- writes

  @Test
  void aRuleIsAddedReplacedAndRemovedOneByOne() {
    // The PUT reply carries the new id; the update gets an empty 200 and the delete a 204 with no
    // body.
    loginOk().answer(200, Transcripts.json("bluemind-rest-rule-put-id.captured.json"))
             .answer(200, "")
             .answer(204, "");

    ObjectNode rule = MAPPER.createObjectNode().put("client", "exo").put("name", "a rule");

    // The id is parsed from the captured PUT reply.
    assertEquals(Long.valueOf(3257L), run(session -> mailbox.addRule(session, rule)));
    run(session -> {
      mailbox.updateRule(session, 3257L, rule);
      return null;
    });
    run(session -> {
      mailbox.deleteRule(session, 3257L);
      return null;
    });

    RecordedBlueMindServer.Recorded added = server.request(1);
    assertEquals("PUT", added.method());
    assertEquals(MAILBOX + "_rules", added.rawPath());
    assertEquals("{\"client\":\"exo\",\"name\":\"a rule\"}", added.body());
    assertEquals("application/json", added.header("Content-Type"));

    RecordedBlueMindServer.Recorded updated = server.request(2);
    assertEquals("POST", updated.method());
    assertEquals(MAILBOX + "_rules/3257", updated.rawPath());
    // The update sends the rule unchanged, so its body equals the add's.
    assertEquals(added.body(), updated.body());

    RecordedBlueMindServer.Recorded deleted = server.request(3);
    assertEquals("DELETE", deleted.method());
    assertEquals(MAILBOX + "_rules/3257", deleted.rawPath());

    // No request goes to the filter endpoint.
    assertTrue(server.requests()
                     .stream()
                     .noneMatch(request -> request.rawPath().contains("_filter")));
  }

  @Test
  void anAddAnsweringNoIdFails() {
    // An empty body and a bare JSON string both give no id to return.
    loginOk().answer(200, "")
             .answer(200, "\"x\"");

    ObjectNode rule = MAPPER.createObjectNode();

    assertThrows(BlueMindException.class, () -> run(session -> mailbox.addRule(session, rule)));
    assertThrows(BlueMindException.class, () -> run(session -> mailbox.addRule(session, rule)));
  }

  @Test
  void aRuleTheValidatorsRefuseIsARefusal() {
    // A captured validation refusal, other fault codes, then answers that carry no refusal.
    String forbidden = "{\"errorCode\":\"FORBIDDEN\",\"errorType\":\"ServerFault\",\"message\":\"no\"}";

    // Seven answers for seven calls in order: the captured refusal, two FORBIDDEN faults, a
    // FAILURE code, a non-JSON body, an empty body, and a last FORBIDDEN that answers a read.
    loginOk().answer(500, Transcripts.json("bluemind-rest-rule-put-relative-refused.captured.json"))
             .answer(500, forbidden)
             .answer(500, forbidden)
             .answer(500, "{\"errorCode\":\"FAILURE\"}")
             .answer(500, "not json")
             .answer(500, "")
             .answer(500, forbidden);

    ObjectNode rule = MAPPER.createObjectNode();

    BlueMindRefusedException invalid = assertThrows(BlueMindRefusedException.class,
                                                    () -> run(session -> mailbox.addRule(session, rule)));
    // The fault code is taken from the captured validation reply.
    assertEquals("INVALID_PARAMETER", invalid.getFaultCode());

    assertEquals("FORBIDDEN", assertThrows(BlueMindRefusedException.class,
                                           () -> run(session -> {
                                             mailbox.updateRule(session, 1L, rule);
                                             return null;
                                           })).getFaultCode());
    assertEquals("FORBIDDEN", assertThrows(BlueMindRefusedException.class,
                                           () -> run(session -> {
                                             mailbox.deleteRule(session, 1L);
                                             return null;
                                           })).getFaultCode());

    // A 500 without a refusal fault code is taken as unreachable.
    assertThrows(BlueMindUnreachableException.class, () -> run(session -> mailbox.addRule(session, rule)));
    // The body is not JSON, so no fault code can be read from it.
    assertThrows(BlueMindUnreachableException.class, () -> run(session -> mailbox.addRule(session, rule)));
    // An empty 500 body likewise carries no refusal.
    assertThrows(BlueMindUnreachableException.class, () -> run(session -> mailbox.addRule(session, rule)));

    // A fault answered to a read of the rules is not taken as a refusal.
    BlueMindException read = assertThrows(BlueMindException.class, () -> run(mailbox::getRules));
    // The same FORBIDDEN body that refused the writes above is reported as unreachable when it
    // answers getRules.
    assertInstanceOf(BlueMindUnreachableException.class, read);
  }

  // -------------------------------------------------------------- folders

  @Test
  void theFoldersAreListedFromTheLoginsOwnRoot() {
    // The second answer holds one deleted folder and one kept folder, used by the last check in
    // this test.
    loginOk().answer(200, Transcripts.json("bluemind-rest-mail-folders-owner.captured.json"))
             .answer(200,
                     "[{\"value\":{\"fullName\":\"Gone\",\"deleted\":true},\"uid\":\"u\",\"internalId\":1},"
                         + "{\"value\":{\"fullName\":\"Kept\"},\"uid\":\"k\",\"internalId\":2}]");

    List<BlueMindMailFolder> folders = run(mailbox::getFolders);

    // Folders compare as records of internal id, full name and uid.
    assertTrue(folders.contains(new BlueMindMailFolder(487897L, "PROJETS", "6b04ee68-0c2b-4d7f-b3cc-fd4946282ce7")));
    assertTrue(folders.stream().anyMatch(folder -> "Junk".equals(folder.fullName())));

    // The root comes from the login: the domain 19d43481671.internal becomes 19d43481671_internal,
    // and jane.doe becomes jane^doe, sent percent-encoded as %5E.
    assertEquals("/api/mail_folders/19d43481671_internal/user.jane%5Edoe/_all", server.request(1).rawPath());
    // A deleted folder is left out.
    assertEquals(List.of(new BlueMindMailFolder(2L, "Kept", "k")), run(mailbox::getFolders));
  }

  @Test
  void aFolderListingEXoCannotReadFails() {
    // Four answers, each failing: an object instead of a list, a non-numeric internalId, a value
    // without fullName, and an empty body.
    loginOk().answer(200, "{}")
             .answer(200, "[{\"value\":{\"fullName\":\"A\"},\"internalId\":\"x\"}]")
             .answer(200, "[{\"value\":{},\"internalId\":3}]")
             .answer(200, "");

    assertThrows(BlueMindException.class, () -> run(mailbox::getFolders));
    assertThrows(BlueMindException.class, () -> run(mailbox::getFolders));
    assertThrows(BlueMindException.class, () -> run(mailbox::getFolders));
    assertThrows(BlueMindException.class, () -> run(mailbox::getFolders));
  }

  // --------------------------------------------------------------- login

  @Test
  void theLoginIsTheSessionsOwn() {
    // The login is the email with the "@" and the session's domain removed when that domain
    // matches.
    assertEquals("jane.doe", BlueMindMailboxClient.loginOf(session("jane.doe@d.internal", "d.internal")));

    // A login outside the session's domain is refused.
    assertThrows(BlueMindException.class,
                 () -> BlueMindMailboxClient.loginOf(session("jane.doe@other", "d.internal")));
    // An empty part before the "@" is refused.
    assertThrows(BlueMindException.class, () -> BlueMindMailboxClient.loginOf(session("@d.internal", "d.internal")));
    // A null email is refused, and so are a null domain and a null session below.
    assertThrows(BlueMindException.class, () -> BlueMindMailboxClient.loginOf(session(null, "d.internal")));
    assertThrows(BlueMindException.class, () -> BlueMindMailboxClient.loginOf(session("a@", null)));
    assertThrows(BlueMindException.class, () -> BlueMindMailboxClient.loginOf(null));
  }

  @Test
  void aServerWithoutThePerRuleApiAnswersNotFound() {
    // Only the rules read gets this 404.
    loginOk().answer(404, "");

    // A 404 is raised as not found.
    assertThrows(BlueMindNotFoundException.class, () -> run(mailbox::getRules));
  }

  /**
   * Builds a session directly for loginOf, without contacting the server; only the email and
   * domain vary between the checks.
   */
  private BlueMindSession session(String email, String domainUid) {
    return new BlueMindSession(client,
                               "https://bm.example.com",
                               source(),
                               null,
                               new BlueMindLogin("https://bm.example.com", "key", "uid", domainUid, email, null),
                               false,
                               false);
  }

  private RecordedBlueMindServer loginOk() {
    // The captured login belongs to the owner of the mailbox in MAILBOX, so rule and folder paths
    // are built from it.
    return server.answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json"));
  }

  private <T> T run(Function<BlueMindSession, T> job) {
    // The same session key on every call lets the cache return the session opened by the first
    // call.
    return client.call(source(new BlueMindSessionKey("mail-1", "jane", "jane.doe@demo.example", "exo-email-connector")), job);
  }

  private BlueMindAccountSource source() {
    // No session key; used only for sessions built directly in session().
    return source(null);
  }

  private BlueMindAccountSource source(BlueMindSessionKey sessionKey) {
    // Credentials are supplied through a lambda, so they are built only when the client asks for
    // them.
    return new TestAccountSource(URI.create(server.root()),
                                 () -> TestAccountSource.basic("jane.doe@demo.example", "secret"),
                                 false,
                                 sessionKey);
  }

}
