package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;

/**
 * A login is single-flight per session key: when two calls need a session that no kept entry
 * provides at the same time, one is answered by the login the other started. Tested through the
 * client alone, against a server that holds the sessions it minted.
 */
class BlueMindConcurrentLoginTest {

  private static final String LOGIN = "anais@bm.example.com";
  private static final String OTHER_LOGIN = "eric@bm.example.com";
  private static final String PASSWORD = "An@is Pass1!";
  private static final String UID = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";
  /**
   * The login response carries this UID, so reads address the mailbox of the account that logged
   * in.
   */
  private static final String READ_PATH = "/api/mailboxes/bm.example.com/" + UID + "/_vacation";
  /** Held at the server so the first call is still in flight when the second arrives. */
  private static final long LOGIN_MILLIS = 300;

  private SessionHoldingServer server;
  private BlueMindSessionCache sessions;
  private BlueMindRestClient client;
  private ExecutorService callers;

  @BeforeEach
  void setUp() throws Exception {
    server = new SessionHoldingServer();
    sessions = new BlueMindSessionCache(300, 10);
    client = new BlueMindRestClient(
        BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)), sessions, Duration.ofSeconds(5));
    // Two threads, so that both callers of readTogether run at once. With one thread they would
    // run one after the other and never share a login.
    callers = Executors.newFixedThreadPool(2);
  }

  @AfterEach
  void stop() {
    // shutdownNow interrupts callers still blocked, such as waiters on held logins.
    callers.shutdownNow();
    server.close();
  }

  @Test
  void twoFirstCallsOfOneAccountMadeTogetherShareOneLoginAndBothSucceed() throws Exception {
    List<Integer> statuses = readTogether();

    assertEquals(List.of(200, 200), statuses, "both reads are answered");
    assertEquals(1, server.logins.get(), "one login for both callers");
    assertEquals(0, server.logouts.get(), "the session both callers use is not logged out");
  }

  @Test
  void twoFirstCallsTogetherShareOneLoginOnAServerThatClosesTheEarlierSessionAtEachLogin()
      throws Exception {
    // If two logins happened here, the first key would be closed before its read and that read
    // would fail.
    server.loginMode = LoginMode.NEW_KEY_CLOSES_EARLIER; // a second login invalidates the first key

    List<Integer> statuses = readTogether();

    assertEquals(List.of(200, 200), statuses, "both reads are answered");
    assertEquals(1, server.logins.get(), "one login for both callers");
  }

  @Test
  void twoCallsRefusedTogetherRenewTheKeptSessionWithOneLoginAndBothSucceed() throws Exception {
    assertEquals(200, read(LOGIN), "a first read keeps a session");
    // Every kept key now gets a 401, so both reads below must renew the session.
    server.expireAll();

    List<Integer> statuses = readTogether();

    assertEquals(List.of(200, 200), statuses, "both reads are answered on the renewed session");
    // 2 is the first read's login plus one renewal. A renewal per caller would make it 3.
    assertEquals(2, server.logins.get(), "the first login and one renewal for both callers");
    assertEquals(0, server.logouts.get(), "the renewed session both callers use is not logged out");
  }

  @Test
  void aSessionTheFullStoreDidNotKeepIsNotSharedWithTheCallerWaitingForIt() throws Exception {
    // A store of one entry cannot hand one entry to two accounts: the second login completes but
    // is not kept, so the caller waiting on it logs in on its own — its call still succeeds,
    // on a session that is used and leaves.
    client = new BlueMindRestClient(
        BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
        new BlueMindSessionCache(300, 1),
        Duration.ofSeconds(5));

    assertEquals(200, read(OTHER_LOGIN), "another account fills the store");

    readTogether();

    // 3 is one login for OTHER_LOGIN plus one per caller, since the one-entry store cannot keep
    // the second login for sharing.
    assertEquals(3, server.logins.get(), "the other account's login, then one login per caller");
    // Each caller's session is used and released.
    assertEquals(2, server.logouts.get(),
        "each session the store did not keep is logged out when its call ends");
  }

  @Test
  void aCallerClaimingTheLoginAfterAnotherKeptItsSessionUsesThatSession() {
    // The second caller meets the entry the first has kept: it uses it instead of logging in
    // on its own.
    assertEquals(200, read(LOGIN), "a first read keeps a session");
    BlueMindLogin kept = sessions.held(keyOf(LOGIN));
    assertNotNull(kept);

    Acquired acquired = client.acquire(
        keyOf(LOGIN), kept.apiRoot(), sourceOf(LOGIN));

    assertEquals(kept, acquired.login(), "the kept session is used");
    assertEquals(1, server.logins.get(), "with no second login");
    assertEquals(0, server.logouts.get(), "and nothing logged out");
  }

  @Test
  void aCallerClaimingTheLoginAtAnotherAddressDoesNotUseTheSessionKeptElsewhere() throws Exception {
    // Of two servers hosting the same account, a caller must hold a session of the one it
    // addresses: given a session kept for the other, it logs in at its own first.
    try (SessionHoldingServer moved = new SessionHoldingServer()) {
      assertEquals(200, read(LOGIN), "a first read keeps a session");
      BlueMindLogin kept = sessions.held(keyOf(LOGIN));
      assertNotNull(kept);
      // The same API path is kept, with the host and port of the other server in place of this
      // one's.
      String movedRoot = kept.apiRoot().replace(server.root(), moved.root());

      Acquired acquired = client.acquire(
          keyOf(LOGIN), movedRoot, sourceAt(moved, LOGIN));

      assertEquals(movedRoot, acquired.login().apiRoot(),
          "the session used is one opened at the caller's address");
      assertEquals(1, moved.logins.get(), "by a login there");
    }
  }

  @Test
  void aCallerWaitingForALoginAtAnotherAddressLogsInAtItsOwn() throws Exception {
    // A wait for a login of the same account at another address is not an adoption: the caller
    // logs in at its own.
    try (SessionHoldingServer moved = new SessionHoldingServer()) {
      callers.submit(() -> read(LOGIN)); // the login at the first address, held at the server

      awaitLogins(1);

      Future<Integer> waiter =
          callers.submit(() -> client.call(sourceAt(moved, LOGIN),
              session -> session.get(READ_PATH).status()));

      assertEquals(200, waiter.get(10, TimeUnit.SECONDS), "the waiter's read is answered at its own address");
      assertEquals(1, moved.logins.get(), "after its own login there");
    }
  }

  @Test
  void aLoginAnsweredWithTheKeptKeyIsNotLoggedOutAsRedundant() {
    // The login names the key already kept: it is not redundant, and releasing its session would
    // log out the kept copy of it.
    assertEquals(200, read(LOGIN), "a first read keeps a session");
    BlueMindLogin kept = sessions.held(keyOf(LOGIN));
    assertNotNull(kept);

    Acquired acquired = client.mintAndKeep(
        keyOf(LOGIN), kept.apiRoot(), sourceOf(LOGIN));

    assertEquals(kept, acquired.login(), "the kept session is used");
    assertEquals(0, server.logouts.get(), "and its key, answered again to the login, is not logged out");
    assertEquals(200, read(LOGIN), "so the kept session still answers");
  }

  @Test
  void aLoginAnsweredWithAnotherKeyIsLoggedOutAsRedundant() {
    // Each login now yields a fresh key, so the login below answers a key other than the kept one.
    server.loginMode = LoginMode.NEW_KEY; // a server that mints a new key at each login
    assertEquals(200, read(LOGIN), "a first read keeps a session");
    BlueMindLogin kept = sessions.held(keyOf(LOGIN));
    assertNotNull(kept);

    Acquired acquired = client.mintAndKeep(
        keyOf(LOGIN), kept.apiRoot(), sourceOf(LOGIN));

    assertEquals(kept, acquired.login(), "the kept session is used");
    assertEquals(1, server.logouts.get(), "the redundant session, under another key, is logged out");
    assertEquals(200, read(LOGIN), "and the kept session still answers");
  }

  @Test
  void aRefusedLoginFailsTheCallerWaitingForItWithoutAnotherLogin() throws Exception {
    // Every login is answered 401 after its 300 ms.
    server.refuseLogins = true; // no session can be minted

    CountDownLatch start = new CountDownLatch(1);
    Callable<Integer> caller = () -> {
      start.await(); // both callers reach the store at one instant
      return read(LOGIN);
    };
    Future<Integer> first = callers.submit(caller);
    Future<Integer> second = callers.submit(caller);
    start.countDown();

    assertInstanceOf(BlueMindAuthenticationException.class,
        assertThrows(ExecutionException.class, () -> first.get(10, TimeUnit.SECONDS)).getCause());
    assertInstanceOf(BlueMindAuthenticationException.class,
        assertThrows(ExecutionException.class, () -> second.get(10, TimeUnit.SECONDS)).getCause());
    // Exactly 2: a third login would mean the waiter tried on its own.
    assertEquals(2, server.logins.get(), "the loader's login and its one retry on fresh material, none for the waiter");
  }

  @Test
  void aCallerWaitingForAnInterruptedLoginLogsInOnItsOwn() throws Exception {
    Future<Integer> loader = callers.submit(() -> read(LOGIN));
    // The login is held at the server for 300 ms, so it is still unanswered when the waiter
    // starts.
    awaitLogins(1); // the login is in flight at the server

    AtomicReference<Thread> waiting = new AtomicReference<>();
    Future<Integer> waiter = callers.submit(() -> {
      waiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    // The waiter must already be parked on the load before the loader is cancelled. Otherwise it
    // could meet the failed load's key as a plain miss rather than as a waiter.
    awaitParked(waiting);

    loader.cancel(true); // an interruption stands for the end of this call, not of the load
    assertEquals(200, waiter.get(10, TimeUnit.SECONDS), "the waiter's read is answered");
    assertEquals(2, server.logins.get(), "the interrupted login and the waiter's own");
  }

  @Test
  void aCallerWaitingForALoginItsLoadersBudgetCutLogsInOnItsOwn() throws Exception {
    Future<Integer> loader = callers.submit(() -> {
      // 200 ms is below the 300 ms the server takes, so the loader's budget always ends before its
      // login is answered.
      try (BlueMindCallBudget budget = BlueMindCallBudget.start(java.time.Duration.ofMillis(200))) {
        return read(LOGIN);
      }
    });
    awaitLogins(1); // the login is in flight at the server

    AtomicReference<Thread> waiting = new AtomicReference<>();
    Future<Integer> waiter = callers.submit(() -> {
      waiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    awaitParked(waiting);

    // The load was cut by the loader's call budget, not waited out for ever.
    assertInstanceOf(BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(10, TimeUnit.SECONDS)).getCause());
    assertEquals(200, waiter.get(10, TimeUnit.SECONDS), "the waiter's read is answered");
    assertEquals(2, server.logins.get(), "the cut login and the waiter's own");
  }

  @Test
  void twoCallersWaitingForALoginItsLoadersBudgetCutShareOneLogin() throws Exception {
    server.loginMode = LoginMode.NEW_KEY_CLOSES_EARLIER;
    // Three threads: the loader and two waiters must all be blocked at once. With two threads the
    // last task would only start after the loader ended.
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);

    Future<Integer> loader = callers.submit(this::readOnACutBudget);
    awaitLogins(1); // the login is in flight at the server

    AtomicReference<Thread> firstWaiting = new AtomicReference<>();
    Future<Integer> first = callers.submit(() -> {
      firstWaiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    AtomicReference<Thread> secondWaiting = new AtomicReference<>();
    Future<Integer> second = callers.submit(() -> {
      secondWaiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    awaitParked(firstWaiting);
    awaitParked(secondWaiting);

    // A load cut by its budget is a miss the waiters claim in turn: one waits behind the other's
    // login, like two callers meeting the key uncached — never logging in twice.
    assertInstanceOf(BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(10, TimeUnit.SECONDS)).getCause());
    assertEquals(List.of(200, 200),
        List.of(first.get(10, TimeUnit.SECONDS), second.get(10, TimeUnit.SECONDS)),
        "both reads are answered");
    assertEquals(2, server.logins.get(), "the cut login and one login for both callers");
    assertEquals(0, server.logouts.get(), "no session is logged out as redundant");
  }

  @Test
  void aWaiterAndALateCallerOfALoginItsLoadersBudgetCutShareOneLogin() throws Exception {
    server.loginMode = LoginMode.NEW_KEY_CLOSES_EARLIER;
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);

    Future<Integer> loader = callers.submit(this::readOnACutBudget);
    awaitLogins(1); // the login is in flight at the server

    AtomicReference<Thread> waiting = new AtomicReference<>();
    Future<Integer> waiter = callers.submit(() -> {
      waiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    awaitParked(waiting);

    // The load is cut while the waiter waits, and the waiter becomes the missed key's claimant:
    // a late caller meeting that key waits on the waiter's login rather than logging in again.
    long deadline = System.currentTimeMillis() + 5000;
    // The late caller must arrive only after the cut. Spinning waits for that for up to 5 s, not
    // for the waiter's login.
    while (!loader.isDone() && System.currentTimeMillis() < deadline) {
      Thread.onSpinWait();
    }
    // The loader's thread is free again by now, so this runs at once on the three-thread pool.
    Future<Integer> late = callers.submit(() -> read(LOGIN));

    assertInstanceOf(BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(10, TimeUnit.SECONDS)).getCause());
    assertEquals(List.of(200, 200),
        List.of(waiter.get(10, TimeUnit.SECONDS), late.get(10, TimeUnit.SECONDS)),
        "both reads are answered");
    assertEquals(2, server.logins.get(), "the cut login and one login for both callers");
    assertEquals(0, server.logouts.get(), "no session is logged out as redundant");
  }

  @org.junit.jupiter.api.RepeatedTest(8)
  void aWaiterIsAnsweredWhenTwoBudgetedLoginsAreCutInARow() throws Exception {
    server.loginMode = LoginMode.NEW_KEY_CLOSES_EARLIER;
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);

    // The loader's login is cut, and the second caller's budgeted login may be cut as well:
    // whatever interleaving the waits left, the waiter's read is answered.
    Future<Integer> loader = callers.submit(this::readOnACutBudget);
    awaitLogins(1);
    AtomicReference<Thread> secondWaiting = new AtomicReference<>();
    Future<Integer> second = callers.submit(() -> {
      secondWaiting.set(Thread.currentThread());
      // The loader is cut near 200 ms, and a login started then answers near 500 ms. With 450 ms
      // this caller may or may not outlive it, so both outcomes are accepted below.
      try (BlueMindCallBudget budget = BlueMindCallBudget.start(Duration.ofMillis(450))) {
        return read(LOGIN);
      }
    });
    AtomicReference<Thread> waiting = new AtomicReference<>();
    Future<Integer> waiter = callers.submit(() -> {
      waiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    awaitParked(waiting);
    // This caller has a budget, so it waits with a timeout (TIMED_WAITING). The unbudgeted waiter
    // parks without one (WAITING).
    awaitState(secondWaiting, Thread.State.TIMED_WAITING);

    assertThrows(ExecutionException.class, () -> loader.get(10, TimeUnit.SECONDS));
    assertEquals(200, waiter.get(10, TimeUnit.SECONDS), "the waiter's read is answered");
    try {
      assertEquals(200, second.get(10, TimeUnit.SECONDS), "the second caller waited for the waiter's login");
      assertEquals(2, server.logins.get(), "the cut login and one login for both callers");
    } catch (ExecutionException e) {
      // Its own budget ended it instead — legitimate where its budget is shorter than the login,
      // as on a runner slowed by load.
      assertInstanceOf(BlueMindBudgetExhaustedException.class, e.getCause(), "or its own budget ended it");
      // At most 3: the cut login, at most one more cut one, and the waiter's.
      assertTrue(server.logins.get() <= 3, "one login per attempt: the two cut ones at most, and the waiter's");
    }
    assertEquals(0, server.logouts.get(), "no session is logged out as redundant");
  }

  @org.junit.jupiter.api.RepeatedTest(8)
  void aWaiterIsAnsweredWhenABudgetedLoginIsCutAfterAnInterruptedOne() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);

    // The loader's login is interrupted rather than cut; a budgeted caller and the waiter both
    // wait for it.
    Future<Integer> loader = callers.submit(() -> read(LOGIN));
    awaitLogins(1);
    AtomicReference<Thread> secondWaiting = new AtomicReference<>();
    Future<Integer> second = callers.submit(() -> {
      secondWaiting.set(Thread.currentThread());
      // 250 ms may end before or after the waiter's login answers. The assertions below accept
      // either outcome.
      try (BlueMindCallBudget budget = BlueMindCallBudget.start(Duration.ofMillis(250))) {
        return read(LOGIN);
      }
    });
    AtomicReference<Thread> waiting = new AtomicReference<>();
    Future<Integer> waiter = callers.submit(() -> {
      waiting.set(Thread.currentThread());
      return read(LOGIN);
    });
    awaitParked(waiting);
    awaitState(secondWaiting, Thread.State.TIMED_WAITING);

    loader.cancel(true); // an interruption stands for the end of this call, not of the load
    assertEquals(200, waiter.get(10, TimeUnit.SECONDS), "the waiter's read is answered");
    // The second caller either waited for the waiter's login or ran out of its own budget.
    try {
      assertEquals(200, second.get(10, TimeUnit.SECONDS), "the second caller waited for the waiter's login");
    } catch (ExecutionException e) {
      assertInstanceOf(BlueMindBudgetExhaustedException.class, e.getCause(), "or its own budget ended it");
    }
    assertTrue(server.logins.get() <= 3, "one login per attempt: the interrupted one, the cut one at most, and the waiter's");
  }

  @Test
  void aSecondInterruptedLoginFailsTheWaiter() throws Exception {
    // After a second interruption the waiter does not log in again: the second interruption
    // reaches it as its failure.
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    // Read by reflection from the client's private field named "minting". Renaming that field
    // makes this throw IllegalStateException.
    Map<?, ? extends CompletableFuture<?>> flights = minting(client);
    // Logins 1 and 2 never answer until close. Each interruption therefore lands on a login that
    // is certainly still in flight.
    server.holdLogins(1, 2); // both logins stay in flight until the close

    Future<Integer> loader = callers.submit(() -> read(LOGIN));
    awaitLogins(1);
    List<AtomicReference<Thread>> threads =
        List.of(new AtomicReference<>(), new AtomicReference<>());
    List<Future<Integer>> waiters =
        threads.stream()
            .map(
                thread ->
                    callers.submit(
                        () -> {
                          thread.set(Thread.currentThread());
                          return read(LOGIN);
                        }))
            .toList();
    // Interrupt only once both callers wait on the in-flight load. Otherwise one of them might
    // still claim the key itself.
    SingleFlightStoreTest.awaitWaiters(flights, 2);

    loader.cancel(true); // first interruption: the load's waiters claim the key in turn
    awaitLogins(2);
    SingleFlightStoreTest.awaitWaiters(flights, 1);
    // Whichever caller is inside mint is the one that claimed the key after the first
    // interruption.
    int claimer = loggingIn(threads.get(0).get()) ? 0 : 1;
    assertTrue(loggingIn(threads.get(claimer).get()), "the other caller makes the second login");
    waiters.get(claimer).cancel(true); // second interruption, on its login's own thread

    var failure = assertThrows(ExecutionException.class, () -> waiters.get(1 - claimer).get(10, TimeUnit.SECONDS));
    // The interruption sits one level below the exception that read rethrows, which
    // ExecutionException wraps in turn.
    assertInstanceOf(InterruptedException.class, failure.getCause().getCause(), "the waiter fails with the second interruption");
    assertEquals(2, server.logins.get(), "without a login of its own");
  }

  @SuppressWarnings("unchecked")
  private static java.util.Map<?, ? extends CompletableFuture<?>> minting(
      BlueMindRestClient client) {
    try {
      Field field = BlueMindRestClient.class.getDeclaredField("minting");
      field.setAccessible(true);
      return (java.util.Map<?, ? extends CompletableFuture<?>>) field.get(client);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether the caller is blocked in the client's own login, not waiting on another's. */
  private static boolean loggingIn(Thread caller) {
    // Tied to the method name "mint" in BlueMindRestClient. If it is renamed, this is false for
    // every caller.
    return Arrays.stream(caller.getStackTrace()).anyMatch(frame -> frame.getClassName()
        .equals(BlueMindRestClient.class.getName()) && frame.getMethodName().equals("mint"));
  }

  @Test
  void aBudgetedCallerWaitingForALoginEndsWithItsBudget() throws Exception {
    Future<Integer> loader = callers.submit(() -> read(LOGIN));
    awaitLogins(1); // the login is in flight at the server

    long started = System.nanoTime();
    Future<Integer> waiter =
        callers.submit(
            () -> {
              try (BlueMindCallBudget budget = BlueMindCallBudget.start(java.time.Duration.ofMillis(50))) {
                return read(LOGIN);
              }
            });

    // Waiting for the login is bounded by the waiter's own budget.
    assertInstanceOf(BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> waiter.get(10, TimeUnit.SECONDS)).getCause());
    // The bound is LOGIN_MILLIS / 2 = 150 ms. A 50 ms budget has to end the wait well before the
    // 300 ms login answers.
    assertTrue(java.time.Duration.ofNanos(System.nanoTime() - started).toMillis() < LOGIN_MILLIS / 2,
        "the waiter's 50 ms budget, not the login, ended it");

    assertEquals(200, loader.get(10, TimeUnit.SECONDS), "the loader's read is answered");
    assertEquals(1, server.logins.get(), "one login");
  }

  /** Waits for a caller to be parked, waiting without a timeout. */
  private static void awaitParked(AtomicReference<Thread> caller) throws InterruptedException {
    awaitState(caller, Thread.State.WAITING);
  }

  /** Waits up to five seconds for a caller to reach the given state. */
  private static void awaitState(AtomicReference<Thread> caller, Thread.State state)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    // caller.get() is null until the task has started running.
    while ((caller.get() == null || caller.get().getState() != state)
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    // Fails if the state was not reached within the 5 s.
    assertEquals(state, caller.get().getState(), "the caller waits for the login in flight");
  }

  /** One read under a 200 ms budget, waiting for its login until it runs out. */
  private int readOnACutBudget() {
    try (BlueMindCallBudget budget = BlueMindCallBudget.start(Duration.ofMillis(200))) {
      return read(LOGIN);
    }
  }

  /** Waits until this many logins reached the server — the in-flight login is then held in it. */
  private void awaitLogins(int count) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    // Held logins count too, as they are numbered before they are held.
    while (server.logins.get() < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    // An exact match, so a login beyond the expected count also fails here.
    assertEquals(count, server.logins.get(), "the login the test waits for reached the server");
  }

  private List<Integer> readTogether() throws Exception {
    CountDownLatch start = new CountDownLatch(1);
    Callable<Integer> caller =
        () -> {
          start.await(); // both callers reach the store at one instant
          return read(LOGIN);
        };
    Future<Integer> first = callers.submit(caller);
    Future<Integer> second = callers.submit(caller);
    start.countDown();
    // The 10 s timeouts make a caller stuck on a login fail the test rather than hang it.
    return List.of(first.get(10, TimeUnit.SECONDS), second.get(10, TimeUnit.SECONDS));
  }

  private int read(String login) {
    return client.call(
        sourceOf(login),
        session -> session.get(READ_PATH).status());
  }

  private TestAccountSource sourceOf(String login) {
    return sourceAt(server, login);
  }

  private static TestAccountSource sourceAt(SessionHoldingServer at, String login) {
    return new TestAccountSource(
        URI.create(at.root() + "/"),
        () -> TestAccountSource.basic(login, PASSWORD),
        true,
        keyOf(login));
  }

  private static BlueMindSessionKey keyOf(String login) {
    return new BlueMindSessionKey("mail:3", login, login, "exo-caldav");
  }

  /** How the server answers a login for an account that already has a live session. */
  private enum LoginMode {
    /** The session live for the account is answered again. */
    SAME_KEY,
    /** A new session is always minted, the previous one kept live: redundant logins happen. */
    NEW_KEY,
    /** A new session is always minted, closing the account's previous one there and then. */
    NEW_KEY_CLOSES_EARLIER
  }

  private static final class SessionHoldingServer implements AutoCloseable {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> liveKeyByAccount = new ConcurrentHashMap<>();
    private final Set<String> liveKeys = ConcurrentHashMap.newKeySet();
    private final AtomicInteger minted = new AtomicInteger();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger logouts = new AtomicInteger();
    /** Logins, by number, that never finish until the server closes. */
    private volatile Set<Integer> heldLogins = Set.of();
    private final CountDownLatch closing = new CountDownLatch(1);
    private volatile boolean refuseLogins;
    private volatile LoginMode loginMode = LoginMode.SAME_KEY;

    SessionHoldingServer() throws IOException {
      // Port 0 takes a free ephemeral port, so several servers can run in one test. A backlog of 0
      // uses the system default.
      http =
          HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      http.createContext("/", this::handle);
      http.setExecutor(executor);
      http.start();
    }

    String root() {
      // The root is the literal bound address. Tests replace it inside an apiRoot string to point
      // the same path at another server.
      return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    void expireAll() {
      liveKeys.clear();
      liveKeyByAccount.clear();
    }

    /** Holds each listed login until the server closes — a login in flight at any instant. */
    void holdLogins(Integer... numbers) {
      heldLogins = Set.of(numbers);
    }

    @Override
    public void close() {
      // The latch is released before the stop, so held logins are not left parked on it. Whatever
      // still sleeps is then interrupted by shutdownNow.
      closing.countDown(); // releases the held logins
      http.stop(0);
      executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
      try (InputStream body = exchange.getRequestBody()) {
        // The request body is drained before anything is answered.
        body.readAllBytes();
      }
      String path = exchange.getRequestURI().getRawPath();
      String key = exchange.getRequestHeaders().getFirst("X-BM-ApiKey");
      try {
        if (path.equals("/api/auth/login")) {
          // The login number is counted before the hold and the sleep, so awaitLogins sees a login
          // as soon as it reaches the server, while it is still unanswered. Numbers start at 1 for
          // each server, which is what holdLogins lists.
          if (heldLogins.contains(logins.incrementAndGet())) {
            closing.await(); // the login is in flight at any instant
          }
          // Every login takes at least this long to answer. Tests rely on it to keep a login in
          // flight while a second caller arrives, and to cut it with budgets shorter than 300 ms.
          Thread.sleep(LOGIN_MILLIS);
          if (refuseLogins) {
            respond(exchange, 401, "");
            return;
          }
          // Sessions are tracked per raw query string, so each distinct query is a separate
          // account here.
          String account = exchange.getRequestURI().getRawQuery();
          String issued = issue(account);
          respond(
              exchange,
              200,
              "{\"status\":\"Ok\",\"authKey\":\""
                  + issued
                  + "\",\"authUser\":{\"uid\":\""
                  + UID
                  + "\",\"domainUid\":\"bm.example.com\"}}");
        } else if (path.equals("/api/auth/logout")) {
          logouts.incrementAndGet();
          liveKeys.remove(key);
          // Drops the account's mapping to this key, so the next login for that account mints a
          // new one.
          liveKeyByAccount.values().remove(key);
          respond(exchange, 200, "");
        } else if (key != null && liveKeys.contains(key)) {
          respond(exchange, 200, "{\"enabled\":false}");
        } else {
          respond(exchange, 401, "");
        }
      } catch (InterruptedException e) {
        // Reached when close() interrupts a held or sleeping login. The exchange is closed with no
        // response sent.
        Thread.currentThread().interrupt();
      } finally {
        exchange.close();
      }
    }

    /** Issues the session a login receives for this account, at this time. */
    private synchronized String issue(String account) {
      String live = liveKeyByAccount.get(account);
      // In SAME_KEY mode a second login returns the live key. The tests about redundant logins
      // depend on this.
      if (live != null && loginMode == LoginMode.SAME_KEY) {
        return live;
      }
      // In this mode the earlier key stops answering at once. A second login then turns the first
      // caller's read into a 401, so a doubled login shows in the statuses as well as in the
      // count.
      if (live != null && loginMode == LoginMode.NEW_KEY_CLOSES_EARLIER) {
        liveKeys.remove(live);
      }
      String fresh = "bm-session-" + minted.incrementAndGet();
      liveKeys.add(fresh);
      liveKeyByAccount.put(account, fresh);
      return fresh;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // -1 tells HttpExchange there is no body. 0 would mean a chunked body of unknown length.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
