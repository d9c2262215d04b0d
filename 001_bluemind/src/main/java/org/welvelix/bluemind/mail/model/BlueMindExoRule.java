package org.welvelix.bluemind.mail.model;

import org.welvelix.emailConnector.model.ServerRule;

import tools.jackson.databind.node.ObjectNode;

/**
 * One eXo-enforced BlueMind rule.
 *
 * <p>
 * {@code id} is the number BlueMind answers to; {@code ref} binds it to an eXo
 * rule; {@code raw} is the document BlueMind returned.
 *
 * <p>
 * {@code rule} is present only when the raw document translated into a
 * {@link ServerRule}.
 */
public record BlueMindExoRule(long id, String ref, ObjectNode raw, ServerRule rule) {

  // whether the raw document translated into a rule
  public boolean readable() {
    // False when the raw document did not translate; id and raw are still set, and the rule writes
    // use only those.
    return rule != null;
  }

}
