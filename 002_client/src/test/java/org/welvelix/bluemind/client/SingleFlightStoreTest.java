package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;

class SingleFlightStoreTest {

  /**
   * Every test uses one key, so all callers race for the same flight.
   */
  private static final String KEY = "technical";

  private SingleFlightStore<String> store;

  private ExecutorService callers;

  /** Opens once a held load is in flight. */
  private final CountDownLatch loading = new CountDownLatch(1);

  /**
   * Held loads block on this for up to ten seconds; stop() opens it so no load keeps a pool thread
   * past its test.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  /**
   * Every load bumps this, so session ids follow load order: "sid-2" is the second load to start.
   */
  private final AtomicInteger loads = new AtomicInteger();

  /** Opens when a cut load gives up. */
  private final CountDownLatch cut = new CountDownLatch(1);

  /**
   * Last session id made by closingLoad; callers are checked against it to show they got the
   * newest load.
   */
  private final AtomicReference<String> live = new AtomicReference<>();

  private final AtomicInteger loadsNow = new AtomicInteger();

  /**
   * Peak of loadsNow; 1 means no two closingLoads ever overlapped. heldLoad, cutLoad and cutAtOnce
   * do not count here.
   */
  private final AtomicInteger mostLoadsAtOnce = new AtomicInteger();

  @BeforeEach
  void setUp() {
    store = new SingleFlightStore<>(300_000L, 10, System::currentTimeMillis);
    // Two threads: one loader and one waiter. Tests with a second waiter replace this pool with
    // three threads.
    callers = Executors.newFixedThreadPool(2);
  }

  @AfterEach
  void stop() {
    // Opened before shutdownNow so a held load returns instead of only seeing the interrupt.
    release.countDown();
    callers.shutdownNow();
  }

  /**
   * The waiter waits for the load in flight on its own budget: it does not outlive its own request
   * while a slow BlueMind holds that load.
   */
  @Test
  void aBudgetedWaiterEndsWithItsBudget() throws Exception {
    var loader = callers.submit(() -> store.get(KEY, this::heldLoad));
    // The waiter must start only once the loader holds the flight, or it could become the loader
    // itself.
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    var started = System.nanoTime();
    var waiter =
        callers.submit(
            () -> {
              // A 100 ms budget against a load held up to ten seconds; the 2 s bound below leaves
              // room for scheduling.
              try (var budget = BlueMindCallBudget.start(Duration.ofMillis(100))) {
                return store.get(KEY, this::heldLoad);
              }
            });
    assertInstanceOf(
        BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> waiter.get(5, TimeUnit.SECONDS)).getCause());
    var waited = Duration.ofNanos(System.nanoTime() - started).toMillis();
    assertTrue(waited < 2_000, "the waiter's budget ended it");

    // Freeing the loader does not rescue the waiter: it left, and loaded nothing.
    release.countDown();
    assertEquals("sid-1", loader.get(5, TimeUnit.SECONDS).sessionId());
    // The waiter also passed heldLoad, so a count of 2 would mean it loaded instead of just
    // leaving.
    assertEquals(1, loads.get(), "one load");
  }

  /**
   * When the load a waiter waits for is cut by the budget of whoever runs it, the waiter runs a
   * load of its own.
   */
  @Test
  void aWaiterLoadsOnItsOwnWhenTheLoadersBudgetRanOut() throws Exception {
    var loader =
        callers.submit(
            () ->
                store.get(
                    KEY,
                    () -> {
                      heldLoad();
                      // heldLoad has already made load 1, so this load counts but yields no
                      // session.
                      throw new BlueMindBudgetExhaustedException("No time was left to finish the login");
                    }));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    // The waiter parks on the load in flight.
    var waiting = new AtomicReference<Thread>();
    var waiter =
        callers.submit(
            () -> {
              waiting.set(Thread.currentThread());
              // Runs after the cut load, so it is load 2 and yields "sid-2".
              return store.get(KEY, () -> new BlueMindCachedSession("sid-" + loads.incrementAndGet(), System.currentTimeMillis()));
            });
    // Releasing before the waiter parks could let it arrive after the flight is cleared and load
    // normally, skipping the cut-flight path.
    awaitParked(waiting);

    release.countDown();
    assertInstanceOf(
        BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(5, TimeUnit.SECONDS)).getCause());
    // The load in flight was cut, so the waiter loads on its own.
    assertEquals("sid-2", waiter.get(5, TimeUnit.SECONDS).sessionId(), "the waiter's own load");
    assertEquals(2, loads.get(), "the cut load and the waiter's own");
  }

  /**
   * When the load two waiters wait for is cut, only one of them runs a new load, and that load
   * answers both.
   */
  @Test
  void twoWaitersOfACutLoadShareOneLoad() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    var loader = callers.submit(() -> store.get(KEY, this::cutLoad));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    // Both arrive while the load in flight is still held.
    var firstWaiting = new AtomicReference<Thread>();
    var first =
        callers.submit(
            () -> {
              firstWaiting.set(Thread.currentThread());
              return store.get(KEY, this::closingLoad);
            });
    var secondWaiting = new AtomicReference<Thread>();
    var second =
        callers.submit(
            () -> {
              secondWaiting.set(Thread.currentThread());
              return store.get(KEY, this::closingLoad);
            });
    awaitParked(firstWaiting);
    awaitParked(secondWaiting);

    release.countDown();
    assertInstanceOf(
        BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(5, TimeUnit.SECONDS)).getCause());

    String firstSession = first.get(5, TimeUnit.SECONDS).sessionId();
    String secondSession = second.get(5, TimeUnit.SECONDS).sessionId();
    assertEquals(live.get(), firstSession, "the first waiter uses the live session");
    assertEquals(live.get(), secondSession, "and so does the second");
    // One load cut by its budget, then one load shared by the two waiters: not one per waiter.
    assertEquals(2, loads.get(), "the cut load and one load for both waiters");
    // With loads at 2, this shows only one closingLoad ran, not two in turn.
    assertEquals(1, mostLoadsAtOnce.get(), "one load at a time");
  }

  /**
   * The same, with a second caller arriving only once the load is cut: the waiter and the late
   * caller still run a single load between them.
   */
  @RepeatedTest(5)
  void aWaiterAndALateCallerOfACutLoadShareOneLoad() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    var loader = callers.submit(() -> store.get(KEY, this::cutLoad));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    var waiting = new AtomicReference<Thread>();
    var waiter =
        callers.submit(
            () -> {
              waiting.set(Thread.currentThread());
              return store.get(KEY, this::closingLoad);
            });
    // The late caller arrives only after the load is cut.
    var late =
        callers.submit(
            () -> {
              // cut opens just before cutLoad throws, so this caller may reach the store before or
              // after the failure is recorded.
              cut.await(5, TimeUnit.SECONDS);
              return store.get(KEY, this::closingLoad);
            });
    // Only the waiter is checked: the late caller is still blocked on cut.
    awaitParked(waiting);

    release.countDown();
    assertInstanceOf(
        BlueMindBudgetExhaustedException.class,
        assertThrows(ExecutionException.class, () -> loader.get(5, TimeUnit.SECONDS)).getCause());

    String waiterSession = waiter.get(5, TimeUnit.SECONDS).sessionId();
    String lateSession = late.get(5, TimeUnit.SECONDS).sessionId();
    assertEquals(live.get(), waiterSession, "the waiter uses the live session");
    assertEquals(live.get(), lateSession, "and so does the late caller");
    // One load cut by its budget, then one load shared by the two of them — not one per caller.
    assertEquals(2, loads.get(), "the cut load and one load for both callers");
    assertEquals(1, mostLoadsAtOnce.get(), "one load at a time");
  }

  /**
   * When a budgeted load is cut right after the load in flight was cut, the waiter is still
   * answered and no two loads run at once.
   */
  @RepeatedTest(10)
  void aWaiterIsAnsweredWhenTwoBudgetedLoadsAreCutInARow() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    // A load cut by its budget at once.
    Supplier<BlueMindCachedSession> cutAtOnce =
        () -> {
          // Counted in loads but not in loadsNow, so it never raises mostLoadsAtOnce.
          loads.incrementAndGet();
          throw new BlueMindBudgetExhaustedException("No time was left to finish the login");
        };
    var first = callers.submit(() -> store.get(KEY, this::cutLoad));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    // The second caller waits on its budget, and its own load is cut at once.
    var secondThread = new AtomicReference<Thread>();
    var second =
        callers.submit(
            () -> {
              secondThread.set(Thread.currentThread());
              // A budget makes this caller wait with a timeout, hence TIMED_WAITING below rather
              // than WAITING.
              try (var budget = BlueMindCallBudget.start(Duration.ofSeconds(5))) {
                return store.get(KEY, cutAtOnce);
              }
            });
    var waiting = new AtomicReference<Thread>();
    var waiter =
        callers.submit(
            () -> {
              waiting.set(Thread.currentThread());
              return store.get(KEY, this::closingLoad);
            });
    awaitParked(waiting);
    // The budgeted caller waits with a timeout.
    awaitState(secondThread, Thread.State.TIMED_WAITING);

    release.countDown();
    assertThrows(ExecutionException.class, () -> first.get(5, TimeUnit.SECONDS));

    // The waiter is answered, on whichever session was loaded.
    String waiterSession = waiter.get(5, TimeUnit.SECONDS).sessionId();
    assertEquals(live.get(), waiterSession, "the waiter is answered, on the live session");
    // The second caller either waited for the waiter's load or had its own load cut.
    try {
      String secondSession = second.get(5, TimeUnit.SECONDS).sessionId();
      assertEquals(live.get(), secondSession, "the second caller waited for the waiter's load");
    } catch (ExecutionException e) {
      assertInstanceOf(
          BlueMindBudgetExhaustedException.class, e.getCause(), "or its own load was cut");
    }
    assertEquals(1, mostLoadsAtOnce.get(), "one load at a time");
  }

  /** The same, with the load in flight failing on an interruption instead of its budget. */
  @RepeatedTest(10)
  void aWaiterIsAnsweredWhenABudgetedLoadIsCutAfterAnInterruptedOne() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    Supplier<BlueMindCachedSession> cutAtOnce =
        () -> {
          loads.incrementAndGet();
          throw new BlueMindBudgetExhaustedException("No time was left to finish the login");
        };
    var first =
        callers.submit(
            () ->
                store.get(
                    KEY,
                    () -> {
                      heldLoad();
                      throw new BlueMindException(
                          "Interrupted while talking to BlueMind", new InterruptedException());
                    }));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    // As above, the second caller waits on its budget.
    var secondThread = new AtomicReference<Thread>();
    var second =
        callers.submit(
            () -> {
              secondThread.set(Thread.currentThread());
              try (var budget = BlueMindCallBudget.start(Duration.ofSeconds(5))) {
                return store.get(KEY, cutAtOnce);
              }
            });
    var waiting = new AtomicReference<Thread>();
    var waiter =
        callers.submit(
            () -> {
              waiting.set(Thread.currentThread());
              return store.get(KEY, this::closingLoad);
            });
    awaitParked(waiting);
    awaitState(secondThread, Thread.State.TIMED_WAITING);

    release.countDown();
    assertThrows(ExecutionException.class, () -> first.get(5, TimeUnit.SECONDS));

    // The waiter is answered, on whichever session was loaded.
    String waiterSession = waiter.get(5, TimeUnit.SECONDS).sessionId();
    assertEquals(live.get(), waiterSession, "the waiter is answered, on the live session");
    // The second caller either waited for the waiter's load or had its own load cut.
    try {
      String secondSession = second.get(5, TimeUnit.SECONDS).sessionId();
      assertEquals(live.get(), secondSession, "the second caller waited for the waiter's load");
    } catch (ExecutionException e) {
      assertInstanceOf(
          BlueMindBudgetExhaustedException.class, e.getCause(), "or its own load was cut");
    }
    assertEquals(1, mostLoadsAtOnce.get(), "one load at a time");
  }

  /**
   * When the retry after an interrupted load is interrupted too, the caller waiting for it fails
   * with it instead of loading a third time.
   */
  @Test
  void aSecondInterruptedLoadFailsTheWaiter() throws Exception {
    callers.shutdownNow();
    callers = Executors.newFixedThreadPool(3);
    var flights = inFlight(store);
    var retryLoads = new AtomicInteger();
    Supplier<BlueMindCachedSession> retryLoad =
        () -> {
          // A second call would return "sid-third", which the count check at the end catches.
          if (retryLoads.incrementAndGet() > 1) {
            // A second retry load must not happen.
            return new BlueMindCachedSession("sid-third", System.currentTimeMillis());
          }
          // The retry fails only once the other caller waits for it.
          awaitWaiters(flights, 1);
          throw new BlueMindException("Interrupted while talking to BlueMind", new InterruptedException());
        };
    var loader =
        callers.submit(
            () ->
                store.get(
                    KEY,
                    () -> {
                      heldLoad();
                      throw new BlueMindException("Interrupted while talking to BlueMind", new InterruptedException());
                    }));
    assertTrue(loading.await(5, TimeUnit.SECONDS), "the load is in flight");

    var first = callers.submit(() -> store.get(KEY, retryLoad));
    var other = callers.submit(() -> store.get(KEY, retryLoad));
    // Both callers must be queued on the loader's flight before it fails, so one of them runs the
    // retry and the other waits on it.
    awaitWaiters(flights, 2);
    release.countDown();

    assertThrows(ExecutionException.class, () -> loader.get(5, TimeUnit.SECONDS));
    for (var caller : List.of(first, other)) {
      var failure = assertThrows(ExecutionException.class, () -> caller.get(5, TimeUnit.SECONDS));
      assertInstanceOf(
          InterruptedException.class, failure.getCause().getCause(), "both fail with the second interruption");
    }
    assertEquals(1, retryLoads.get(), "and neither loads a third time");
  }

  private static Map<?, ? extends CompletableFuture<?>> inFlight(SingleFlightStore<?> store) {
    try {
      // Reads the store's private map of flights so tests can count who waits on each one.
      var field = SingleFlightStore.class.getDeclaredField("inFlight");
      field.setAccessible(true);
      return (Map<?, ? extends CompletableFuture<?>>) field.get(store);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Waits, up to five seconds, until {@code count} callers are waiting for a load in flight. */
  static void awaitWaiters(Map<?, ? extends CompletableFuture<?>> flights, int count) {
    long deadline = System.currentTimeMillis() + 5_000;
    // getNumberOfDependents counts the completions and blocked callers queued on a future; a
    // waiter on any flight satisfies the count.
    while (flights.values().stream().noneMatch(f -> f.getNumberOfDependents() >= count)
        && System.currentTimeMillis() < deadline) {
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1));
    }
    assertTrue(flights.values().stream().anyMatch(f -> f.getNumberOfDependents() >= count),
        count + " caller(s) wait for the load in flight");
  }

  /** A held load that ends as if its budget ran out. */
  private BlueMindCachedSession cutLoad() {
    heldLoad();
    // Opens after the hold ends but before the failure reaches the store.
    cut.countDown();
    throw new BlueMindBudgetExhaustedException("No time was left to finish the login");
  }

  /**
   * A load that takes a moment, counts how many loads run at once and records the session it makes
   * live.
   */
  private BlueMindCachedSession closingLoad() {
    // Counted before the sleep so overlapping loads are seen.
    int atOnce = loadsNow.incrementAndGet();
    mostLoadsAtOnce.accumulateAndGet(atOnce, Math::max);
    try {
      int load = loads.incrementAndGet();
      // The pause widens the window in which a second concurrent load would push loadsNow to 2.
      Thread.sleep(50);
      String sessionId = "sid-" + load;
      live.set(sessionId);
      return new BlueMindCachedSession(sessionId, System.currentTimeMillis());
    } catch (InterruptedException e) {
      // The flag is restored so the pool thread still sees shutdownNow's interrupt.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } finally {
      // Decremented even on failure, so a thrown load leaves the count correct.
      loadsNow.decrementAndGet();
    }
  }

  /** Stands in for a BlueMind that takes its time to answer, until the test releases it. */
  private BlueMindCachedSession heldLoad() {
    int load = loads.incrementAndGet();
    // Opened after loads is bumped, so a test that sees it open sees at least one load.
    loading.countDown();
    try {
      // The ten-second cap ends the load even if release never opens; the timeout result is
      // ignored.
      release.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // An interrupted hold still returns a session, with the flag set again.
      Thread.currentThread().interrupt();
    }
    return new BlueMindCachedSession("sid-" + load, System.currentTimeMillis());
  }

  /** A caller parks while it waits for the load in flight. */
  private static void awaitParked(AtomicReference<Thread> caller) throws InterruptedException {
    // An unbudgeted caller blocks without a timeout, so it shows as WAITING.
    awaitState(caller, Thread.State.WAITING);
  }

  private static void awaitState(AtomicReference<Thread> caller, Thread.State state)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5_000;
    // The reference stays null until the task has started on a pool thread.
    while ((caller.get() == null || caller.get().getState() != state)
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    assertEquals(state, caller.get().getState(), "the caller waits for the load in flight");
  }
}
