/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A mail rule as the host writes it to a mail server: its conditions, joined
 * by all or any, and its actions. The reference binds it to the host's rule;
 * null for a rule not saved yet.
 */
public record ServerRule(String ref, String name, boolean enabled, boolean matchAll, List<Condition> conditions,
                         List<Action> actions, boolean stop) {

  private static final Pattern REF = Pattern.compile("[A-Za-z0-9._-]{1,64}");

  private static final Set<String> TEXT_FIELDS = Set.of("FROM", "TO", "CC", "ANY_RECIPIENT", "SUBJECT", "HEADER");

  private static final Set<String> TEXT_OPERATORS = Set.of("CONTAINS", "NOT_CONTAINS", "EQUALS", "STARTS_WITH",
                                                           "ENDS_WITH", "MATCHES_DOMAIN");

  private static final Set<String> FLAGS = Set.of("IS_LIST", "IS_AUTOMATED");

  public ServerRule {
    conditions = conditions == null ? List.of() : List.copyOf(conditions);
    actions = actions == null ? List.of() : List.copyOf(actions);
  }

  /** One test on a message; header names the header for the HEADER field. */
  public record Condition(String field, String operator, String header, String value) {
  }

  /** One thing done to a matching message. */
  public record Action(String type, String folderKey, String folderPath, String keyword, String destination) {

    public Action(String type, String folderKey, String folderPath, String keyword) {
      this(type, folderKey, folderPath, keyword, null);
    }
  }

  /** Whether a reference may name a rule on a server. */
  public static boolean isValidRef(String ref) {
    return ref != null && REF.matcher(ref).matches();
  }

  /** The same rule under another reference. */
  public ServerRule withRef(String ref) {
    return new ServerRule(ref, name, enabled, matchAll, conditions, actions, stop);
  }

  /**
   * The rule, once checked against the vocabulary; refused with an
   * IllegalArgumentException whose message is a message key.
   */
  public ServerRule validated() {
    if ((ref != null && !isValidRef(ref)) || name == null || name.isBlank() || conditions.isEmpty()) {
      throw new IllegalArgumentException("emailConnector.rules.invalid");
    }
    for (Condition condition : conditions) {
      if (!valid(condition)) {
        throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
      }
    }
    if (actions.isEmpty()) {
      throw new IllegalArgumentException("emailConnector.rules.action.invalid");
    }
    for (Action action : actions) {
      if (!valid(action)) {
        throw new IllegalArgumentException("emailConnector.rules.action.invalid");
      }
    }
    return this;
  }

  private static boolean valid(Condition condition) {
    String field = condition.field();
    String operator = condition.operator();
    if (FLAGS.contains(field)) {
      return "IS_TRUE".equals(operator) || "IS_FALSE".equals(operator);
    }
    if ("MESSAGE_SIZE".equals(field)) {
      try {
        return ("GT".equals(operator) || "LT".equals(operator)) && Long.parseLong(condition.value()) > 0;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    if ("HEADER".equals(field) && (condition.header() == null || condition.header().isBlank())) {
      return false;
    }
    return TEXT_FIELDS.contains(field) && TEXT_OPERATORS.contains(operator) && condition.value() != null
        && !condition.value().isEmpty();
  }

  private static boolean valid(Action action) {
    String type = action.type();
    if (type == null) {
      return false;
    }
    return switch (type) {
      case "MOVE_TO_FOLDER" -> action.folderPath() != null && !action.folderPath().isBlank();
      case "MARK_JUNK", "DELETE", "MARK_READ", "STAR" -> true;
      case "TAG" -> action.keyword() != null && !action.keyword().isBlank();
      case "FORWARD" -> action.destination() != null && !action.destination().isBlank();
      default -> false;
    };
  }
}
