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
   * @param apiRoot          the API root to reach
   * @param technicalAuthKey the session key of the technical account
   * @param targetLogin      the user to log in as
   */
  BlueMindLogin sudo(URI apiRoot, String technicalAuthKey, String targetLogin);
}
