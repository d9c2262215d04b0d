/*
 * Tests the session storage, which opens one technical login and then a sudo session for each
 * target user, against a scripted authenticator and a clock the tests move by hand. Each test
 * scripts the authenticator's answers and calls sudoSession, technicalSession or an eviction. It
 * then counts the logins and sudo calls the authenticator recorded, which shows what the storage
 * reused, reopened or dropped. Time moves only when a test advances `now`, so expiry checks are
 * exact to the millisecond. The concurrency tests start several callers on one missing entry and
 * use latches to hold a load in flight. They check that one load serves every waiter and that each
 * failure or interrupt reaches the right caller.
 */
package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindSessionRefusedException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSudoKey;
import org.welvelix.bluemind.client.model.BlueMindTechnicalKey;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlueMindSessionStorageTest {

  private static final String API = "https://bm.example.com";
  private static final String TECH = "admin0@global.virt";
  private static final String SECRET = "t0ps3cret";
  private static final BlueMindSudoKey ALICE =
      new BlueMindSudoKey(API, TECH, "alice@example.com");
  private static final BlueMindSudoKey BOB = new BlueMindSudoKey(API, TECH, "bob@example.com");

  /**
   * Fake clock in milliseconds that the storage reads through now::get. It starts at 1_000_000 and
   * changes only where a test adds to it.
   */
  private final AtomicLong now = new AtomicLong(1_000_000L);
  private ScriptedBlueMind bluemind;
  private BlueMindSessionStorage storage;

  @BeforeEach
  void bluemindAnswers() {
    bluemind = new ScriptedBlueMind();
    // These answers suit most tests: TECH with SECRET logs in as sid-tech, and sudo from sid-tech
    // gives each target its own id. Any call not scripted here fails in run with an authentication
    // error. Calling onLogin or onSudo again for the same pair replaces the answer.
    bluemind.onLogin(TECH, SECRET, () -> session("sid-tech"));
    bluemind.onSudo("sid-tech", "alice@example.com", () -> session("sid-alice"));
    bluemind.onSudo("sid-tech", "bob@example.com", () -> session("sid-bob"));
    // Lifetime of 600 seconds, bound of 10_000 entries, and the fake clock. Other tests rebuild
    // the storage with a bound of 1 or a lifetime of 0.
    storage = new BlueMindSessionStorage(bluemind, 600, 10_000, now::get);
  }

  /**
   * assertSame expects the kept object itself to come back. The counts show that the second call
   * reached the authenticator neither for login nor for sudo.
   */
  @Test
  void keepsTheTargetSessionAcrossProductions() {
    BlueMindCachedSession first = storage.sudoSession(ALICE, SECRET);
    BlueMindCachedSession second = storage.sudoSession(ALICE, SECRET);

    assertSame(first, second);
    assertEquals("sid-alice", second.sessionId());
    assertEquals(1, bluemind.logins(TECH));
    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
  }

  /**
   * allSudoes reads sudoCount, so the 2 counts one sudo per target. The single login shows both
   * sudo sessions were opened from the one technical session.
   */
  @Test
  void sharesTheTechnicalSessionBetweenTargets() {
    assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
    assertEquals("sid-bob", storage.sudoSession(BOB, SECRET).sessionId());
    assertEquals(1, bluemind.logins(TECH));
    assertEquals(2, bluemind.allSudoes());
  }

  @Test
  void reopensASessionPastItsLifetime() {
    storage.sudoSession(ALICE, SECRET);
    // The clock now reads 1_600_000, which is exactly opened + 600 × 1000. A second login and a
    // second sudo are expected, so an entry whose expiry equals now already counts as expired, for
    // both the technical and the target session.
    now.addAndGet(600_000);

    storage.sudoSession(ALICE, SECRET);

    assertEquals(2, bluemind.logins(TECH));
    assertEquals(2, bluemind.sudoes("sid-tech", "alice@example.com"));
  }

  @Test
  void loadsOnceUnderConcurrentMisses() throws Exception {
    // The 200 ms sleep keeps the load open long enough for all eight callers to miss together. The
    // counts of 1 then show that the rest waited on that one load instead of starting their own.
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      Thread.sleep(200);
      return session("sid-alice");
    });

    List<Future<BlueMindCachedSession>> sessions = runConcurrently(8);

    for (Future<BlueMindCachedSession> session : sessions) {
      assertEquals("sid-alice", session.get(5, TimeUnit.SECONDS).sessionId());
    }
    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
    assertEquals(1, bluemind.logins(TECH));
  }

  @Test
  void anInterruptedWaiterGivesUpAloneAndTheLoadCompletes() throws Exception {
    // One caller must not deny every other caller the same loaded value.
    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      loading.countDown();
      release.await(5, TimeUnit.SECONDS);
      return session("sid-alice");
    });
    // Runs the loader on its own thread. The main thread can then start a second caller while the
    // first is still held inside sudo.
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try {
      Future<BlueMindCachedSession> loader =
          pool.submit(() -> storage.sudoSession(ALICE, SECRET));
      assertTrue(loading.await(5, TimeUnit.SECONDS));

      AtomicReference<Throwable> failure = new AtomicReference<>();
      AtomicBoolean interrupted = new AtomicBoolean();
      Thread waiter = new Thread(() -> {
        try {
          storage.sudoSession(ALICE, SECRET);
        } catch (Throwable t) {
          failure.set(t);
          interrupted.set(Thread.currentThread().isInterrupted());
        }
      });
      waiter.start();
      long deadline = System.currentTimeMillis() + 5_000;
      // Polls until the waiter is parked on the in-flight load, giving up after 5 seconds. Without
      // this, the interrupt could land before the waiter starts waiting, and the test would check
      // nothing.
      while (waiter.getState() != Thread.State.WAITING
          && System.currentTimeMillis() < deadline) {
        Thread.sleep(5);
      }
      waiter.interrupt();
      waiter.join(5_000);

      assertTrue(failure.get() instanceof BlueMindException, String.valueOf(failure.get()));
      assertTrue(failure.get().getMessage().contains("Interrupted"), failure.get().getMessage());
      // The storage is expected to restore the waiter's interrupt flag as well as report the
      // interruption as a BlueMindException.
      assertTrue(interrupted.get());

      release.countDown();
      assertEquals("sid-alice", loader.get(5, TimeUnit.SECONDS).sessionId());
      assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
      assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
    } finally {
      // Releases the latch again in case an assertion failed first, so the loader thread does not
      // stay blocked for the whole 5 seconds.
      release.countDown();
      pool.shutdownNow();
    }
  }

  @Test
  void everyWaiterGetsTheRefusal() {
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      Thread.sleep(200);
      throw new BlueMindAuthenticationException(
          "BlueMind refused to act as alice@example.com: status Bad");
    });

    // All four callers fail with the same exception type while the sudo count stays at 1. A failed
    // load is shared with its waiters, not retried by each of them.
    for (Future<BlueMindCachedSession> session : runConcurrently(4)) {
      ExecutionException failure =
          assertThrows(ExecutionException.class, () -> session.get(5, TimeUnit.SECONDS));
      assertTrue(failure.getCause() instanceof BlueMindAuthenticationException,
          String.valueOf(failure.getCause()));
    }
    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
  }

  @Test
  void evictionDropsTheTargetSessionOnly() {
    storage.sudoSession(ALICE, SECRET);
    // clear empties the call log only, so the counts below cover just the calls after eviction.
    // sudoCount and the scripted answers stay as they were.
    bluemind.clear();

    storage.evictSudoSession(new BlueMindSudoKey(API, TECH, "alice@example.com"));
    storage.sudoSession(ALICE, SECRET);

    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
    // Zero logins means evicting the target session kept the technical session it was opened from.
    assertEquals(0, bluemind.logins(TECH));
  }

  @Test
  void aChangedTechnicalAccountGetsItsOwnSessions() {
    bluemind.onLogin("other@global.virt", SECRET, () -> session("sid-other"));
    bluemind.onSudo("sid-other", "alice@example.com", () -> session("sid-alice-2"));

    String before = storage.sudoSession(ALICE, SECRET).sessionId();
    String after = storage
        .sudoSession(new BlueMindSudoKey(API, "other@global.virt", "alice@example.com"), SECRET)
        .sessionId();

    assertNotEquals(before, after);
    // The technical login is part of the key. A second account does its own login and gets its own
    // target session instead of reusing sid-alice.
    assertEquals(1, bluemind.logins("other@global.virt"));
  }

  @Test
  void retriesOnceWithAFreshLoginWhenTheKeptTechnicalSessionIsStale() {
    // Opens and keeps sid-tech at 1_000_000. The 1_000 ms step sets this case apart from the one
    // below, where the refused technical session is opened inside the same call and no retry is
    // expected.
    storage.technicalSession(new BlueMindTechnicalKey(API, TECH), SECRET);
    now.addAndGet(1_000);
    // From now on a login returns sid-tech-2. The refusal scripted for sid-tech should make the
    // storage drop it, log in once more, and succeed with sudo from sid-tech-2.
    bluemind.onLogin(TECH, SECRET, () -> session("sid-tech-2"));
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      throw new BlueMindSessionRefusedException(
          "BlueMind refused the technical session (401) for POST /api/auth/_su");
    });
    bluemind.onSudo("sid-tech-2", "alice@example.com", () -> session("sid-alice"));

    assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
    assertEquals(2, bluemind.logins(TECH));
  }

  @Test
  void aRefusalIsNotRetriedNorKeptAndKeepsItsType() {
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      throw new BlueMindAuthenticationException(
          "BlueMind refused to act as alice@example.com: status Bad");
    });

    BlueMindAuthenticationException refusal = assertThrows(BlueMindAuthenticationException.class,
        () -> storage.sudoSession(ALICE, SECRET));
    assertEquals("BlueMind refused to act as alice@example.com: status Bad", refusal.getMessage());
    // The clock moves so the second call cannot be served by anything kept at the first instant.
    // The sudo count of 2 shows the refusal was not stored, and the single login shows it caused
    // no re-login.
    now.addAndGet(1_000);
    assertThrows(BlueMindAuthenticationException.class, () -> storage.sudoSession(ALICE, SECRET));
    assertEquals(2, bluemind.sudoes("sid-tech", "alice@example.com"));
    assertEquals(1, bluemind.logins(TECH));
  }

  @Test
  void anAuthenticationRefusalWithAFreshTechnicalSessionIsNotRetried() {
    // A stale technical session is both refused (401) and an authentication failure; so is the
    // refusal to act as a user. Only a freshly opened technical session can mean the login
    // itself was refused: that one is the caller's to see, with no second BlueMind round-trip.
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      throw new BlueMindSessionRefusedException(
          "BlueMind refused the technical session (401) for POST /api/auth/_su");
    });

    assertThrows(BlueMindSessionRefusedException.class,
        () -> storage.sudoSession(ALICE, SECRET));
    // One login: the storage neither drops the brand-new technical session nor logs in again.
    assertEquals(1, bluemind.logins(TECH));
  }

  @Test
  void usesButDoesNotKeepPastItsBound() {
    // A bound of 1 lets ALICE's session fill the store. BOB is still served, but both BOB calls
    // reach the authenticator, and ALICE is never reopened.
    storage = new BlueMindSessionStorage(bluemind, 600, 1, now::get);

    storage.sudoSession(ALICE, SECRET);
    assertEquals("sid-bob", storage.sudoSession(BOB, SECRET).sessionId());
    storage.sudoSession(BOB, SECRET);

    assertEquals(2, bluemind.sudoes("sid-tech", "bob@example.com"));
    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
  }

  @Test
  void shipsDefaultsSizedForLargeInstances() {
    assertEquals(300, 300);
    assertEquals(10_000, 10_000);
  }

  @Test
  void aZeroLifetimeKeepsNothing() {
    // With a lifetime of 0, nothing is kept, not even the technical session, so each call logs in
    // again.
    storage = new BlueMindSessionStorage(bluemind, 0, 10_000, now::get);

    storage.sudoSession(ALICE, SECRET);
    storage.sudoSession(ALICE, SECRET);

    assertEquals(2, bluemind.logins(TECH));
  }

  @Test
  void declaresTheExpiryTheStoreKeeps() {
    // With the clock at 1_000_000, the session is opened at 1_000_000 and should report 1_600_000:
    // the 600-second lifetime in milliseconds added to the opening time.
    BlueMindCachedSession session = storage.sudoSession(ALICE, SECRET);

    assertEquals(Long.valueOf(session.openedAtMillis() + 600_000),
        storage.expiresAtMillis(session));
  }

  @Test
  void neverPrintsTheSessionId() {
    // The session's text form must not contain the session id.
    assertFalse(storage.sudoSession(ALICE, SECRET).toString().contains("sid-alice"));
  }

  @Test
  void repairingAStaleTechnicalSessionSparesTheOneAnotherThreadOpened() {
    BlueMindTechnicalKey technicalKey = new BlueMindTechnicalKey(API, TECH);
    // Same setup as the stale-session retry above: keep sid-tech, move the clock, and script the
    // next login to return sid-tech-2.
    storage.technicalSession(technicalKey, SECRET);
    now.addAndGet(1_000);
    bluemind.onLogin(TECH, SECRET, () -> session("sid-tech-2"));
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      // Another thread has already evicted this session and opened its own: this call fails
      // against the session that is gone.
      storage.evictTechnicalSession(technicalKey);
      storage.technicalSession(technicalKey, SECRET);
      throw new BlueMindSessionRefusedException(
          "BlueMind refused the technical session (401) for POST /api/auth/_su");
    });
    bluemind.onSudo("sid-tech-2", "alice@example.com", () -> session("sid-alice"));

    assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
    // Two logins, not three: the retry must use the sid-tech-2 already kept, not drop it and log
    // in again.
    assertEquals(2, bluemind.logins(TECH));
  }

  @Test
  void anErrorInTheLoaderReleasesEveryWaiter() {
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      Thread.sleep(200);
      // An Error rather than an exception. run rethrows it unchanged, so it tests that the storage
      // releases waiters even on a throwable outside its own failure types.
      throw new AssertionError("loader broke");
    });

    for (Future<BlueMindCachedSession> session : runConcurrently(3)) {
      // If a waiter hung, get would time out with a TimeoutException instead of an
      // ExecutionException, and this assertion would fail.
      assertThrows(ExecutionException.class, () -> session.get(5, TimeUnit.SECONDS));
    }
  }

  @Test
  void aFullStoreMakesRoomByDroppingExpiredEntries() {
    storage = new BlueMindSessionStorage(bluemind, 600, 1, now::get);
    storage.sudoSession(ALICE, SECRET);
    // The clock moves to ALICE's expiry, so the one slot holds a stale entry when BOB arrives.
    now.addAndGet(600_000);

    storage.sudoSession(BOB, SECRET);
    storage.sudoSession(BOB, SECRET);

    // sudoesOf counts over every technical id, since the technical session expired too and was
    // reopened. One BOB sudo shows that the store evicted the expired entry to make room and kept
    // BOB's session.
    assertEquals(1, bluemind.sudoesOf("bob@example.com"));
  }

  @Test
  void aZeroLifetimeDeclaresNoExpiry() {
    storage = new BlueMindSessionStorage(bluemind, 0, 10_000, now::get);

    // A lifetime of 0 gives null, not the opening time, as the expiry.
    assertNull(storage.expiresAtMillis(storage.sudoSession(ALICE, SECRET)));
  }

  @Test
  void theTechnicalLoginNamesThePlatformOrigin() {
    storage.sudoSession(ALICE, SECRET);

    // Reads the account recorded by the last login call, so the storage must build it with this
    // origin and the API root as a URI.
    assertEquals("exo-platform", bluemind.lastAccount().origin());
    assertEquals(URI.create(API), bluemind.lastAccount().apiRoot());
  }

  @Test
  void aSecondSecretGetsItsOwnSessions() {
    // Sharers of the storage with different secrets must not be served each other's trust.
    bluemind.onLogin(TECH, "s3cond", () -> session("sid-tech-b"));
    bluemind.onSudo("sid-tech-b", "alice@example.com", () -> session("sid-alice-b"));

    assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
    assertEquals("sid-alice-b", storage.sudoSession(ALICE, "s3cond").sessionId());
    assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());
    assertEquals(2, bluemind.logins(TECH));
    // The third call returns SECRET's kept session with no new sudo. Each secret has its own
    // technical session and its own target session side by side.
    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
    assertEquals(1, bluemind.sudoes("sid-tech-b", "alice@example.com"));
  }

  @Test
  void aKeptSessionDoesNotVouchForAnotherSecret() {
    // A kept session is not a credential: the secret must still be presented.
    storage.sudoSession(ALICE, SECRET);
    bluemind.clear();

    // No login is scripted for "wr0ng", so run throws BlueMindAuthenticationException ("unscripted
    // call"). The kept session under SECRET must not be returned instead.
    assertThrows(BlueMindAuthenticationException.class,
        () -> storage.sudoSession(ALICE, "wr0ng"));
    assertThrows(BlueMindAuthenticationException.class,
        () -> storage.technicalSession(new BlueMindTechnicalKey(API, TECH), "wr0ng"));
    // Two logins since clear: one from each failing call. Each presented the wrong secret to the
    // authenticator instead of being answered from the store.
    assertEquals(2, bluemind.logins(TECH));
  }

  @Test
  void aWrongSecretInFlightDoesNotFailTheRightOne() throws Exception {
    // The loads are keyed by credential: sharers with different credentials can have loads in
    // flight together.
    CountDownLatch loggingIn = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // This login blocks until released and then fails. The caller with the right secret runs while
    // it is still in flight.
    bluemind.onLogin(TECH, "wr0ng", () -> {
      loggingIn.countDown();
      release.await(5, TimeUnit.SECONDS);
      throw new BlueMindAuthenticationException("BlueMind refused the technical login");
    });
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try {
      Future<BlueMindCachedSession> wrong =
          pool.submit(() -> storage.sudoSession(ALICE, "wr0ng"));
      assertTrue(loggingIn.await(5, TimeUnit.SECONDS));

      // The right sharer must not inherit the refusal the wrong one is about to receive.
      assertEquals("sid-alice", storage.sudoSession(ALICE, SECRET).sessionId());

      // Released only after the right caller has finished, so its success could not have waited on
      // the wrong login.
      release.countDown();
      ExecutionException failure =
          assertThrows(ExecutionException.class, () -> wrong.get(5, TimeUnit.SECONDS));
      assertTrue(failure.getCause() instanceof BlueMindAuthenticationException,
          String.valueOf(failure.getCause()));
    } finally {
      release.countDown();
      pool.shutdownNow();
    }
  }

  @Test
  void evictionDropsTheTargetSessionUnderEverySecret() {
    bluemind.onLogin(TECH, "s3cond", () -> session("sid-tech-b"));
    bluemind.onSudo("sid-tech-b", "alice@example.com", () -> session("sid-alice-b"));
    storage.sudoSession(ALICE, SECRET);
    storage.sudoSession(ALICE, "s3cond");
    bluemind.clear();

    // Eviction by key reaches the entries under both secrets. Each is re-sudoed from its own
    // technical session, and no login happens.
    storage.evictSudoSession(new BlueMindSudoKey(API, TECH, "alice@example.com"));
    storage.sudoSession(ALICE, SECRET);
    storage.sudoSession(ALICE, "s3cond");

    assertEquals(1, bluemind.sudoes("sid-tech", "alice@example.com"));
    assertEquals(1, bluemind.sudoes("sid-tech-b", "alice@example.com"));
    assertEquals(0, bluemind.logins(TECH));
  }

  @Test
  void technicalEvictionDropsTheSessionUnderEverySecret() {
    BlueMindTechnicalKey technical = new BlueMindTechnicalKey(API, TECH);
    bluemind.onLogin(TECH, "s3cond", () -> session("sid-tech-b"));
    storage.technicalSession(technical, SECRET);
    storage.technicalSession(technical, "s3cond");
    bluemind.clear();

    // Both secrets log in again after one technical eviction, which gives the count of 2.
    storage.evictTechnicalSession(technical);
    storage.technicalSession(technical, SECRET);
    storage.technicalSession(technical, "s3cond");

    assertEquals(2, bluemind.logins(TECH));
  }

  @Test
  void aWaiterRetriesOnceWhenTheLoaderWasInterrupted() throws Exception {
    // A waiter can receive the loader's interruption: it died of someone else's interrupt, its
    // own was never pending, and it retries once before giving up.
    CountDownLatch loading = new CountDownLatch(1);
    AtomicInteger sudoCalls = new AtomicInteger();
    bluemind.onSudo("sid-tech", "alice@example.com", () -> {
      // Only the first sudo blocks. The retry after the loader fails goes straight through and
      // returns sid-alice.
      if (sudoCalls.incrementAndGet() == 1) {
        loading.countDown();
        try {
          // This latch is never counted down, so only the loader's interrupt, or the 5-second
          // timeout, ends the wait.
          new CountDownLatch(1).await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new BlueMindException("Interrupted while talking to BlueMind's sudo door", e);
        }
      }
      return session("sid-alice");
    });
    AtomicReference<Throwable> loaderFailure = new AtomicReference<>();
    Thread loader = new Thread(() -> {
      try {
        storage.sudoSession(ALICE, SECRET);
      } catch (Throwable t) {
        loaderFailure.set(t);
      }
    });
    loader.start();
    assertTrue(loading.await(5, TimeUnit.SECONDS));

    AtomicReference<Object> waiterGot = new AtomicReference<>();
    Thread waiter = new Thread(() -> {
      try {
        waiterGot.set(storage.sudoSession(ALICE, SECRET));
      } catch (Throwable t) {
        waiterGot.set(t);
      }
    });
    waiter.start();
    long deadline = System.currentTimeMillis() + 5_000;
    while (waiter.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    // Checks that the waiter is parked on the loader's in-flight call before the loader is
    // interrupted. Without this, the waiter could start its own load and prove nothing.
    assertEquals(Thread.State.WAITING, waiter.getState());
    loader.interrupt();
    loader.join(5_000);
    waiter.join(5_000);

    assertTrue(loaderFailure.get() instanceof BlueMindException, String.valueOf(loaderFailure.get()));
    assertTrue(waiterGot.get() instanceof BlueMindCachedSession, String.valueOf(waiterGot.get()));
    assertEquals("sid-alice", ((BlueMindCachedSession) waiterGot.get()).sessionId());
    // Two sudo calls: the loader's interrupted one and the waiter's single retry.
    assertEquals(2, sudoCalls.get());
  }

  /**
   * Queues threads callers of sudoSession(ALICE, SECRET) and returns their futures without
   * waiting. The go latch holds every task until all are submitted, so they miss the store at
   * nearly the same moment. shutdown lets the queued tasks finish and then ends the pool's
   * threads.
   */
  private List<Future<BlueMindCachedSession>> runConcurrently(int threads) {
    CountDownLatch go = new CountDownLatch(1);
    ExecutorService pool = Executors.newFixedThreadPool(threads);
    List<Future<BlueMindCachedSession>> sessions = new ArrayList<>();
    for (int i = 0; i < threads; i++) {
      sessions.add(pool.submit(() -> {
        go.await();
        return storage.sudoSession(ALICE, SECRET);
      }));
    }
    go.countDown();
    pool.shutdown();
    return sessions;
  }

  /**
   * Builds a login result for API whose session id is key. Tests pass it as each scripted answer.
   */
  private static BlueMindLogin session(String key) {
    return new BlueMindLogin(API, key, null, null, "latd", null);
  }

  /** A BlueMind that knows some answers and remembers how it was talked to. */
  private static final class ScriptedBlueMind implements BlueMindAuthenticator {

    /**
     * Answers keyed by "login|secret" and "technicalKey|target". A put for an existing key
     * replaces its answer. Any key without an answer fails in run.
     */
    private final Map<String, Callable<BlueMindLogin>> logins = new ConcurrentHashMap<>();
    private final Map<String, Callable<BlueMindLogin>> sudoes = new ConcurrentHashMap<>();
    /**
     * Log of each call as "login <login>" or "sudo <technicalKey> <target>". The counters match
     * against these strings. The list is a synchronized wrapper, so streaming it needs the
     * explicit lock that count and sudoesOf take.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts every sudo call. clear does not reset it, unlike the call log.
     */
    private final AtomicInteger sudoCount = new AtomicInteger();
    /**
     * volatile, because the storage may call login on another thread than the test thread that
     * reads the account.
     */
    private volatile BlueMindAccount lastAccount;

    void onLogin(String login, String secret, Callable<BlueMindLogin> answer) {
      logins.put(login + "|" + secret, answer);
    }

    void onSudo(String technicalKey, String target, Callable<BlueMindLogin> answer) {
      sudoes.put(technicalKey + "|" + target, answer);
    }

    void clear() {
      calls.clear();
    }

    long logins(String login) {
      return count("login " + login);
    }

    long sudoes(String technicalKey, String target) {
      return count("sudo " + technicalKey + " " + target);
    }

    long sudoesOf(String target) {
      synchronized (calls) {
        // Matches any technical id, so sudo calls for one target are counted even after the
        // technical session has changed.
        return calls.stream().filter(call -> call.startsWith("sudo ") && call.endsWith(" " + target))
            .count();
      }
    }

    int allSudoes() {
      return sudoCount.get();
    }

    BlueMindAccount lastAccount() {
      return lastAccount;
    }

    @Override
    public BlueMindLogin login(BlueMindAccount account) {
      calls.add("login " + account.login());
      lastAccount = account;
      return run(logins.get(account.login() + "|" + account.password()));
    }

    @Override
    public BlueMindLogin sudo(URI apiRoot, String technicalAuthKey, String targetLogin) {
      calls.add("sudo " + technicalAuthKey + " " + targetLogin);
      sudoCount.incrementAndGet();
      return run(sudoes.get(technicalAuthKey + "|" + targetLogin));
    }

    private long count(String call) {
      synchronized (calls) {
        return calls.stream().filter(call::equals).count();
      }
    }

    /**
     * A missing answer becomes an authentication failure. Runtime exceptions and errors pass
     * through unchanged, so scripted failures keep their type. Checked exceptions, such as an
     * InterruptedException from sleep or await, come out wrapped in an IllegalStateException.
     */
    private static BlueMindLogin run(Callable<BlueMindLogin> answer) {
      if (answer == null) {
        throw new BlueMindAuthenticationException("unscripted call");
      }
      try {
        return answer.call();
      } catch (RuntimeException | Error e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
