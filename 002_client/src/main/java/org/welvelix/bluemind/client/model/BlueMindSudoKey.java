package org.welvelix.bluemind.client.model;

/**
 * Key of a session opened through a technical login for a target user.
 */
public record BlueMindSudoKey(String apiUrl,
                              String technicalLogin,
                              String target) {

  /**
   * Drops the target, so keys for different targets share one technical key.
   */
  public BlueMindTechnicalKey technical() {
    return new BlueMindTechnicalKey(apiUrl, technicalLogin);
  }
}
