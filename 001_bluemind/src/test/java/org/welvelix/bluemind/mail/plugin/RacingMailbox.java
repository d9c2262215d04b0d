/*
 * A fake mailbox that holds its mailbox ACL list and its inbox folder ACL list under the instance
 * lock. getAcls and getFolderAcl first take a copy of their list and then pass through race(),
 * where the first caller waits up to WAIT_MILLIS for a second caller. Two threads therefore both
 * read the same entries before either writes back through setAcls or setFolderAcl. held() and
 * heldOnInbox() let a test read what was finally written. Email lookups go through the given
 * directory map, and most other operations throw UnsupportedOperationException.
 */
package org.welvelix.bluemind.mail.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.client.model.BlueMindVacation;
import org.welvelix.bluemind.mail.service.BlueMindMailbox;

import tools.jackson.databind.node.ObjectNode;

/**
 * A fake {@link BlueMindMailbox} that can hold a reader inside one call, to stage the race.
 */
final class RacingMailbox implements BlueMindMailbox {

  /** The longest a race waits for its second thread; long enough to reach, short enough to fail. */
  static final long WAIT_MILLIS = 500;

  /**
   * Returned as the user uid; the shorter constructor also grants this owner "All" on the inbox.
   */
  private final String                         owner;

  /**
   * Maps an email address to a user uid for findByEmail.
   */
  private final Map<String, String>            directory;

  /**
   * Replaced as a whole by setAcls and never changed in place; reads and writes both hold the
   * instance lock.
   */
  private List<BlueMindAclEntry>               acls;

  /**
   * Counts calls to getAcls; the count decides which caller waits and which releases.
   */
  private final AtomicInteger                  reads = new AtomicInteger();

  /**
   * Opens when the second getAcls call arrives.
   */
  private final CountDownLatch                 second = new CountDownLatch(1);

  /**
   * The inbox ACL list, kept under the same rules as acls but with its own counter and latch, so
   * the two races do not interfere.
   */
  private List<BlueMindAclEntry>               folderAcls;

  private final AtomicInteger                  folderReads = new AtomicInteger();

  private final CountDownLatch                 folderSecond = new CountDownLatch(1);

  RacingMailbox(String owner, Map<String, String> directory, List<BlueMindAclEntry> acls) {
    // By default the inbox grants the owner "All", so folder races start from the owner's rights.
    this(owner, directory, acls, List.of(new BlueMindAclEntry(owner, "All")));
  }

  RacingMailbox(String owner, Map<String, String> directory, List<BlueMindAclEntry> acls,
                List<BlueMindAclEntry> folderAcls) {
    this.owner = owner;
    this.directory = directory;
    // Both lists are copied, so later writes never touch the caller's list, which may be
    // immutable.
    this.acls = new ArrayList<>(acls);
    this.folderAcls = new ArrayList<>(folderAcls);
  }

  /**
   * A copy taken under the lock, so a caller never holds the live list that a concurrent write
   * replaces.
   */
  synchronized List<BlueMindAclEntry> heldOnInbox() {
    return new ArrayList<>(folderAcls);
  }

  synchronized List<BlueMindAclEntry> held() {
    return new ArrayList<>(acls);
  }

  @Override
  public String userUid() {
    return owner;
  }

  @Override
  public List<BlueMindAclEntry> getAcls() {
    // The snapshot is taken before waiting, so the first reader returns what it saw even if
    // another thread writes during the wait.
    List<BlueMindAclEntry> read = held();
    race(reads, second);
    return read;
  }

  /**
   * Two readers are two threads: the first waits for the second, so both have read the same entries.
   */
  private static void race(AtomicInteger counter, CountDownLatch latch) {
    // The first caller gets index 1 and waits, the second gets 2 and releases it, and any later
    // caller passes straight through. If no second caller comes, the first returns after 500 ms;
    // the await result is ignored, so the test must detect the missing race itself.
    int index = counter.incrementAndGet();
    if (index == 2) {
      latch.countDown();
    } else if (index == 1) {
      try {
        latch.await(WAIT_MILLIS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that await cleared, so the caller's thread still sees the
        // interrupt.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public List<BlueMindMailFolder> getFolders() {
    // A single folder with uid "inbox-1", so folder ACL calls are made for that uid.
    return List.of(new BlueMindMailFolder(1L, "INBOX", "inbox-1"));
  }

  @Override
  public List<BlueMindAclEntry> getFolderAcl(String folderUid) {
    // The folder uid is ignored: every folder reads the one inbox list.
    List<BlueMindAclEntry> read = heldOnInbox();
    race(folderReads, folderSecond);
    return read;
  }

  @Override
  public synchronized void setFolderAcl(String folderUid, List<BlueMindAclEntry> entries) {
    // Replaces the list under the lock; the matching read path copies before racing.
    folderAcls = new ArrayList<>(entries);
  }

  @Override
  public List<BlueMindSharedContainer> getSharedFolders() {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void setAcls(List<BlueMindAclEntry> entries) {
    acls = new ArrayList<>(entries);
  }

  @Override
  public BlueMindDirectoryEntry findByEmail(String email) {
    String uid = directory.get(email);
    // Unknown addresses give null; known ones come back as a "USER" entry with the third field
    // null.
    return uid == null ? null : new BlueMindDirectoryEntry(uid, email, null, "USER");
  }

  @Override
  public BlueMindDirectoryEntry findByUid(String uid) {
    // Every uid lookup misses, so code under test cannot resolve names through this call.
    return null;
  }

  @Override
  public String timeZone() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BlueMindVacation getVacation() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setVacation(BlueMindVacation vacation) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BlueMindForwarding getForwarding() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setForwarding(BlueMindForwarding forwarding) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void subscribeToMailbox(String ownerUid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unsubscribeFromMailbox(String ownerUid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<BlueMindMailboxSubscription> mailboxSubscriptions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ObjectNode> getRules() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ObjectNode> getRulesByClient(String client) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long addRule(ObjectNode rule) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateRule(long id, ObjectNode rule) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteRule(long id) {
    throw new UnsupportedOperationException();
  }
}
