/*
 * Caches a technical account's own BlueMind session and the sudo sessions opened through it, each
 * in its own SingleFlightStore. Both stores are keyed by the session key together with the secret.
 * A sudo miss first gets the technical session, from the store or by a fresh login, then sudoes
 * through it. If the server refuses a technical session that was opened before the call, that
 * session is evicted and the sudo is tried once more with a new one. Evictions match the key under
 * any secret.
 */
package org.welvelix.bluemind.client;

import java.net.URI;
import java.util.function.LongSupplier;

import org.welvelix.bluemind.client.exception.BlueMindSessionRefusedException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.welvelix.bluemind.client.model.BlueMindSudoKey;
import org.welvelix.bluemind.client.model.BlueMindTechnicalKey;

/**
 * The sessions a technical account keeps open: its own login, shared by every
 * target, and the sudo sessions it opened as each target.
 * <p>
 * Both are kept under their key and the technical secret, so a kept session
 * never vouches for another secret; each has its own {@link SingleFlightStore},
 * bounded by {@code maxSessions}. Nothing is logged out: a dropped session
 * expires on the server.
 */
public final class BlueMindSessionStorage {

  /** The origin the technical logins carry. */
  static final String LOGIN_ORIGIN = "exo-platform";

  /**
   * Performs the login and sudo requests; this class only decides when to call it.
   */
  private final BlueMindAuthenticator authenticator;

  /** Lifetime of a kept session, in ms; {@code 0} keeps nothing. */
  private final long ttlMillis;

  private final LongSupplier clock;

  /**
   * Keyed by key and secret, so the same key under another secret misses and logs in afresh.
   */
  private final SingleFlightStore<Keyed<BlueMindTechnicalKey>> technicalSessions;

  private final SingleFlightStore<Keyed<BlueMindSudoKey>> sudoSessions;

  /**
   * A storage whose sessions live {@code ttlSeconds}, at most
   * {@code maxSessions} of each kind; with a ttl of {@code 0} nothing is kept.
   */
  public BlueMindSessionStorage(BlueMindAuthenticator authenticator, int ttlSeconds, int maxSessions) {
    this(authenticator, ttlSeconds, maxSessions, System::currentTimeMillis);
  }

  /** The same, reading the time from {@code clockMillis} (epoch ms). */
  public BlueMindSessionStorage(BlueMindAuthenticator authenticator,
                                int ttlSeconds,
                                int maxSessions,
                                LongSupplier clockMillis) {
    this.authenticator = authenticator;
    // Computed in long, so large ttls do not overflow int; the same value bounds both stores.
    this.ttlMillis = ttlSeconds * 1000L;
    this.clock = clockMillis;
    this.technicalSessions = new SingleFlightStore<>(ttlMillis, maxSessions, clockMillis);
    this.sudoSessions = new SingleFlightStore<>(ttlMillis, maxSessions, clockMillis);
  }

  /**
   * The session acting as {@code key.target()}, opened through the technical
   * session of {@code key} when none is kept.
   *
   * @throws org.welvelix.bluemind.client.exception.BlueMindAuthenticationException
   *     when BlueMind refuses the login or the sudo; a refusal is not kept
   */
  public BlueMindCachedSession sudoSession(BlueMindSudoKey key, String secret) {
    // Read before anything is opened: a technical session older than this
    // call may have expired on the server.
    long calledAt = clock.getAsLong();
    // calledAt is read before the store is consulted, so any technical session found kept has
    // openedAt before it.
    return sudoSessions.get(new Keyed<>(key, secret), () -> openSudo(key, secret, calledAt));
  }

  /** The technical session of {@code key}, logged in when none is kept. */
  public BlueMindCachedSession technicalSession(BlueMindTechnicalKey key, String secret) {
    return technicalSessions.get(new Keyed<>(key, secret), () -> {
      // Read before the login request, so the session's age counts from before the round trip.
      long openedAt = clock.getAsLong();
      return new BlueMindCachedSession(authenticator.login(new BlueMindAccount(URI.create(key.apiUrl()),
                                                                               key.technicalLogin(),
                                                                               secret,
                                                                               LOGIN_ORIGIN))
                                                    .authKey(),
                                       openedAt);
    });
  }

  /** Drops the session acting as the target of {@code key}, under every secret. */
  public void evictSudoSession(BlueMindSudoKey key) {
    // Matches on the key alone, so the session kept under every secret for this key is dropped.
    sudoSessions.evictIf(kept -> kept.key().equals(key));
  }

  /** Drops the technical session of {@code key}, under every secret. */
  public void evictTechnicalSession(BlueMindTechnicalKey key) {
    technicalSessions.evictIf(kept -> kept.key().equals(key));
  }

  /** When {@code session} stops being kept (epoch ms), or {@code null} when nothing is kept. */
  public Long expiresAtMillis(BlueMindCachedSession session) {
    // Opened at 10,000 with a 300 s ttl, a session stops being kept at 310,000.
    return ttlMillis == 0 ? null : session.openedAtMillis() + ttlMillis;
  }

  /**
   * Sudoes through the technical session. A technical session opened before
   * this call and refused (401) is taken as expired on the server: it is
   * dropped, if still kept, and the sudo is tried once more with a fresh one.
   */
  private BlueMindCachedSession openSudo(BlueMindSudoKey key, String secret, long calledAt) {
    BlueMindCachedSession technical = technicalSession(key.technical(), secret);
    try {
      return sudo(key, technical);
    } catch (BlueMindSessionRefusedException e) {
      // Opened by this very call, the session was just granted: the refusal
      // is the caller's to see.
      if (technical.openedAtMillis() >= calledAt) {
        throw e;
      }
      // Names the refused session under the same Keyed key the store uses, before a new technical
      // session is fetched.
      technicalSessions.evict(new Keyed<>(key.technical(), secret), technical);
      // Only one retry: a second refusal propagates to the caller.
      return sudo(key, technicalSession(key.technical(), secret));
    }
  }

  private BlueMindCachedSession sudo(BlueMindSudoKey key, BlueMindCachedSession technical) {
    // Read before the sudo request, like openedAt in technicalSession.
    long openedAt = clock.getAsLong();
    return new BlueMindCachedSession(authenticator.sudo(URI.create(key.apiUrl()), technical.sessionId(), key.target())
                                                  .authKey(),
                                     openedAt);
  }

  /** A session key together with the secret it was opened with. */
  private record Keyed<K>(K key, String secret) {
  }
}
