/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.List;

/**
 * A hop: a rule the host keeps on the server under a reference of its own,
 * tagging the mail its conditions match with a keyword.
 */
public record HopRef(String ref, String name, boolean matchAll, List<ServerRule.Condition> conditions, String keyword,
                     boolean stop) {

  private static final String PREFIX = "hop-";

  public HopRef {
    conditions = List.copyOf(conditions);
  }

  /** Whether a reference names a hop. */
  public static boolean isHopRef(String ref) {
    return ref != null && ref.startsWith(PREFIX);
  }

  /** The rule the hop is held as. */
  public ServerRule toRule() {
    return new ServerRule(ref, name, true, matchAll, conditions,
                          List.of(new ServerRule.Action("TAG", null, null, keyword)), stop);
  }
}
