/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

import java.util.List;
import java.util.Map;

import org.welvelix.emailConnector.exception.MailboxAclException;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.DiscoveredFolder;
import org.welvelix.emailConnector.model.FolderRole;
import org.welvelix.emailConnector.model.MailboxAce;
import org.welvelix.emailConnector.model.MailboxAclCapabilities;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.OwnFolder;
import org.welvelix.emailConnector.model.SendMode;
import org.welvelix.emailConnector.model.SharedMailbox;

/**
 * A way of sharing mailboxes and folders with other accounts, chosen per connector by
 * name. What an engine does not offer is refused with
 * {@code emailConnector.delegation.unsupported.provider}.
 */
public interface MailboxAclEngine {

  String UNSUPPORTED = "emailConnector.delegation.unsupported.provider";

  String getName();

  default MailboxAclCapabilities probe(MailboxAclSession session) {
    return MailboxAclCapabilities.unsupported(UNSUPPORTED);
  }

  default MailboxRights myRights(MailboxAclSession session, String mailbox) {
    throw unsupported();
  }

  default List<MailboxAce> listAcl(MailboxAclSession session, String mailbox) {
    throw unsupported();
  }

  default Map<String, List<MailboxAce>> listAcls(MailboxAclSession session, List<String> folders) {
    throw unsupported();
  }

  default MailboxAce grant(MailboxAclSession session, String mailbox, String identifier,
      DelegationPreset preset, MailboxRights ownerRights) {
    throw unsupported();
  }

  default MailboxAce grant(MailboxAclSession session, String mailbox, String identifier,
      DelegationPreset preset, MailboxRights ownerRights, FolderRole role) {
    return grant(session, mailbox, identifier, preset, ownerRights);
  }

  default MailboxAce grantWholeMailbox(MailboxAclSession session, String identifier,
      DelegationPreset preset, MailboxRights ownerRights) {
    throw unsupported();
  }

  default void grantSendMode(MailboxAclSession session, String identifier, SendMode mode) {
    throw unsupported();
  }

  default void revokeSendMode(MailboxAclSession session, String identifier) {
    throw unsupported();
  }

  default void revoke(MailboxAclSession session, String mailbox, String identifier) {
    throw unsupported();
  }

  default void revokeWholeMailbox(MailboxAclSession session, String identifier) {
    throw unsupported();
  }

  default Map<FolderRole, String> findRoleFolders(MailboxAclSession session) {
    throw unsupported();
  }

  default List<OwnFolder> listOwnFolders(MailboxAclSession session) {
    throw unsupported();
  }

  default List<String> foldersHolding(MailboxAclSession session, String identifier) {
    throw unsupported();
  }

  default MailboxRights lettersFor(DelegationPreset preset, FolderRole role) {
    throw unsupported();
  }

  default List<SharedMailbox> listSharedMailboxes(MailboxAclSession session) {
    throw unsupported();
  }

  default SharedMailbox findSharedMailbox(MailboxAclSession session, String ownerIdentifier) {
    throw unsupported();
  }

  default List<DiscoveredFolder> listFoldersUnder(MailboxAclSession session, String root,
      String delimiter) {
    throw unsupported();
  }

  default DelegationPreset presetOf(MailboxRights rights) {
    return DelegationPreset.fromRights(rights);
  }

  default void subscribe(MailboxAclSession session, String ownerIdentifier) {
    throw unsupported();
  }

  default void unsubscribe(MailboxAclSession session, String ownerIdentifier) {
    throw unsupported();
  }

  /** Whether the server tells the owner of a grant itself. */
  default boolean serverNotifiesOwner() {
    return false;
  }

  private MailboxAclException unsupported() {
    return new MailboxAclException(UNSUPPORTED, getName() + " does not offer this");
  }
}
