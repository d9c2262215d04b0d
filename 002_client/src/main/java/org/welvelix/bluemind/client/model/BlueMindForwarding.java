/*
 * Forwarding settings: two flags plus the target addresses.
 */
package org.welvelix.bluemind.client.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The BlueMind forwarding settings.
 */
public record BlueMindForwarding(boolean enabled,
                                 boolean localCopy,
                                 Set<String> emails) {
  public BlueMindForwarding {
    // Null becomes an empty set; otherwise duplicates drop, first-seen order stays, and later
    // changes to the caller's set don't show.
    emails = emails == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(emails));
  }
}
