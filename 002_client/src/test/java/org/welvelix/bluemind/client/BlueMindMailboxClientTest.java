package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.welvelix.bluemind.client.RecordedBlueMindServer.Recorded;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.bluemind.client.model.BlueMindVacation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Tests the vacation and mail forwarding clients against {@link RecordedBlueMindServer}.
 */
class BlueMindMailboxClientTest {

  /**
   * The mailbox of the capture: the login answer&#8217;s {@code domainUid} and {@code uid}.
   */
  private static final String MAILBOX = "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/";

  /**
   * The {@code authKey} the captured {@code /auth/login} answer hands out.
   */
  private static final String KEY = "test-session-key";

  private RecordedBlueMindServer server;
  private BlueMindRestClient client;
  private BlueMindMailboxClient mailbox;

  @BeforeEach
  void setUp() throws Exception {
    // A fresh server per test, closed in stopServer, so queued answers and recorded requests never
    // carry over.
    this.server = new RecordedBlueMindServer();
    // A session cache per test: every test logs in, none rides another's session.
    this.client =
        new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
            new BlueMindSessionCache(300, 10), Duration.ofSeconds(5));
    this.mailbox = new BlueMindMailboxClient();
  }

  @AfterEach
  void stopServer() {
    this.server.close();
  }

  // ------------------------------------------------------------------
  // reading the vacation reply (derived.vacation-webmail)
  // ------------------------------------------------------------------

  @Test
  void theReplySetInTheWebmailIsReadFromTheLoginsOwnMailbox() {
    this.loginOk().answer(200,
        Transcripts.json("bluemind-rest-mailbox-vacation-webmail.derived.json"));

    BlueMindVacation vacation = this.run(this.mailbox::getVacation);

    assertTrue(vacation.enabled());
    assertEquals(1790843820000L, vacation.start());
    assertEquals(1792080000000L, vacation.end());
    assertEquals("Absent", vacation.subject());
    assertEquals("Je suis absente.\r\nRetour le 16.", vacation.text(),
        "the text is kept as the server holds it");
    assertEquals("<p>Je suis absente.</p>", vacation.textHtml());

    // Index 0 is the login, and the read follows it.
    Recorded read = this.server.request(1);
    assertEquals("GET", read.method());
    assertEquals(
        MAILBOX + "_vacation",
        read.rawPath(), "the domain and mailbox uids are the login answer's");
    assertEquals(KEY, read.apiKey());
    assertNull(read.header("Authorization"));
  }

  @Test
  void aReplyNeverSetReadsAsOffAndEmpty() {
    BlueMindVacation off = new BlueMindVacation(false, null, null, null, null, null);
    this.loginOk()
        .answer(200, Transcripts.json("bluemind-rest-mailbox-vacation-empty.derived.json"))
        .answer(200, "")
        .answer(200, "null");

    // Off reads so whether the server omits the members, sends an empty body, or says literally
    // null.
    assertEquals(off, this.run(this.mailbox::getVacation));
    // Each call takes the next queued answer in order, and the second and third reuse the kept
    // session.
    assertEquals(off, this.run(this.mailbox::getVacation));
    assertEquals(off, this.run(this.mailbox::getVacation));

    assertEquals(1L, this.server.countOf("/api/auth/login"),
        "the kept session serves the mailbox calls too");
  }

  @Test
  void anInstantIsReadAsEpochMillisOrIsoAndNothingElse() {
    this.loginOk()
        .answer(200, "{\"enabled\":true,\"start\":\"2027-03-01T00:00:00Z\","
            + "\"end\":1804114799999}")
        .answer(200, "{\"enabled\":true,\"start\":\"le 1er mars\"}");

    BlueMindVacation iso = this.run(this.mailbox::getVacation);
    // 2027-03-01T00:00:00Z is read in UTC as 1803859200000 ms since the epoch. The end, sent as a
    // number, is kept as it is.
    assertEquals(1803859200000L, iso.start());
    assertEquals(1804114799999L, iso.end());

    // The free-text start cannot be read. The read fails with a message naming the date rather
    // than falling back to some value.
    BlueMindException unreadable =
        assertThrows(BlueMindException.class, () -> this.run(this.mailbox::getVacation));
    assertTrue(unreadable.getMessage().contains("date"), unreadable.getMessage());
  }

  // ------------------------------------------------------------------
  // writing the vacation reply (_vacation)
  // ------------------------------------------------------------------

  @Test
  void theReplyIsWrittenThroughVacationAndNothingElse() {
    this.loginOk().answer(200, "");
    // The quotes and backslash in the text check that the JSON body escapes them and reads back
    // unchanged.
    BlueMindVacation reply = new BlueMindVacation(true, 1803855600000L, 1804114799999L,
        "Absent", "Say \"hi\" \\ bye", null);

    this.run(session -> {
      this.mailbox.setVacation(session, reply);
      return null;
    });

    Recorded write = this.server.request(1);
    assertEquals("POST", write.method());
    assertEquals(
        MAILBOX + "_vacation",
        write.rawPath());
    assertEquals("application/json", write.header("Content-Type"));
    assertEquals(KEY, write.apiKey());

    JsonNode body = JsonMapper.builder().build().readTree(write.body());
    assertTrue(body.get("enabled").asBoolean());
    assertEquals(1803855600000L, body.get("start").asLong());
    assertEquals(1804114799999L, body.get("end").asLong());
    assertEquals("Absent", body.get("subject").asString());
    assertEquals("Say \"hi\" \\ bye", body.get("text").asString());
    // asString on a missing member would not tell absent from null, hence isNull.
    assertTrue(body.get("textHtml").isNull(), "an absent HTML body is sent as null, the member present");

    // Neither _filter nor _forwarding is called along the way.
    for (Recorded request : this.server.requests()) {
      assertFalse(request.rawPath().endsWith("/_filter")
          || request.rawPath().endsWith("/_forwarding"), request.rawPath());
    }
  }

  // ------------------------------------------------------------------
  // reading and writing the forwarding (_forwarding)
  // ------------------------------------------------------------------

  @Test
  void theForwardIsReadAsItIs() {
    this.loginOk()
        .answer(200,
            Transcripts.json("bluemind-rest-mailbox-forwarding-on.derived.json"))
        .answer(200, "");

    BlueMindForwarding forwarding = this.run(this.mailbox::getForwarding);
    BlueMindForwarding none = this.run(this.mailbox::getForwarding);

    assertTrue(forwarding.enabled());
    assertTrue(forwarding.localCopy());
    assertEquals(Set.of("claire.backup@demo.example"), forwarding.emails());

    assertEquals(MAILBOX + "_forwarding",
        this.server.request(1).rawPath());

    // An empty forwarding answer reads as off, with no local copy and no addresses.
    assertEquals(new BlueMindForwarding(false, false, Set.of()), none);
  }

  @Test
  void theForwardIsWrittenThroughForwardingAndNothingElse() {
    this.loginOk()
        .answer(200, "")
        .answer(204, "");
    // A LinkedHashSet, not Set.of: the order of the addresses must cross the wire as is, which
    // Set.of does not promise to keep.
    LinkedHashSet<String> emails =
        new LinkedHashSet<>(List.of("z@demo.example", "a@demo.example"));

    this.run(session -> {
      this.mailbox.setForwarding(session, new BlueMindForwarding(true, true, emails));
      this.mailbox.setForwarding(session, new BlueMindForwarding(false, true, Set.of()));
      return null;
    });

    Recorded on = this.server.request(1);
    assertEquals("POST", on.method());
    assertEquals(
        MAILBOX + "_forwarding",
        on.rawPath(), "the domain and mailbox uids are the login answer's");
    assertEquals("application/json", on.header("Content-Type"));
    assertEquals(KEY, on.apiKey());

    JsonNode body = JsonMapper.builder().build().readTree(on.body());
    assertTrue(body.get("enabled").asBoolean());
    assertTrue(body.get("localCopy").asBoolean());
    // The addresses keep the LinkedHashSet order, z before a, so this fails if they are sorted or
    // rehashed.
    assertEquals(List.of("z@demo.example", "a@demo.example"),
        List.of(body.get("emails").get(0).asString(), body.get("emails").get(1).asString()));
    assertEquals(2, body.get("emails").size());
    // Exactly three members, so no field beyond enabled, localCopy and emails is sent.
    assertEquals(3, body.size(), "the members of MailFilter.Forwarding and nothing else");

    // Index 2 is the second write. Its 204 with an empty body counts as success, since run
    // returned without throwing.
    JsonNode off = JsonMapper.builder().build().readTree(this.server.request(2).body());
    assertFalse(off.get("enabled").asBoolean());
    assertTrue(off.get("localCopy").asBoolean());
    // Turning forwarding off still sends emails as an empty array, not null or absent.
    assertTrue(off.get("emails").isArray() && off.get("emails").isEmpty(), off.toString());

    // Neither _filter nor _vacation is called along the way.
    for (Recorded request : this.server.requests()) {
      assertFalse(
          request.rawPath().endsWith("/_filter") || request.rawPath().endsWith("/_vacation"),
          request.rawPath());
    }
  }

  @Test
  void aRefusedForwardWriteIsReadByKind() {
    BlueMindForwarding forward = new BlueMindForwarding(true, true, Set.of("a@demo.example"));
    this.loginOk()
        // a permission-denied fault under a 403.
        .answer(403,
            Transcripts.json("bluemind-rest-mailbox-fault-permission-denied.derived.json"))
        // a not-found fault under a 500.
        .answer(500, Transcripts.json("bluemind-rest-mailbox-fault-not-found.derived.json"))
        .answer(503, "");

    // Only one login answer is queued, so the three writes share one kept session. A 403, 500 or
    // 503 must not make the client log in again, or the next fault body would be taken for a login
    // answer.
    assertThrows(BlueMindForbiddenException.class,
        () -> this.run(session -> write(session, forward)));
    assertThrows(BlueMindNotFoundException.class,
        () -> this.run(session -> write(session, forward)));
    assertThrows(BlueMindUnreachableException.class,
        () -> this.run(session -> write(session, forward)));

    // a login that names no account answers BlueMindException before a call could be made.
    this.server.clearRequests();
    // This login answer has an authKey but no domainUid or uid. clearRequests beforehand leaves
    // only this probe in the recorded list.
    this.server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"test-session-key\"}");
    // source() carries no session key, so the logout still follows the failed call.
    assertThrows(BlueMindException.class, () -> client.call(this.source(), session -> write(session, forward)));
    assertEquals(List.of("/api/auth/login", "/api/auth/logout"),
        this.server.requests().stream().map(Recorded::rawPath).toList());
  }

  // ------------------------------------------------------------------
  // the kinds a refusal is read by
  // ------------------------------------------------------------------

  @Test
  void everyRefusalIsReadAsWhatItMeans() {
    // a bare 403 is a refusal of permission ...
    assertEquals(BlueMindForbiddenException.class, this.failureOf(403, ""));
    // ... as is a permission-denied fault, under a 500 or a 403.
    assertEquals(BlueMindForbiddenException.class,
        this.failureOf(500, Transcripts.json("bluemind-rest-mailbox-fault-permission-denied.derived.json")));
    assertEquals(BlueMindForbiddenException.class,
        this.failureOf(403, Transcripts.json("bluemind-rest-fault-permission-denied.derived.json")));

    // A bare 404 or a not-found fault (the one naming a mailbox and the one naming only a uid).
    assertEquals(BlueMindNotFoundException.class, this.failureOf(404, ""));
    assertEquals(BlueMindNotFoundException.class,
        this.failureOf(500, Transcripts.json("bluemind-rest-mailbox-fault-not-found.derived.json")));
    assertEquals(BlueMindNotFoundException.class,
        this.failureOf(500, Transcripts.json("bluemind-rest-fault-not-found.derived.json")));

    // A fault with no known code, under a 500.
    assertEquals(BlueMindUnreachableException.class,
        this.failureOf(500, "{\"errorCode\":\"UNKNOWN\",\"errorType\":\"ServerFault\"}"));

    // A 500 whose body is no fault, such as a proxy's error page.
    assertEquals(BlueMindUnreachableException.class, this.failureOf(500, "<html>oops</html>"));

    // Any other 5xx, whoever sends it.
    assertEquals(BlueMindUnreachableException.class, this.failureOf(503, ""));
    assertEquals(BlueMindUnreachableException.class, this.failureOf(507, ""));

    // a 401 fails the authentication; another 4xx is a plain failure.
    assertEquals(BlueMindAuthenticationException.class, this.failureOf(401, ""));
    // A 400 is neither an authentication failure nor a refusal, so it stays a plain
    // BlueMindException.
    assertEquals(BlueMindException.class, this.failureOf(400, ""));

    // an unreadable answer to a call that answered is no reason to think BlueMind down.
    assertEquals(BlueMindException.class, this.failureOf(200, "not json"));
  }

  @Test
  void aFaultsOwnMessageIsNeverQuoted() {
    this.loginOk().answer(403,
        Transcripts.json("bluemind-rest-mailbox-fault-permission-denied.derived.json"));

    BlueMindForbiddenException refused =
        assertThrows(BlueMindForbiddenException.class, () -> this.run(this.mailbox::getVacation));
    // The fault body carries the server's own wording. The exception message must leave it out and
    // name the status instead.
    assertFalse(refused.getMessage().contains("Doesn't have role"), refused.getMessage());
    assertTrue(refused.getMessage().contains("403"), refused.getMessage());
  }

  @Test
  void aSessionNamingNoAccountAddressesNothing() {
    // A login answer naming no account: the mailbox calls are refused before a request leaves.
    this.server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"test-session-key\"}");
    assertThrows(BlueMindException.class, () -> this.run(this.mailbox::getVacation));
    assertThrows(BlueMindException.class, () -> this.run(this.mailbox::getForwarding));

    // Only the login is recorded: no mailbox request left, and the second job rode the kept
    // session instead of logging in again.
    assertEquals(List.of("/api/auth/login"),
        this.server.requests().stream().map(Recorded::rawPath).toList());
  }

  @Test
  void aKeptSessionRefusedIsRenewedOnceForTheMailboxToo() {
    this.loginOk()
        .answer(200, "") // the first read
        .answer(401, "") // the kept session refused
        .answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json")
            .replace("test-session-key", "renewed-key")) // re-login
        .answer(200, Transcripts.json("bluemind-rest-mailbox-vacation-webmail.derived.json"));

    // The first job's session is kept; the second job finds it refused, logs in again once and
    // is answered.
    this.run(this.mailbox::getVacation);
    BlueMindVacation vacation = this.run(this.mailbox::getVacation);
    assertTrue(vacation.enabled());

    assertEquals(2L, this.server.countOf("/api/auth/login"));
    // Requests so far are 0 the login, 1 the first read, 2 the refused read, 3 the re-login and 4
    // the retried read, which must carry the renewed key, not KEY.
    assertEquals("renewed-key", this.server.request(4).apiKey());
  }

  private Void write(BlueMindSession session, BlueMindForwarding forwarding) {
    this.mailbox.setForwarding(session, forwarding);
    return null;
  }

  /**
   * The captured login answer is what MAILBOX and KEY are taken from.
   */
  private RecordedBlueMindServer loginOk() {
    return this.server
        .answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json"));
  }

  /**
   * {@code /auth/login} followed by the given {@code /_vacation} answer, returning the kind of the
   * {@link BlueMindException} the read ended on, each probe opening its own session.
   */
  private Class<?> failureOf(int status, String body) {
    this.server
        .answer(200, Transcripts.json("bluemind-rest-login-mailbox-owner.captured.json"))
        .answer(status, body);
    BlueMindAccountSource fresh = this.source();
    // assertThrows accepts any subclass of BlueMindException, so the exact class is returned for
    // the caller to compare with assertEquals.
    return assertThrows(BlueMindException.class, () -> this.client.call(fresh, this.mailbox::getVacation),
        status + " " + body).getClass();
  }

  /**
   * Runs {@code job} on the fixture client, against an account source built fresh each time.
   */
  private <T> T run(Function<BlueMindSession, T> job) {
    // The session key lets the client keep the session across run calls, so a test queues one
    // login answer however many jobs it runs. A source with no key is followed by a logout, as the
    // recorded paths at the end of aRefusedForwardWriteIsReadByKind show.
    return this.client.call(this.source(new BlueMindSessionKey("mail-1", "claire", "claire.martin@demo.example", "exo-email-connector")), job);
  }

  private BlueMindAccountSource source() {
    return this.source(null);
  }

  private BlueMindAccountSource source(BlueMindSessionKey sessionKey) {
    return new TestAccountSource(URI.create(server.root()),
            () -> TestAccountSource.basic("claire.martin@demo.example", "secret"), false, sessionKey);
  }

}
