package org.welvelix.bluemind.client;

import java.net.URI;

import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindLogin;

/**
 * Opens a BlueMind session from an account.
 */
public interface BlueMindAuthenticator {

  /**
   * Logs in with the account's own credentials.
   */
  BlueMindLogin login(BlueMindAccount account);

  /**
   * Logs in as another user, without knowing that user's password.
   *
   * @param apiRoot the API root to reach
   * @param login   the user to log in as, without the domain
   * @param domain  the domain of that user
   */
  BlueMindLogin sudo(URI apiRoot, String login, String domain);
}
