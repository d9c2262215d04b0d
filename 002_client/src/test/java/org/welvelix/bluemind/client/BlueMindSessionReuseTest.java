/*
 * Checks how BlueMindRestClient keeps and reuses BlueMind sessions through a BlueMindSessionCache.
 * It runs against a RecordedBlueMindServer that replays queued answers in order and records each
 * request. Each test queues exactly the answers its calls consume, runs reads through readAcl or
 * client.call, then checks recorded paths, the API key each request carried, the cache size and
 * the events the account source saw. A session key made of server id, eXo login, BlueMind login
 * and consumer decides reuse; a null key makes a call open and close its own session. The cache
 * reads its clock from the mutable now field, so lifetime tests move time by hand.
 */
package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlueMindSessionReuseTest {
  private static final String ROOT_LOGIN = "jordan@bm.example.com";

  private static final String CASEY_LOGIN = "casey@bm.example.com";

  /**
   * The password mixes @, colon, quote, backslash and space; the log test checks that neither it
   * nor its encoded Basic form appears in any captured line.
   */
  private static final String PASSWORD = "Jo@r:da\"n\\ Pass1!";

  /**
   * The bound tests append a counter to ROOT_KEY, so each account there gets a distinct, traceable
   * key.
   */
  private static final String ROOT_KEY = "bm-session-7f1e9c2a-4d6b-4e1f-9a3c-5b8d2e0f6a41";

  private static final String SECOND_KEY = "bm-session-0b4d8e1c-2f37-4a95-8c60-1d3e5f7a9b20";

  private static final String CASEY_KEY = "bm-session-5a2c7e90-6b18-4f3d-a472-8e0c1b9d4f63";

  private static final String ROOT_UID = "9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13";

  private static final String CASEY_UID = "4C60FEDD-0562-4903-A524-E95E1CCBCDE0";

  private static final String CONTAINER = "exo-cal-9f1c2d3e-4b5a-6c7d-8e9f-0a1b2c3d4e5f";

  private static final String ACL_PATH = "/api/containers/_manage/" + CONTAINER + "/_acl";

  /**
   * The server id; keys use its decimal string, so tests add to it to get distinct server fields.
   */
  private static final long SERVER = 1L;

  /**
   * The cache lifetime; the lifetime test moves the clock 299 s, then 2 s more, to land either
   * side of it.
   */
  private static final int TTL_SECONDS = 300;

  /**
   * The bound tests log in MAX_ACCOUNTS + 1 = 4 accounts, so exactly one is turned away.
   */
  private static final int MAX_ACCOUNTS = 3;

  private RecordedBlueMindServer server;

  /**
   * A second server at another address, created only by the address test; stopServers closes it
   * when set.
   */
  private RecordedBlueMindServer moved;

  private BlueMindSessionCache sessions;

  private BlueMindRestClient client;

  /**
   * Milliseconds on the cache's clock; the cache reads it through a lambda, so a change made
   * mid-test counts from the next call on.
   */
  private long now = 1_700_000_000_000L;

  /**
   * The BlueMind login that "root" maps to; changing it changes both the name sent at login and
   * the third field of the key readAcl builds.
   */
  private String rootAccount = ROOT_LOGIN;

  /**
   * Cleared by the test that needs a source unable to refresh its credentials; unkeyed sources are
   * never refreshable either way.
   */
  private boolean refreshable = true;

  /**
   * The most recent source built, kept so tests can read the events the client told it about.
   */
  private TestAccountSource lastSource;

  @BeforeEach
  void setUp() throws Exception {
    server = new RecordedBlueMindServer();
    // The clock is a lambda over the field, not a copy of its value, so advancing now moves the
    // cache's time.
    sessions = new BlueMindSessionCache(TTL_SECONDS, MAX_ACCOUNTS, () -> now);
    // The client shares this cache instance, which lets tests inspect size() and held() directly.
    client = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                    sessions,
                                    Duration.ofSeconds(5));
  }

  @AfterEach
  void stopServers() {
    server.close();
    if (moved != null) {
      moved.close();
    }
  }

  /**
   * Queued answers are one login then one per read; no second login is queued, so a reuse failure
   * would leave the server short an answer.
   */
  @Test
  void aSecondReadOfOneAccountCostsOneRequestRatherThanThree() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "root");

    assertEquals(3, server.requests().size(), "one login and two reads");
    assertEquals(1, server.countOf("/api/auth/login"), "the second read reuses the session");
    assertEquals(0,
                 server.countOf("/api/auth/logout"),
                 "a kept session is not closed behind the call that used it");
    // Request 0 is the login, so requests 1 and 2 are the two reads.
    assertEquals(ROOT_KEY, server.request(1).apiKey());
    assertEquals(ROOT_KEY, server.request(2).apiKey());
  }

  @Test
  void anEntryIsKeptForItsLifetimeAndNoLonger() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]");

    readAcl(SERVER, server, "root");

    // 299 s after the first login, one second short of the 300 s lifetime.
    now += (TTL_SECONDS - 1) * 1000L;
    readAcl(SERVER, server, "root");
    assertEquals(1, server.countOf("/api/auth/login"), "still inside the lifetime");

    // Another 2 s brings the age to 301 s, past the lifetime, so the entry is dropped and the
    // queued second login is used.
    now += 2 * 1000L;
    readAcl(SERVER, server, "root");

    assertEquals(2, server.countOf("/api/auth/login"), "past it, another session is opened");
    assertEquals(0,
                 server.countOf("/api/auth/logout"),
                 "an entry that expires here is left to expire there too");
    // Trail: 0 login, 1 read, 2 read, 3 login, 4 read on the new key.
    assertEquals(SECOND_KEY, server.request(4).apiKey());
    assertEquals(1, sessions.size(), "the expired entry did not stay behind");
  }

  @Test
  void thereAreNeverMoreAccountsKeptThanTheBound() {
    // i runs 0 to 3, giving four server ids SERVER to SERVER + 3, each answered with a login
    // minting ROOT_KEY + i and a read.
    for (int i = 0; i <= MAX_ACCOUNTS; i++) {
      server.answer(200, loginOk(ROOT_KEY + i, ROOT_UID)).answer(200, "[]");
    }
    // The single logout answer, for the account the bound turns away; exhausted() shows it was
    // consumed.
    server.answer(200, "");

    for (int i = 0; i <= MAX_ACCOUNTS; i++) {
      readAcl(SERVER + i, server, "root");
    }

    assertEquals(MAX_ACCOUNTS, sessions.size());
    assertTrue(server.exhausted(), "the queued logout was sent, so no answer is left over");
  }

  @Test
  void aSessionTheStoreHadNoRoomForIsClosedWhenItsCallEnds() {
    for (int i = 0; i <= MAX_ACCOUNTS; i++) {
      server.answer(200, loginOk(ROOT_KEY + i, ROOT_UID)).answer(200, "[]");
    }
    server.answer(200, "");

    for (int i = 0; i <= MAX_ACCOUNTS; i++) {
      readAcl(SERVER + i, server, "root");
    }

    assertEquals(1,
                 server.countOf("/api/auth/logout"),
                 "the one account the bound turned away closes its own session");
    List<RecordedBlueMindServer.Recorded> sent = server.requests();
    RecordedBlueMindServer.Recorded closed = sent.get(sent.size() - 1);
    assertEquals("/api/auth/logout", closed.rawPath(), "and it closes it when its call ends, not before");
    // ROOT_KEY + 3 belongs to the fourth account, the one logged in after the cache was already
    // full.
    assertEquals(ROOT_KEY + MAX_ACCOUNTS,
                 closed.apiKey(),
                 "the session closed is that account's own");
    assertEquals(MAX_ACCOUNTS, sessions.size(), "and the accounts already kept are left alone");
  }

  @Test
  void twoSourcesWhoseKeysDifferNeverShareASession() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "[]");

    // Server ids 1 and 2 give keys that differ only in their server field.
    readAcl(1, server, "root");
    readAcl(2, server, "root");
    readAcl(1, server, "root");

    assertEquals(5, server.requests().size());
    assertEquals(2, server.countOf("/api/auth/login"), "one login per key");
    // Trail: 0 login for id 1, 1 read, 2 login for id 2, 3 read, 4 read for id 1 again.
    assertEquals(ROOT_KEY, server.request(1).apiKey());
    assertEquals(SECOND_KEY,
                 server.request(3).apiKey(),
                 "the other key is never handed the first one's session");
    assertEquals(ROOT_KEY, server.request(4).apiKey(), "and the first key keeps its own");
    assertEquals(2, sessions.size());
  }

  @Test
  void aSourceNamingNoKeyAlwaysOpensItsOwnSession() {
    // Each unkeyed call logs in, reads and logs out with its own key. So requests 3 and 4 (read
    // and logout) both carry SECOND_KEY, and request 6 carries CASEY_KEY.
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "")
          .answer(200, loginOk(CASEY_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, null);
    readAcl(SERVER, server, null);

    assertEquals(3, server.countOf("/api/auth/login"), "every unkeyed call logs in");
    assertEquals(2, server.countOf("/api/auth/logout"), "and closes what it opened");
    assertEquals(SECOND_KEY, server.request(3).apiKey());
    assertEquals(SECOND_KEY, server.request(4).apiKey());
    assertEquals(CASEY_KEY, server.request(6).apiKey());
    assertEquals(1, sessions.size());
    // The keyed first call left its entry in place; the unkeyed calls neither read nor replaced
    // it.
    assertEquals(ROOT_KEY,
                 sessions.held(key(SERVER, "root", ROOT_LOGIN)).authKey(),
                 "the kept session is left as it was");
  }

  @Test
  void forgettingOneConsumersNamespaceKeepsAnotherConsumersSessions() {
    // The two keys share the eXo and BlueMind logins but differ in server field and consumer; only
    // the calendar's server field starts with "caldav:".
    BlueMindSessionKey calendar = new BlueMindSessionKey("caldav:" + SERVER, "root", ROOT_LOGIN, "exo-caldav");
    BlueMindSessionKey mail = new BlueMindSessionKey("mail-" + SERVER, "root", ROOT_LOGIN, "exo-email-connector");
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "[]")
          .answer(200, loginOk(CASEY_KEY, ROOT_UID))
          .answer(200, "[]");

    client.call(source(server, "root", calendar), session -> session.get(ACL_PATH));
    client.call(source(server, "root", mail), session -> session.get(ACL_PATH));

    // No logout answer is queued, and the count below stays zero, so forgetting a namespace closes
    // nothing on the server.
    client.forgetNamespace("caldav:");

    client.call(source(server, "root", mail), session -> session.get(ACL_PATH));
    client.call(source(server, "root", calendar), session -> session.get(ACL_PATH));

    assertEquals(3,
                 server.countOf("/api/auth/login"),
                 "only the calendar logs in again");
    assertEquals(0, server.countOf("/api/auth/logout"));
    // Trail: 0 calendar login, 1 read, 2 mail login, 3 read, 4 mail read on its kept key, 5
    // calendar login, 6 read.
    assertEquals(SECOND_KEY, server.request(4).apiKey(), "the mail session survived the calendar's forget-all");
    assertEquals(CASEY_KEY,
                 server.request(6).apiKey(),
                 "the calendar's next call opened another session");
  }

  @Test
  void twoUsersOnOneServerNeverShareASession() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(CASEY_KEY, CASEY_UID))
          .answer(200, "[]")
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "casey");
    readAcl(SERVER, server, "casey");

    assertEquals(5, server.requests().size());
    assertEquals(2, server.countOf("/api/auth/login"), "one login each, and casey's second read reuses their own");
    // Requests 0 and 2 are the two logins; loginNameOf pulls the name out of each query.
    assertEquals(ROOT_LOGIN, loginNameOf(server.request(0)));
    assertEquals(CASEY_LOGIN, loginNameOf(server.request(2)));

    assertEquals(ROOT_KEY, server.request(1).apiKey());
    assertEquals(CASEY_KEY, server.request(3).apiKey(), "casey is never handed root's session");
    assertEquals(CASEY_KEY, server.request(4).apiKey());

    // These compare keys themselves: they differ by eXo login, by server id, and by the BlueMind
    // account acted as.
    assertNotEquals(key(SERVER, "root", ROOT_LOGIN), key(SERVER, "casey", CASEY_LOGIN));
    assertNotEquals(key(SERVER, "root", ROOT_LOGIN),
                    key(SERVER + 1, "root", ROOT_LOGIN));
    assertNotEquals(key(SERVER, "root", ROOT_LOGIN),
                    key(SERVER, "root", CASEY_LOGIN),
                    "the account the credentials address is a field of its own: the same eXo user pointed at another mailbox is another entry");
    assertEquals(key(SERVER, "root", ROOT_LOGIN),
                 key(SERVER, "root", ROOT_LOGIN),
                 "compared by its fields");
  }

  @Test
  void aSessionIsNotReusedWhenTheProviderNowAddressesAnotherAccount() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]");

    readAcl(SERVER, server, "root");

    // From here bluemindLoginOf returns another account for "root", so the key's server and eXo
    // login stay while its third field changes.
    rootAccount = "root@bm.example.com";

    readAcl(SERVER, server, "root");

    assertEquals(2,
                 server.countOf("/api/auth/login"),
                 "the new account is logged in to on its own");
    assertEquals(ROOT_LOGIN, loginNameOf(server.request(0)));
    assertEquals("root@bm.example.com", loginNameOf(server.request(2)));
    assertEquals(SECOND_KEY,
                 server.request(3).apiKey(),
                 "the session of the previous account is not presented for this one");
  }

  @Test
  void aKeptSessionIsNeverPresentedAtAnotherAddress() throws Exception {
    // readAcl builds the same key for both servers, since the key holds a server id but no
    // address.
    moved = new RecordedBlueMindServer();
    // The third answer serves the logout of the session left at the first address.
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, ""); /* left closed, at the address it was minted at */
    moved.answer(200, loginOk(SECOND_KEY, ROOT_UID)).answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, moved, "root");

    assertEquals(3, server.requests().size());
    assertEquals(2, moved.requests().size());
    assertEquals(1, moved.countOf("/api/auth/login"), "the new address is logged in to on its own");
    assertEquals("/api/auth/logout",
                 server.request(2).rawPath(),
                 "the session left behind at the old address is closed");
    assertEquals(ROOT_KEY,
                 server.request(2).apiKey(),
                 "closed where it was opened, not where the server moved to");
    assertEquals(SECOND_KEY, moved.request(1).apiKey());
    // Every request at the new address is checked, not only the read.
    for (RecordedBlueMindServer.Recorded request : moved.requests()) {
      assertNotEquals(ROOT_KEY,
                      request.apiKey(),
                      "the key minted at the first address never travels to the second");
    }
  }

  /**
   * Answer 2 refuses the second read's reused key; answers 3 and 4 are the re-login and the resent
   * read, and the third read reuses the new key.
   */
  @Test
  void aRefusedSessionIsReopenedOnceAndTheCallSucceeds() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "root");

    assertEquals(6, server.requests().size());
    assertEquals(2, server.countOf("/api/auth/login"), "one re-login, not one per read");
    assertEquals(0, server.countOf("/api/auth/logout"), "a refused key is already closed on the server");
    assertEquals(ROOT_KEY, server.request(2).apiKey(), "the refused read carried the stale key");
    assertEquals(SECOND_KEY, server.request(4).apiKey(), "the read is sent again on the new session");
    assertEquals(SECOND_KEY,
                 server.request(5).apiKey(),
                 "and the new session is the one now kept");
  }

  /**
   * The refused key belonged to a kept session, so the client logs in again on the same
   * credentials without telling either source to invalidate them.
   */
  @Test
  void aKeptSessionRenewedAfterARefusalLeavesTheMaterialAlone() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    TestAccountSource first = lastSource;
    readAcl(SERVER, server, "root");
    TestAccountSource second = lastSource;

    assertEquals(2, server.countOf("/api/auth/login"), "the kept session was renewed once");
    assertFalse(first.events().contains("invalidate"), first.events().toString());
    assertFalse(second.events().contains("invalidate"), second.events().toString());
  }

  /**
   * The resent read is refused too; readAcl turns that 401 into BlueMindAuthenticationException,
   * which reaches the test.
   */
  @Test
  void aSecondRefusalIsReportedRatherThanChased() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(401, "");

    readAcl(SERVER, server, "root");

    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(SERVER, server, "root"));
    assertEquals(5,
                 server.requests().size(),
                 "one login, one read, the refused read, one re-login, one refused read");
    assertEquals(2, server.countOf("/api/auth/login"));
  }

  @Test
  void aJobThatIsRefusedTwiceSpendsOneReLoginBetweenAllItsCalls() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "");

    readAcl(SERVER, server, "root");
    // This job returns statuses instead of throwing. Trail: 0 login, 1 read, 2 first refused, 3
    // re-login, 4 first resent and answered 200, 5 second refused and not retried, as the one
    // re-login covers the whole call.
    List<Integer> statuses = client.call(source(server, "root", key(SERVER, "root", rootAccount)), open -> {
                                     return List.of(open.get("/api/first").status(),
                                                    open.get("/api/second").status());
                                   });

    assertEquals(List.of(200, 401),
                 statuses,
                 "the second refusal is handed to the job, not chased");
    assertEquals(6, server.requests().size());
    assertEquals(2, server.countOf("/api/auth/login"), "one re-login for the whole job");
  }

  @Test
  void aSessionOpenedByThisCallIsNotReopenedOnARefusal() {
    // The login is fresh in this call, so its key's refusal is not met with another login.
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID)).answer(401, "");

    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(SERVER, server, "root"));

    assertEquals(2, server.requests().size(), "the login and the refused read, and nothing more");
    assertEquals(1, server.countOf("/api/auth/login"));
  }

  @Test
  void forgettingAnAccountLogsItsSessionOutAndTheNextReadOpensAnother() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]");

    readAcl(SERVER, server, "root");

    // forget takes the server id as a string plus the eXo login, and sends a logout that consumes
    // answer 2.
    client.forget(String.valueOf(SERVER), "root");
    readAcl(SERVER, server, "root");

    assertEquals(5, server.requests().size());
    assertEquals("/api/auth/logout", server.request(2).rawPath());
    assertEquals(ROOT_KEY, server.request(2).apiKey(), "the session that was dropped is the one closed");
    assertEquals("/api/auth/login", server.request(3).rawPath());
    assertEquals(SECOND_KEY, server.request(4).apiKey());
  }

  @Test
  void invalidatingOneKeyClosesThatSessionOnly() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(CASEY_KEY, CASEY_UID))
          .answer(200, "[]")
          .answer(200, "")
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "casey");

    // Invalidating root's key sends its logout, answer 4; casey's third read then uses answer 5 on
    // the kept key.
    client.invalidate(key(SERVER, "root", ROOT_LOGIN));
    readAcl(SERVER, server, "casey");

    assertEquals("/api/auth/logout", server.request(4).rawPath());
    assertEquals(ROOT_KEY, server.request(4).apiKey());
    assertEquals(CASEY_KEY,
                 server.request(5).apiKey(),
                 "casey's session survived");
  }

  @Test
  void oneAccountIsDroppedAtATimeAndAllOfThemTogether() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(CASEY_KEY, CASEY_UID))
          .answer(200, "[]")
          .answer(200, "")
          .answer(200, "[]")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, loginOk(CASEY_KEY, CASEY_UID))
          .answer(200, "[]");

    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "casey");

    // This logout consumes answer 4, leaving casey's read answer 5.
    client.forget(String.valueOf(SERVER), "root");
    readAcl(SERVER, server, "casey");
    assertEquals(6,
                 server.requests().size(),
                 "casey's session survived root's being dropped");
    assertEquals(2, server.countOf("/api/auth/login"));

    // No logout answer is queued for this, and the logout count stays at one, so forgetAll only
    // empties the cache.
    client.forgetAll();
    readAcl(SERVER, server, "root");
    readAcl(SERVER, server, "casey");

    assertEquals(4, server.countOf("/api/auth/login"), "every account logs in again");
    assertEquals(1,
                 server.countOf("/api/auth/logout"),
                 "dropping them all closes none: they expire on the server's clock");
  }

  /**
   * Each unkeyed call consumes a login, a read and a logout.
   */
  @Test
  void anEndpointMintedWithoutAnExoLoginOpensAndClosesItsOwnSession() {
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "");

    readAcl(SERVER, server, null);
    readAcl(SERVER, server, null);

    assertEquals(6, server.requests().size());
    assertEquals(2, server.countOf("/api/auth/login"));
    assertEquals(2, server.countOf("/api/auth/logout"));
  }

  @Test
  void nothingTheReuseAddsEverNamesAKey() {
    // The trail passes through login, reuse, a refused read with re-login, and forget's logout, so
    // each of those paths can log.
    server.answer(200, loginOk(ROOT_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(401, "")
          .answer(200, loginOk(SECOND_KEY, ROOT_UID))
          .answer(200, "[]")
          .answer(200, "");

    // The capture listens on the client's logger by class name and stops when the try block closes
    // it.
    try (LogCapture logged = new LogCapture(BlueMindRestClient.class.getName())) {
      readAcl(SERVER, server, "root");
      readAcl(SERVER, server, "root");
      client.forget(String.valueOf(SERVER), "root");

      // ROOT_KEY goes in as the second argument; toString must leave it out while still naming the
      // uid.
      String kept = new BlueMindLogin("https://bm.example.com:8443",
                                      ROOT_KEY,
                                      ROOT_UID,
                                      "bm.example.com",
                                      null,
                                      null).toString();
      assertFalse(kept.contains(ROOT_KEY), kept);
      assertTrue(kept.contains(ROOT_UID), "it still says who the session is, which is what a log line needs");

      assertFalse(logged.lines().isEmpty(), "the capture must see the client's own lines, or this test proves nothing");
      // The base64 part after "Basic " is what a logged header value would expose.
      String basic = TestAccountSource.basic(ROOT_LOGIN, PASSWORD).substring("Basic ".length());
      for (String message : logged.lines()) {
        assertFalse(message.contains(ROOT_KEY), message);
        assertFalse(message.contains(SECOND_KEY), message);
        assertFalse(message.contains(PASSWORD), message);
        assertFalse(message.contains(basic), message);
      }
    }
  }

  @Test
  void logsInOnceMoreOnFreshMaterialWhenTheProvidersMaterialIsRefused() {
    // The first login itself is refused, which is a refusal of the credentials, so the source is
    // told to invalidate and then asked for fresh ones.
    server.answer(401, "").answer(200, loginOk(ROOT_KEY, ROOT_UID)).answer(200, "[]");

    readAcl(SERVER, server, "root");

    assertEquals(2, server.countOf("/api/auth/login"), "one refused login, one on fresh material");
    assertEquals(List.of("produce", "invalidate", "produce"),
                 lastSource.events(),
                 "told once, between the refused material and the fresh one");
  }

  @Test
  void aRefusalOfTheFreshMaterialIsToldToo() {
    // Both logins are refused; the client stops after the one on fresh credentials.
    server.answer(401, "").answer(401, "");

    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(SERVER, server, "root"));

    assertEquals(2,
                 server.countOf("/api/auth/login"),
                 "one refused login, one on fresh material, no more");
    assertEquals(List.of("produce", "invalidate", "produce", "invalidate"),
                 lastSource.events());
  }

  @Test
  void neverLogsInAgainForAProviderThatCannotRefreshItsMaterial() {
    // The source is built non-refreshable, so the one refused login ends the call, though the
    // source is still told to invalidate.
    refreshable = false;
    server.answer(401, "");

    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(SERVER, server, "root"));

    assertEquals(1, server.countOf("/api/auth/login"));
    assertEquals(List.of("produce", "invalidate"), lastSource.events());
  }

  /**
   * Reads the ACL of a calendar: a call, a verb, and nothing else.
   */
  private BlueMindAnswer readAcl(long serverId, RecordedBlueMindServer at, String exoLogin) {
    // A null eXo login gives a null key: the source is unkeyed and non-refreshable, so the call
    // opens and closes its own session. Otherwise the key is the server id string, the eXo login,
    // the mapped BlueMind login and "exo-caldav".
    BlueMindSessionKey key = exoLogin == null ? null : key(serverId, exoLogin, bluemindLoginOf(exoLogin));
    return client.call(source(at, exoLogin, key), session -> {
      BlueMindAnswer answer = session.get(ACL_PATH);
      // A 401 seen here has already outlasted the single re-login the client makes inside get, as
      // the job test shows, so it ends the call.
      if (answer.status() == 401) {
        throw new BlueMindAuthenticationException("refused");
      }
      if (answer.status() == 403) {
        throw new BlueMindForbiddenException("forbidden");
      }
      if (answer.status() != 200) {
        throw new BlueMindException("answered " + answer.status());
      }
      return answer;
    });
  }

  private TestAccountSource source(RecordedBlueMindServer at, String exoLogin, BlueMindSessionKey sessionKey) {
    String login = bluemindLoginOf(exoLogin);
    // The supplier captures login when the source is built, so a later change to rootAccount only
    // affects sources built after it; each produce builds a fresh Basic header.
    lastSource = new TestAccountSource(URI.create(at.root() + "/dav/calendars/__uids__/" + ROOT_UID + "/"),
                                       () -> TestAccountSource.basic(login, PASSWORD),
                                       refreshable && exoLogin != null,
                                       sessionKey);
    return lastSource;
  }

  private static BlueMindSessionKey key(long serverId, String exoLogin, String actsAs) {
    // The consumer is fixed at "exo-caldav"; keys built here with the same arguments compare
    // equal.
    return new BlueMindSessionKey(String.valueOf(serverId), exoLogin, actsAs, "exo-caldav");
  }

  /**
   * The login name a login call carried in its query.
   */
  private static String loginNameOf(RecordedBlueMindServer.Recorded request) {
    // Expects login to be the first parameter, followed by &origin=; decoding turns percent
    // escapes such as %40 back into @.
    String query = request.rawQuery();
    return URLDecoder.decode(query.substring("login=".length(), query.indexOf("&origin=")),
                             StandardCharsets.UTF_8);
  }

  private String bluemindLoginOf(String exoLogin) {
    // Every other eXo login, null included, maps to whatever rootAccount holds at the time.
    return "casey".equals(exoLogin) ? CASEY_LOGIN : rootAccount;
  }

  private static String loginOk(String key, String uid) {
    // A minimal success body: status Ok, the authKey to send on later requests, and an authUser
    // with uid and domainUid.
    return "{\"status\":\"Ok\",\"authKey\":\"" + key + "\",\"authUser\":{\"uid\":\"" + uid
           + "\",\"domainUid\":\"bm.example.com\"}}";
  }
}
