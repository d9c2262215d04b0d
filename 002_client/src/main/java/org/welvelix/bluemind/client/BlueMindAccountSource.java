package org.welvelix.bluemind.client;

import java.net.URI;

import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;

/**
 * Where a session finds the API root to reach and the account to authenticate with.
 */
public interface BlueMindAccountSource {

  /**
   * The base URL of the BlueMind API.
   */
  URI apiRoot();

  /**
   * The account used to authenticate.
   */
  BlueMindAccount account();

  /**
   * The already-open session, if the source holds one. The default has no session to offer.
   */
  default BlueMindSessionKey sessionKey() {
    // Callers get null here, not an empty key, whenever the source does not override this.
    return null;
  }

  /**
   * Whether the session may be prolonged rather than replaced. The default is {@code false}.
   */
  default boolean refreshable() {
    // Only sources that override this to return true have their session prolonged.
    return false;
  }

  /**
   * Forgets the session held for the account. The default forgets nothing.
   */
  default void invalidate() {
  }
}
