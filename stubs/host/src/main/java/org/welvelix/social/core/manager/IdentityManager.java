/*
 * Stand-in for the host platform's identity manager (org.welvelix.social.core.manager),
 * so the add-on compiles and runs here.
 */
package org.welvelix.social.core.manager;

import org.welvelix.social.core.identity.model.Identity;

/** The platform's users, by identity id. */
public interface IdentityManager {

  /** The identity of that id, or {@code null}. */
  Identity getIdentity(String identityId);
}
