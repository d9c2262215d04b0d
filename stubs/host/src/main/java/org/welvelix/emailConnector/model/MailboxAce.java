/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** One grantee's access to a folder or a mailbox. */
public record MailboxAce(String identifier, MailboxRights rights, String nativeRights,
    DelegationPreset preset, AclScope scope) {
}
