package org.welvelix.bluemind.client;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;

/**
 * A kept-alive map of open sessions, plus the single-flight gate that
 * guarantees one opening per key.
 * <p>
 * {@code opening} is just a way to obtain a session, and {@link LongSupplier}
 * the clock.
 *
 * @param <K>
 *            identity the sessions are kept under and filtered by
 */
final class SingleFlightStore<K> {

  /** Sessions kept hot, keyed by identity. */
  private final Map<K, BlueMindCachedSession> kept = new ConcurrentHashMap<>();

  /** One opening per key, however many callers want that session at once. */
  private final Map<K, CompletableFuture<BlueMindCachedSession>> inFlight = new ConcurrentHashMap<>();

  /** Lifetime of a kept session, in ms; {@code 0} keeps nothing. */
  private final long ttlMillis;

  /** At this many kept sessions, new keys are not kept. */
  private final int maxSessions;

  private final LongSupplier clock;

  /** Earliest moment the kept sessions are next scanned for expiry. */
  private volatile long nextPurgeAt;

  SingleFlightStore(long ttlMillis, int maxSessions, LongSupplier clock) {
    this.ttlMillis = ttlMillis;
    this.maxSessions = maxSessions;
    this.clock = clock;
  }

  /**
   * The open session for {@code key}: a kept session, then another caller's
   * opening, then {@code opening} itself.
   * <p>
   * The first caller that finds nothing registers as the leader, so if several
   * arrive together only the leader calls {@code opening}.
   * <p>
   * Other callers wait on the leader's result for at most their own budget (see
   * {@link BlueMindCallBudget#bound(Duration, String)}). When the leader gave
   * up - interrupted or out of its budget - the call is retried.
   *
   * @param key
   *            identity the session is kept under
   * @param opening
   *            how a session is opened when none can be reused
   */
  BlueMindCachedSession get(K key, Supplier<BlueMindCachedSession> opening) {
    return get(key, opening, false);
  }

  private BlueMindCachedSession get(K key, Supplier<BlueMindCachedSession> opening, boolean retried) {
    // the common case: a session already open, no lock, no synchronization
    BlueMindCachedSession session = live(key);
    if (session != null) {
      return session;
    }

    CompletableFuture<BlueMindCachedSession> mine = new CompletableFuture<>();
    CompletableFuture<BlueMindCachedSession> running = inFlight.putIfAbsent(key, mine);
    if (running != null) {
      // someone else is opening this session - wait for them
      try {
        return await(running);
      } catch (BlueMindException e) {
        // a leader that gave up is no fault of ours: load anew once; a leader
        // that ran out of its budget may be retried again
        boolean cut = e.getCause() instanceof BlueMindBudgetExhaustedException;
        // Retry only when the leader gave up, and never once this thread is interrupted. After one
        // retry, only a leader's budget running out allows another; a second interruption is
        // thrown. This caller's own timeout has a TimeoutException as cause, so it is always
        // rethrown as is.
        if (!loaderGaveUp(e) || Thread.currentThread().isInterrupted() || retried && !cut) {
          // A leader's budget exhaustion reaches the caller as that exception itself, not as its
          // wrapper.
          throw unwrapped(e);
        }
        // clear the failed opening, only if no newer one has replaced it
        inFlight.remove(key, running);
        // A retry caused by a leader's budget keeps the flag as it was, so only interruption uses
        // up the single retry.
        return get(key, opening, retried || !cut);
      }
    }

    // we are the leader: open, publish the result, release the followers
    try {
      // a session may have been kept between the first look and here
      BlueMindCachedSession alreadyKept = live(key);
      // Checked again so that a leader arriving just after another one finished reuses its session
      // instead of opening a second.
      BlueMindCachedSession opened = alreadyKept != null ? alreadyKept : opening.get();
      if (alreadyKept == null) {
        keep(key, opened);
      }
      // Kept before the future completes and before it is removed, so a caller that misses the
      // future finds the kept session, unless the ttl is zero or the map is full.
      mine.complete(opened);
      return opened;
    } catch (Throwable t) {
      mine.completeExceptionally(t);
      throw t;
    } finally {
      // Removes only this leader's own future, never one a later leader registered.
      inFlight.remove(key, mine);
    }
  }

  /** Drops every kept session whose key matches {@code matching}. */
  void evictIf(Predicate<K> matching) {
    kept.keySet().removeIf(matching);
  }

  /** Drops {@code stale} from the kept sessions - only if it is still the one there. */
  void evict(K key, BlueMindCachedSession stale) {
    kept.remove(key, stale);
  }

  /** Whether {@code session} is older than the ttl. */
  boolean expired(BlueMindCachedSession session) {
    // A ttl of 0 makes every session expired at once. Opened at 10000 with a ttl of 60000, it is
    // expired from 70000 on.
    return clock.getAsLong() >= session.openedAtMillis() + ttlMillis;
  }

  /**
   * The open session for {@code key}, or {@code null} if there is none.
   * <p>
   * Opens no session and takes no lock.
   */
  private BlueMindCachedSession live(K key) {
    BlueMindCachedSession session = kept.get(key);
    if (session == null) {
      return null;
    }
    if (expired(session)) {
      // expired: out of the cache, so that nobody takes it and it stops
      // taking the place of sessions to be kept
      kept.remove(key, session);
      return null;
    }
    return session;
  }

  /**
   * Keeps the session just opened, unless the ttl is zero or the map is full
   * of live sessions.
   */
  private void keep(K key, BlueMindCachedSession session) {
    if (ttlMillis == 0) {
      // keeping nothing
      return;
    }
    // Replacing an existing key does not count against the limit.
    if (kept.size() >= maxSessions && !kept.containsKey(key)) {
      // full: scan for expired sessions, but not more often than the purge
      // interval allows
      long now = clock.getAsLong();
      // nextPurgeAt starts at 0, so the first time the map is full always scans.
      if (now >= nextPurgeAt) {
        kept.values().removeIf(this::expired);
        // at least a second away, so that very short ttls do not scan on
        // every call
        nextPurgeAt = now + Math.max(1000L, ttlMillis / 10L);
      }
      if (kept.size() >= maxSessions) {
        // full of live sessions: the new one is not kept
        return;
      }
    }
    kept.put(key, session);
  }

  /**
   * Waits for another caller's opening, giving up with the caller's own budget.
   * Only the wait is cut; the opening itself carries on.
   */
  private BlueMindCachedSession await(CompletableFuture<BlueMindCachedSession> running) {
    Duration wait = BlueMindCallBudget.bound(null, "a BlueMind session");
    try {
      // A null bound means no budget, so the wait is unbounded.
      return wait == null ? running.get() : running.get(wait.toNanos(), TimeUnit.NANOSECONDS);
    } catch (TimeoutException e) {
      // this caller's own budget ran out while waiting
      throw new BlueMindBudgetExhaustedException("No time was left to wait for a BlueMind session", e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored; the retry check in get reads it to stop retrying.
      Thread.currentThread().interrupt();
      throw new BlueMindException("Interrupted while waiting for a BlueMind session", e);
    } catch (ExecutionException e) {
      // the leader's budget running out is wrapped, so that it is told apart
      // from this caller's own
      if (e.getCause() instanceof BlueMindBudgetExhaustedException spent) {
        throw new BlueMindException("The load another caller made ran out of that caller's time", spent);
      }
      if (e.getCause() instanceof RuntimeException failure) {
        throw failure;
      }
      if (e.getCause() instanceof Error error) {
        throw error;
      }
      throw new BlueMindException("Cannot open a BlueMind session", e.getCause());
    }
  }

  /**
   * Whether a failed opening was the leader giving up - interrupted or out of
   * its budget - rather than the opening itself failing.
   */
  static boolean loaderGaveUp(BlueMindException e) {
    return e.getCause() instanceof InterruptedException
        || e.getCause() instanceof BlueMindBudgetExhaustedException;
  }

  /**
   * The budget exhaustion wrapped in {@code e}, or {@code e} itself.
   */
  static BlueMindException unwrapped(BlueMindException e) {
    return e.getCause() instanceof BlueMindBudgetExhaustedException spent ? spent : e;
  }
}
