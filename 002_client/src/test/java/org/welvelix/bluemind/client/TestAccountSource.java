/*
 * A test double for the account source: it returns the API root, session key and refresh flag it
 * was built with, and builds each account from the supplied Basic authorization. Each account call
 * appends "produce" and each invalidation appends "invalidate" to one list, so a test can read
 * back the order of these calls.
 */
package org.welvelix.bluemind.client;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;

/** An account source for the tests that records what is asked of it. */
final class TestAccountSource implements BlueMindAccountSource {

  static final String ORIGIN = "exo-caldav";

  private final URI apiRoot;

  private final Supplier<String> authorization;

  private final boolean refreshable;

  private final BlueMindSessionKey sessionKey;

  /**
   * Not synchronized, and events() hands out this same list, so tests see later entries as they
   * are added.
   */
  private final List<String> events = new ArrayList<>();

  TestAccountSource(URI apiRoot, Supplier<String> authorization, boolean refreshable) {
    // The session key is left null.
    this(apiRoot, authorization, refreshable, null);
  }

  TestAccountSource(
      URI apiRoot, Supplier<String> authorization, boolean refreshable, BlueMindSessionKey sessionKey) {
    this.apiRoot = apiRoot;
    this.authorization = authorization;
    this.refreshable = refreshable;
    this.sessionKey = sessionKey;
  }

  static String basic(String login, String password) {
    return "Basic "
        + Base64.getEncoder()
            .encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public URI apiRoot() {
    return apiRoot;
  }

  @Override
  public BlueMindAccount account() {
    events.add("produce");
    // The authorization is read again on each call, so a test can change the credentials between
    // calls.
    return BlueMindAccount.fromBasicAuthorization(apiRoot, authorization.get(), ORIGIN);
  }

  @Override
  public BlueMindSessionKey sessionKey() {
    return sessionKey;
  }

  @Override
  public boolean refreshable() {
    return refreshable;
  }

  @Override
  public void invalidate() {
    events.add("invalidate");
  }

  /**
   * Returns the live list, not a copy.
   */
  List<String> events() {
    return events;
  }
}
