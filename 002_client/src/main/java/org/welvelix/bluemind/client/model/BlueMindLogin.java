package org.welvelix.bluemind.client.model;

/**
 * Values of a BlueMind login. {@link #toString()} leaves the auth key out.
 */
public record BlueMindLogin(String apiRoot,
                            String authKey,
                            String userUid,
                            String domainUid,
                            String latd,
                            String timeZone) {
  @Override
  public String toString() {
    // Prints under the BlueMindSession label and also omits domainUid and timeZone.
    return "BlueMindSession[apiRoot=" + apiRoot + ", userUid=" + userUid + ", latd=" + latd + "]";
  }
}
