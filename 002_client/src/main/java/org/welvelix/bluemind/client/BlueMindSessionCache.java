/*
 * Keeps BlueMind logins per session key in a concurrent map, each entry carrying an expiry fixed
 * when it is stored. Reads go through live, which removes an entry once the clock reaches its
 * expiry. keep and replace lock the map so a check followed by a store cannot interleave. drop and
 * forget remove only the exact entry they saw. When the cache is full, expired entries are swept
 * before a new key is refused.
 */
package org.welvelix.bluemind.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;

/**
 * The logins {@link BlueMindRestClient} keeps open, keyed by who asks and as
 * whom.
 * <p>
 * A login lives a fixed time from the moment it is kept, however often it is
 * used. Once {@code maxAccounts} live logins are held, a new key is not kept:
 * its login serves the call and is logged out by the client. The cache sends
 * nothing itself; dropping a login only takes it out.
 */
public final class BlueMindSessionCache {

  /** Logins kept hot, keyed by identity. */
  private final Map<BlueMindSessionKey, KeptSession> kept = new ConcurrentHashMap<>();

  /** Lifetime of a kept login, in ms. */
  private final long ttlMillis;

  /** At this many kept logins, new keys are not kept. */
  private final int maxAccounts;

  /**
   * The time source for expiries; the three-argument constructor lets tests move it by hand.
   */
  private final LongSupplier clock;

  /**
   * A cache whose logins live {@code ttlSeconds} and which holds at most
   * {@code maxAccounts} of them; with either at {@code 0} nothing is kept.
   */
  public BlueMindSessionCache(int ttlSeconds, int maxAccounts) {
    this(ttlSeconds, maxAccounts, System::currentTimeMillis);
  }

  /** The same, reading the time from {@code clockMillis} (epoch ms). */
  public BlueMindSessionCache(int ttlSeconds, int maxAccounts, LongSupplier clockMillis) {
    // The multiplication is done in long, because in int any ttl above 2,147,483 seconds would
    // overflow.
    this.ttlMillis = ttlSeconds * 1000L;
    this.maxAccounts = maxAccounts;
    this.clock = clockMillis;
  }

  /** A cache that keeps nothing: every call logs in and out. */
  public static BlueMindSessionCache unpooled() {
    return new BlueMindSessionCache(0, 0);
  }

  /** Whether this cache keeps logins at all. */
  public boolean keeps() {
    return ttlMillis > 0 && maxAccounts > 0;
  }

  /** The live login kept under {@code key}, or {@code null}. */
  public BlueMindLogin held(BlueMindSessionKey key) {
    // Goes through live, so an expired entry is removed here and reads as absent.
    KeptSession session = live(key);
    return session == null ? null : session.login();
  }

  /** Whether the live login kept under {@code key} is {@code login}. */
  public boolean holds(BlueMindSessionKey key, BlueMindLogin login) {
    // A null login is never held, even when nothing is kept under the key.
    return login != null && login.equals(held(key));
  }

  /**
   * Keeps {@code fresh} under {@code key} unless a live login is held there.
   *
   * @return the live login already held, left in place, or {@code null} when
   *     there was none ({@code fresh} is then kept if there is room)
   */
  public BlueMindLogin keep(BlueMindSessionKey key, BlueMindLogin fresh) {
    // Locks the map, so two concurrent keep calls for one key cannot both store; the second one
    // sees the first login and gets it back.
    synchronized (kept) {
      BlueMindLogin held = held(key);
      if (held != null) {
        return held;
      }
      store(key, fresh);
      return null;
    }
  }

  /** Keeps {@code fresh} under {@code key}, whatever is held there. */
  public void replace(BlueMindSessionKey key, BlueMindLogin fresh) {
    synchronized (kept) {
      store(key, fresh);
    }
  }

  /**
   * Drops the login under {@code key}, only if it is still {@code login}.
   *
   * @return whether this call removed it
   */
  public boolean drop(BlueMindSessionKey key, BlueMindLogin login) {
    KeptSession session = kept.get(key);
    // Removes only if the entry is still the one read, so a login replaced in the meantime is left
    // in place.
    return session != null && session.login().equals(login) && kept.remove(key, session);
  }

  /**
   * Drops every login kept for {@code exoLogin} on {@code server}, whatever
   * account it acts as.
   *
   * @return the logins dropped, for the caller to log out
   */
  public List<BlueMindLogin> forget(String server, String exoLogin) {
    List<BlueMindLogin> dropped = new ArrayList<>();
    // Each removal is conditional on the entry seen, so an entry replaced during the walk stays
    // and is not returned for logout.
    kept.forEach((key, session) -> {
      if (Objects.equals(key.server(), server)
          && Objects.equals(key.exoLogin(), exoLogin)
          && kept.remove(key, session)) {
        dropped.add(session.login());
      }
    });
    return dropped;
  }

  /** Drops every login. */
  public void forgetAll() {
    kept.clear();
  }

  /** Drops the logins of every server whose name starts with {@code serverPrefix}. */
  public void forgetNamespace(String serverPrefix) {
    // Keys with a null server are never dropped here. Unlike forget, the removed logins are not
    // returned.
    kept.keySet().removeIf(key -> key.server() != null && key.server().startsWith(serverPrefix));
  }

  /** The number of logins held. */
  public int size() {
    return kept.size();
  }

  /** The entry under {@code key} while it lives; an expired one is taken out. */
  private KeptSession live(BlueMindSessionKey key) {
    KeptSession session = kept.get(key);
    if (session == null) {
      return null;
    }
    // Expiry is inclusive: kept at 1,000 with a 60 s ttl, the entry expires at 61,000, and a read
    // at exactly 61,000 finds nothing.
    if (clock.getAsLong() >= session.expiresAt()) {
      kept.remove(key, session);
      return null;
    }
    return session;
  }

  /** Stores a login, unless the cache keeps nothing or is full of live logins. */
  private void store(BlueMindSessionKey key, BlueMindLogin login) {
    if (!keeps()) {
      return;
    }
    long now = clock.getAsLong();
    // Replacing an existing key does not count against the limit.
    if (kept.size() >= maxAccounts && !kept.containsKey(key)) {
      kept.values().removeIf(session -> now >= session.expiresAt());
      if (kept.size() >= maxAccounts) {
        return;
      }
    }
    // The expiry counts from this store, and reads never extend it.
    kept.put(key, new KeptSession(login, now + ttlMillis));
  }
}
