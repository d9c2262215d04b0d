/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

/** The engine of connectors that share nothing: every operation is refused. */
public class NoopAclEngine implements MailboxAclEngine {

  public static final String NAME = "noop";

  @Override
  public String getName() {
    return NAME;
  }
}
