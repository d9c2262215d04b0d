/*
 * Stand-in for the host platform's social identity (org.welvelix.social.core.identity.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.social.core.identity.model;

/** A user of the platform. */
public class Identity {

  private final String remoteId;

  public Identity(String remoteId) {
    this.remoteId = remoteId;
  }

  /** The user's login. */
  public String getRemoteId() {
    return remoteId;
  }
}
