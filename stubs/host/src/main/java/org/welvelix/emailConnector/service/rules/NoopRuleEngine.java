/*
 * Stand-in for the host platform's server rule engine SPI
 * (org.welvelix.emailConnector.service.rules), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.service.rules;

import java.util.Map;

import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerVacation;
import org.welvelix.emailConnector.model.VacationSetting;
import org.welvelix.emailConnector.model.VacationState;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;

/** The engine of a connector that keeps nothing on its server: it offers nothing. */
public class NoopRuleEngine implements ServerRuleEngine {

  public static final String NAME = "noop";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public ServerRuleCapabilities probe(MailboxAclSession session) {
    return new ServerRuleCapabilities(Map.of(), false, UNSUPPORTED);
  }

  @Override
  public ServerVacation readVacation(MailboxAclSession session) {
    return new ServerVacation(VacationState.NONE, null, null);
  }

  @Override
  public ServerVacation writeVacation(MailboxAclSession session, VacationSetting vacation, int days,
                                      String expectedScriptHash) throws ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }
}
