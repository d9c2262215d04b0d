/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.List;
import java.util.Optional;

/**
 * eXo's rules as a mail server holds them, with the name of a foreign script
 * that runs before them (or null) and the fingerprint a write must present.
 */
public record ServerRuleSet(List<ServerRule> rules, ServerRulesState state, String foreignScriptName, String scriptHash) {

  public ServerRuleSet {
    rules = List.copyOf(rules);
  }

  /** The rule held under a reference. */
  public Optional<ServerRule> find(String ref) {
    return rules.stream().filter(rule -> rule.ref() != null && rule.ref().equals(ref)).findFirst();
  }
}
