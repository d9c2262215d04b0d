package org.welvelix.bluemind.mail.service;

import java.util.List;

import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.client.model.BlueMindVacation;

import tools.jackson.databind.node.ObjectNode;

/**
 * The mailbox-owner verbs a BlueMind mailbox source answers to.
 */
public interface BlueMindMailbox {

  /** The BlueMind-side time zone of the mailbox being read. */
  String timeZone();

  BlueMindVacation getVacation();

  void setVacation(BlueMindVacation vacation);

  BlueMindForwarding getForwarding();

  void setForwarding(BlueMindForwarding forwarding);

  /** The BlueMind user behind the active session. */
  String userUid();

  /** The permissions the account owner has granted on its own mailbox. */
  List<BlueMindAclEntry> getAcls();

  /** Replaces the account owner's grants on its own mailbox. */
  void setAcls(List<BlueMindAclEntry> entries);

  /** The directory entry behind an email address. */
  BlueMindDirectoryEntry findByEmail(String email);

  /** The directory entry behind a user uid. */
  BlueMindDirectoryEntry findByUid(String uid);

  /**
   * Subscribes the active user to the target mailbox.
   *
   * @param ownerUid the directory uid of the mailbox being shared
   */
  void subscribeToMailbox(String ownerUid);

  /** Lifts {@link #subscribeToMailbox(String)}. */
  void unsubscribeFromMailbox(String ownerUid);

  /** The mailboxes the active user is currently subscribed to. */
  List<BlueMindMailboxSubscription> mailboxSubscriptions();

  /**
   * Rules are raw JSON documents at this level, untranslated.
   */
  List<ObjectNode> getRules();

  List<ObjectNode> getRulesByClient(String client);

  /**
   * Returns the id BlueMind assigns; updateRule and deleteRule take that id.
   */
  long addRule(ObjectNode rule);

  /**
   * The id travels as this argument. BlueMindRuleWrites sends documents stripped of their id
   * field.
   */
  void updateRule(long id, ObjectNode rule);

  /**
   * BlueMindRuleWrites treats a BlueMindNotFoundException from here as the rule being already
   * gone.
   */
  void deleteRule(long id);

  /** The mailbox's folders. */
  List<BlueMindMailFolder> getFolders();

  /** The permissions held on a folder. */
  List<BlueMindAclEntry> getFolderAcl(String folderUid);

  /** Replaces the grants held on a folder. */
  void setFolderAcl(String folderUid, List<BlueMindAclEntry> entries);

  /** The folders shared with the active user. */
  List<BlueMindSharedContainer> getSharedFolders();

}
