/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;

/**
 * Hands out the sharing engine of a connector: the one stored for it, else the one the
 * system property {@code email.connector.aclEngine} names, else the IMAP engine. Of the
 * engines bearing that name the first in their declared order wins.
 */
public class MailboxAclEngineRegistry {

  public static final String ENGINE_PROPERTY = "email.connector.aclEngine";

  public static final String KIND = "acl";

  private final ObjectProvider<MailboxAclEngine> engines;

  private final ConnectorEngineChoiceStorage choices;

  public MailboxAclEngineRegistry(ObjectProvider<MailboxAclEngine> engines,
      ConnectorEngineChoiceStorage choices) {
    this.engines = engines;
    this.choices = choices;
  }

  public MailboxAclEngine engineFor(EmailConnector connector) {
    String name = connector == null || connector.getId() == null ? null
        : choices.engineOf(connector.getId(), KIND);
    if (name == null || name.isBlank()) {
      name = System.getProperty(ENGINE_PROPERTY, ImapAclEngine.NAME);
    }
    MailboxAclEngine chosen = named(name.trim());
    return chosen != null ? chosen : named(ImapAclEngine.NAME);
  }

  private MailboxAclEngine named(String name) {
    return engines.orderedStream().filter(engine -> name.equals(engine.getName())).findFirst().orElse(null);
  }
}
