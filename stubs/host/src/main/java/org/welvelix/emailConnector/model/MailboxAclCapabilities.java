/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.Set;

/** What a mailbox access-control engine can do for one account. */
public record MailboxAclCapabilities(boolean supported, boolean sharedFoldersOnly, boolean imapAcl,
    GrantGranularity grantGranularity, boolean mailboxScope, boolean sendModeOnServer, String reasonCode,
    Set<SendMode> sendModes, boolean subscriptions, boolean ownerNotified, boolean editorExpungesTrash) {

  /** Capabilities of an account that cannot share, with the reason's message key. */
  public static MailboxAclCapabilities unsupported(String reasonCode) {
    return new MailboxAclCapabilities(false, false, false, null, false, false, reasonCode, Set.of(),
        false, false, false);
  }
}
