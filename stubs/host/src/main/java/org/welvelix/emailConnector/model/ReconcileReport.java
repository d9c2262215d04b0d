/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.List;

/** What a reconciliation wrote and removed, by reference, and the rules it left. */
public record ReconcileReport(List<String> published, List<String> removed, ServerRuleSet rules) {

  public ReconcileReport {
    published = List.copyOf(published);
    removed = List.copyOf(removed);
  }

  /** Whether anything was written or removed. */
  public boolean changed() {
    return !published.isEmpty() || !removed.isEmpty();
  }
}
