/*
 * Binds one open BlueMind session to every mailbox verb. Vacation, forwarding, rule and folder
 * verbs go to the mailbox client, while owner grants, directory lookups, subscriptions, folder
 * grants and shared folders go to the sharing client. Every call passes the same session, so all
 * verbs address the mailbox and user that session was opened for. The time zone and user uid are
 * read from the session itself rather than from either client. Beyond its three fields the wrapper
 * holds no state of its own.
 */
package org.welvelix.bluemind.mail.service;

import java.util.List;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindSession;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.client.model.BlueMindVacation;

import tools.jackson.databind.node.ObjectNode;

/**
 * The mailbox verbs of one open session.
 */
public class BlueMindSessionMailbox implements BlueMindMailbox {

  /**
   * Serves vacation, forwarding, rules and folder listing.
   */
  private final BlueMindMailboxClient mailboxClient;

  /**
   * Serves the owner's grants, directory lookups, mailbox subscriptions, folder grants and shared
   * folders.
   */
  private final BlueMindMailboxSharingClient sharingClient;

  /**
   * Passed as the first argument of every client call; it decides which account is acting.
   */
  private final BlueMindSession session;

  public BlueMindSessionMailbox(BlueMindMailboxClient mailboxClient,
      BlueMindMailboxSharingClient sharingClient,
      BlueMindSession session) {
    this.mailboxClient = mailboxClient;
    this.sharingClient = sharingClient;
    this.session = session;
  }

  @Override
  public String timeZone() {
    // Answered from the session without a request to either client.
    return session.timeZone();
  }

  @Override
  public BlueMindVacation getVacation() {
    return mailboxClient.getVacation(session);
  }

  @Override
  public void setVacation(BlueMindVacation vacation) {
    mailboxClient.setVacation(session, vacation);
  }

  @Override
  public BlueMindForwarding getForwarding() {
    return mailboxClient.getForwarding(session);
  }

  @Override
  public void setForwarding(BlueMindForwarding forwarding) {
    mailboxClient.setForwarding(session, forwarding);
  }

  @Override
  public String userUid() {
    // Also answered from the session; it names the user that subscribeToMailbox and
    // getSharedFolders act for.
    return session.userUid();
  }

  @Override
  public List<BlueMindAclEntry> getAcls() {
    return sharingClient.getAcls(session);
  }

  @Override
  public void setAcls(List<BlueMindAclEntry> entries) {
    sharingClient.setAcls(session, entries);
  }

  @Override
  public BlueMindDirectoryEntry findByEmail(String email) {
    return sharingClient.findByEmail(session, email);
  }

  @Override
  public BlueMindDirectoryEntry findByUid(String uid) {
    return sharingClient.findByUid(session, uid);
  }

  @Override
  public void subscribeToMailbox(String ownerUid) {
    sharingClient.subscribeToMailbox(session, ownerUid);
  }

  @Override
  public void unsubscribeFromMailbox(String ownerUid) {
    sharingClient.unsubscribeFromMailbox(session, ownerUid);
  }

  @Override
  public List<BlueMindMailboxSubscription> mailboxSubscriptions() {
    return sharingClient.mailboxSubscriptions(session);
  }

  @Override
  public List<ObjectNode> getRules() {
    return mailboxClient.getRules(session);
  }

  @Override
  public List<ObjectNode> getRulesByClient(String client) {
    return mailboxClient.getRulesByClient(session, client);
  }

  @Override
  public long addRule(ObjectNode rule) {
    // The returned id is what BlueMindRuleWrites records so that its rollback can delete the added
    // rule.
    return mailboxClient.addRule(session, rule);
  }

  @Override
  public void updateRule(long id, ObjectNode rule) {
    // BlueMindRuleWrites also calls this to undo an update, sending the held document with its
    // "id" field removed.
    mailboxClient.updateRule(session, id, rule);
  }

  @Override
  public void deleteRule(long id) {
    // BlueMindRuleWrites.delete catches a BlueMindNotFoundException coming through here and treats
    // the rule as already gone.
    mailboxClient.deleteRule(session, id);
  }

  @Override
  public List<BlueMindMailFolder> getFolders() {
    return mailboxClient.getFolders(session);
  }

  @Override
  public List<BlueMindAclEntry> getFolderAcl(String folderUid) {
    return sharingClient.getFolderAcl(session, folderUid);
  }

  @Override
  public void setFolderAcl(String folderUid, List<BlueMindAclEntry> entries) {
    sharingClient.setFolderAcl(session, folderUid, entries);
  }

  @Override
  public List<BlueMindSharedContainer> getSharedFolders() {
    return sharingClient.getSharedFolders(session);
  }

}
