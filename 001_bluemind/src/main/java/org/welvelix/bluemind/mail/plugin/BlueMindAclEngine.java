package org.welvelix.bluemind.mail.plugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindLoginNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.constant.BlueMindPrecedence;
import org.welvelix.bluemind.mail.service.BlueMindMailbox;
import org.welvelix.bluemind.mail.service.BlueMindMailboxTransport;
import org.welvelix.bluemind.mail.service.MailAccountSource;
import org.welvelix.bluemind.mail.util.BlueMindAcls;
import org.welvelix.bluemind.mail.util.BlueMindEndpoint;
import org.welvelix.emailConnector.exception.MailboxAclException;
import org.welvelix.emailConnector.model.AclScope;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.DiscoveredFolder;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.FolderRole;
import org.welvelix.emailConnector.model.GrantGranularity;
import org.welvelix.emailConnector.model.MailboxAce;
import org.welvelix.emailConnector.model.MailboxAclCapabilities;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.OwnFolder;
import org.welvelix.emailConnector.model.SendMode;
import org.welvelix.emailConnector.model.SharedMailbox;
import org.welvelix.emailConnector.service.acl.ImapAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Mailbox access-control engine backed by BlueMind's mailbox sharing API. Grants are
 * written to BlueMind's access lists, either on the whole mailbox or on one folder, and
 * every write is read back and checked ({@link #checkWritten}). Writes for one owner
 * are serialized on a monitor of this engine ({@link #lockOf(String)}). The caller's
 * own rights and the discovery of folders stay with the IMAP engine.
 */
@Service(BlueMindAclEngine.BEAN_NAME)
@ConditionalOnClass(MailboxAclEngine.class)
public class BlueMindAclEngine implements MailboxAclEngine, Ordered {

  public static final String NAME = "bluemind";

  public static final String BEAN_NAME = "blueMindAddonAclEngine";

  static final String USER = "USER";

  /** Number of monitors the writes of one owner are serialized on. */
  static final int LOCK_STRIPES = 64;

  static final String INBOX = "INBOX";

  /** The verb an editor is granted on the Trash folder. */
  static final String EDITOR_VERB_ON_TRASH = BlueMindAcls.WRITE;

  /**
   * The names are matched exactly and case-sensitively.
   */
  static final Map<String, FolderRole> DEFAULT_ROLES = Map.of(
      "Sent", FolderRole.SENT, "Trash", FolderRole.TRASH, "Junk", FolderRole.JUNK,
      "Drafts", FolderRole.DRAFTS);

  static final Set<String> NEVER_OFFERED = Set.of("Templates", "Outbox");

  static final String DELIMITER = "/";

  private static final Log LOG = ExoLogger.getLogger(BlueMindAclEngine.class);

  /** The "connector:login" keys already warned for: once each, not each read. */
  private static final Set<String> ROOTLESS = ConcurrentHashMap.newKeySet();

  /** The connectors already warned for a missing BlueMind server: once each, not each read. */
  private static final Set<Long> WARNED = ConcurrentHashMap.newKeySet();

  /** Supplies the BlueMind transport, if any, on every operation. */
  private final Supplier<BlueMindMailboxTransport> transport;

  private final Object[] locks = newLocks();

  private final MailboxAclEngine imap = new ImapAclEngine();

  @Autowired
  public BlueMindAclEngine(ObjectProvider<BlueMindMailboxTransport> transports) {
    // The transport is looked up again on every operation, so it may be missing at startup and
    // appear later.
    this(transports::getIfAvailable);
  }

  /** Builds the engine on a given transport supplier. */
  public BlueMindAclEngine(Supplier<BlueMindMailboxTransport> transport) {
    // A null supplier is allowed; call() then reports the provider as unsupported.
    this.transport = transport;
  }

  private static Object[] newLocks() {
    Object[] locks = new Object[LOCK_STRIPES];
    for (int i = 0; i < locks.length; i++) {
      locks[i] = new Object();
    }
    return locks;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getOrder() {
    return BlueMindPrecedence.ORDER;
  }

  /**
   * Probes BlueMind sharing with one read of the mailbox's access list; a refusal is
   * reported as unsupported.
   */
  @Override
  public MailboxAclCapabilities probe(MailboxAclSession session) {
    try {
      call(session, BlueMindMailbox::getAcls);
      return capabilities(session);
    } catch (MailboxAclException e) {
      // A refused sharing read is reported as unsupported rather than refused; every other code is
      // passed through as it is.
      String code = "emailConnector.delegation.serverRefused".equals(e.getCode())
          ? "emailConnector.delegation.unsupported" : e.getCode();
      LOG.debug("BlueMind sharing is not available for {}: {}", session.username(), code);
      return MailboxAclCapabilities.unsupported(code);
    }
  }

  /**
   * The provider's capabilities, with the send modes declared for the connector and
   * whether an editor on Trash may expunge.
   */
  static MailboxAclCapabilities capabilities(MailboxAclSession session) {
    EmailConnector connector = session.connector();
    Set<SendMode> modes = SendMode.declaredFor(connector == null ? null : connector.getId());
    return new MailboxAclCapabilities(true, false, false, GrantGranularity.FOLDER, true,
        true, null, modes, true, true, editorExpungesTrash());
  }

  /** Whether an editor grant on Trash allows expunging, read off the verb map. */
  static boolean editorExpungesTrash() {
    // This is derived from the verb map, so it follows whatever letters "Write" stands for.
    return BlueMindAcls.lettersOf(Set.of(EDITOR_VERB_ON_TRASH)).canExpunge();
  }

  /** The connection's own rights on a folder, as the IMAP engine reads them. */
  @Override
  public MailboxRights myRights(MailboxAclSession session, String mailbox) {
    return imap.myRights(session, mailbox);
  }

  /**
   * The grantees of one folder: the whole-mailbox grants and the folder's own, the owner
   * left out.
   */
  @Override
  public List<MailboxAce> listAcl(MailboxAclSession session, String mailbox) {
    // A blank folder name is refused before BlueMind is contacted.
    requireMailbox(mailbox);
    return call(session, box -> {
      BlueMindMailFolder folder = requireFolder(box.getFolders(), mailbox);
      Map<String, Set<String>> onFolder = BlueMindAcls.bySubject(box.getFolderAcl(folder.uid()));
      return merged(box, ownerOf(box), onFolder, BlueMindAcls.bySubject(box.getAcls()),
          new HashMap<>());
    });
  }

  /**
   * The grantees of several folders at once, read from the folder list, the mailbox's
   * access list and the shared containers. Folders that are blank or not listed are
   * left out.
   */
  @Override
  public Map<String, List<MailboxAce>> listAcls(MailboxAclSession session,
      List<String> folders) {
    return call(session, box -> {
      String owner = ownerOf(box);
      List<BlueMindMailFolder> listing = box.getFolders();
      Map<String, Set<String>> onMailbox = BlueMindAcls.bySubject(box.getAcls());
      Map<String, List<BlueMindAclEntry>> shared = new HashMap<>();
      box.getSharedFolders().forEach(container -> shared.put(container.uid(), container.rights()));
      // This is shared across folders, so each subject uid is looked up in the directory at most
      // once per call.
      Map<String, String> identifiers = new HashMap<>();
      Map<String, List<MailboxAce>> acls = new LinkedHashMap<>();
      for (String name : folders) {
        // Blank names are skipped before the lookup, which trims the name. The result is keyed by
        // the name as given, so duplicate names keep one entry.
        BlueMindMailFolder folder = StringUtils.isBlank(name) ? null : folderNamed(listing, name);
        if (folder == null) {
          continue;
        }
        Map<String, Set<String>> onFolder = BlueMindAcls.bySubject(
            shared.getOrDefault(BlueMindMailboxSharingClient.folderContainerUid(folder.uid()),
                List.of()));
        acls.put(name, merged(box, owner, onFolder, onMailbox, identifiers));
      }
      return acls;
    });
  }

  /** Grants access to one folder, with no folder role. */
  @Override
  public MailboxAce grant(MailboxAclSession session, String mailbox, String identifier,
      DelegationPreset preset, MailboxRights ownerRights) {
    return grant(session, mailbox, identifier, preset, ownerRights, null);
  }

  /**
   * Grants access to one folder. A grantee whose whole-mailbox access gives more on the
   * folder is refused before anything is written.
   */
  @Override
  public MailboxAce grant(MailboxAclSession session, String mailbox, String identifier,
      DelegationPreset preset, MailboxRights ownerRights, FolderRole role) {
    requireMailbox(mailbox);
    String verb = cappedVerb(verbFor(preset, role), ownerRights);
    requireAddress(identifier);
    return call(session, box -> {
      // The session must belong to the recorded mailbox's account before any lookup or write.
      String owner = recordedAccount(session, box);
      String grantee = resolve(box, identifier);
      if (grantee.equals(owner)) {
        throw new MailboxAclException(
            "emailConnector.delegation.nothingToGrant", "the grantee is the owner");
      }
      BlueMindMailFolder folder = requireFolder(box.getFolders(), mailbox);
      Set<String> intended = Set.of(verb);
      // The read, check, write and read-back happen under one monitor. Two writes for the same
      // owner in this engine cannot interleave and make each other's read-back fail.
      synchronized (lockOf(owner)) {
        // This is read inside the lock, so the check sees the same list state as the folder write
        // that follows.
        Set<String> whole = BlueMindAcls.wholeShareOf(BlueMindAcls.heldBy(box.getAcls(), grantee));
        // The grant is refused whenever the union with the grantee's whole-mailbox share differs
        // from the intended set. The folder grant would then not be the grantee's effective
        // access.
        if (!BlueMindAcls.union(intended, whole).equals(intended)) {
          throw new MailboxAclException("emailConnector.delegation.serverRefused",
              "the grantee's whole-mailbox access gives more on this folder");
        }
        List<BlueMindAclEntry> before = box.getFolderAcl(folder.uid());
        // A list without any owner row is refused before anything is written.
        requireOwnerRows(before, owner);
        box.setFolderAcl(folder.uid(), BlueMindAcls.replace(before, grantee, intended));
        checkWritten(box.getFolderAcl(folder.uid()), before, grantee, intended);
      }
      // The returned entry names the grantee by the identifier as given, not by the resolved uid.
      return ace(identifier, intended, AclScope.FOLDER);
    });
  }

  /** Grants access to the whole mailbox; no folder list is written. */
  @Override
  public MailboxAce grantWholeMailbox(MailboxAclSession session, String identifier,
      DelegationPreset preset, MailboxRights ownerRights) {
    String verb = cappedVerb(verbFor(preset, null), ownerRights);
    requireAddress(identifier);
    return call(session, box -> {
      String owner = recordedAccount(session, box);
      String grantee = resolve(box, identifier);
      if (grantee.equals(owner)) {
        throw new MailboxAclException(
            "emailConnector.delegation.nothingToGrant", "the grantee is the owner");
      }
      Set<String> intended = Set.of(verb);
      synchronized (lockOf(owner)) {
        List<BlueMindAclEntry> before = box.getAcls();
        requireOwnerRows(before, owner);
        // The grantee's send verbs on the list are kept beside the new access verb.
        Set<String> kept = BlueMindAcls.union(intended,
            BlueMindAcls.sendVerbsOf(BlueMindAcls.heldBy(before, grantee)));
        box.setAcls(BlueMindAcls.replace(before, grantee, kept));
        checkWritten(box.getAcls(), before, grantee, kept);
      }
      return ace(identifier, intended, AclScope.MAILBOX);
    });
  }

  /** Grants writing in the owner's name in the given mode, on top of the grantee's access. */
  @Override
  public void grantSendMode(MailboxAclSession session, String identifier, SendMode mode) {
    String verb = BlueMindAcls.sendVerbOf(mode);
    // An unmapped mode is refused before any BlueMind call.
    if (verb == null) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "no way of writing in the owner's name to grant");
    }
    requireAddress(identifier);
    call(session, box -> {
      String owner = recordedAccount(session, box);
      String grantee = resolve(box, identifier);
      writeSendVerbs(box, owner, grantee, Set.of(verb));
      return null;
    });
  }

  /**
   * Withdraws writing in the owner's name from a grantee, leaving its access as it is.
   * An address with no directory entry names no grantee, and nothing is written.
   */
  @Override
  public void revokeSendMode(MailboxAclSession session, String identifier) {
    // A blank identifier is refused here, while foldersHolding returns an empty list for it.
    if (StringUtils.isBlank(identifier)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "no grantee to withdraw the consent of");
    }
    String named = identifier.trim();
    call(session, box -> {
      String owner = recordedAccount(session, box);
      // A non-address is taken as the subject directly; an address with no entry means nothing is
      // written.
      String grantee = subjectOf(box, named);
      if (grantee == null) {
        return null;
      }
      writeSendVerbs(box, owner, grantee, Set.of());
      return null;
    });
  }

  /**
   * Withdraws a grantee's access on one folder. Nothing is written where the grantee holds
   * nothing there; a grantee still holding the whole mailbox is reported as refused.
   */
  @Override
  public void revoke(MailboxAclSession session, String mailbox, String identifier) {
    requireMailbox(mailbox);
    String named = requireGrantee(identifier);
    call(session, box -> {
      String owner = recordedAccount(session, box);
      String grantee = subjectOf(box, named);
      if (grantee == null) {
        return null;
      }
      requireNotOwner(grantee, owner);
      // Here a missing folder is not an error, so the whole-mailbox check below still runs for an
      // unknown folder name.
      BlueMindMailFolder folder = folderNamed(box.getFolders(), mailbox);
      synchronized (lockOf(owner)) {
        if (folder == null) {
          LOG.debug("No folder of that name in the owner's listing; no folder rows to remove");
        } else {
          List<BlueMindAclEntry> before = box.getFolderAcl(folder.uid());
          requireOwnerRows(before, owner);
          // Rows are written only when the grantee holds a share here. Otherwise the list is left
          // untouched and no read-back is made.
          if (!BlueMindAcls.shareOf(BlueMindAcls.bySubject(before)
              .getOrDefault(grantee, Set.of())).isEmpty()) {
            box.setFolderAcl(folder.uid(), BlueMindAcls.replace(before, grantee, List.of()));
            checkWritten(box.getFolderAcl(folder.uid()), before, grantee, Set.of());
          }
        }
        // This check runs after any folder rows have been written. When it throws, the folder rows
        // already removed stay removed, and the caller is still told the grantee keeps the folder.
        if (!BlueMindAcls.wholeShareOf(BlueMindAcls.heldBy(box.getAcls(), grantee)).isEmpty()) {
          throw new MailboxAclException("emailConnector.delegation.serverRefused",
              "the grantee keeps the folder through the whole mailbox");
        }
      }
      return null;
    });
  }

  /**
   * Withdraws a grantee's access to the whole mailbox; folder lists are left untouched.
   * The owner's own rows are never removed.
   */
  @Override
  public void revokeWholeMailbox(MailboxAclSession session, String identifier) {
    String named = requireGrantee(identifier);
    call(session, box -> {
      String owner = recordedAccount(session, box);
      String grantee = subjectOf(box, named);
      if (grantee == null) {
        return null;
      }
      requireNotOwner(grantee, owner);
      synchronized (lockOf(owner)) {
        List<BlueMindAclEntry> before = box.getAcls();
        requireOwnerRows(before, owner);
        // The whole-mailbox list is written only when the grantee holds a share on it.
        if (!BlueMindAcls.shareOf(BlueMindAcls.bySubject(before)
            .getOrDefault(grantee, Set.of())).isEmpty()) {
          box.setAcls(BlueMindAcls.replace(before, grantee, List.of()));
          checkWritten(box.getAcls(), before, grantee, Set.of());
        }
      }
      return null;
    });
  }

  /** The role folders, found by their names in the folder list. */
  @Override
  public Map<FolderRole, String> findRoleFolders(MailboxAclSession session) {
    return call(session, box -> rolesOf(box.getFolders()));
  }

  /**
   * The account's folders by full name, in the listing's order, with their roles. The
   * folders never offered ({@link #NEVER_OFFERED}) are left out.
   */
  @Override
  public List<OwnFolder> listOwnFolders(MailboxAclSession session) {
    return call(session, box -> {
      List<BlueMindMailFolder> folders = box.getFolders();
      Map<String, FolderRole> roleByName = new HashMap<>();
      rolesOf(folders).forEach((role, name) -> roleByName.put(name, role));
      List<OwnFolder> own = new ArrayList<>();
      for (BlueMindMailFolder folder : folders) {
        String name = folder.fullName();
        // The match is exact and case-sensitive.
        if (NEVER_OFFERED.contains(name)) {
          continue;
        }
        // The shown name is the part after the last "/". A name without "/" is shown whole, since
        // lastIndexOf gives -1. For example, "Projects/Reports" shows as "Reports".
        own.add(new OwnFolder(name, name.substring(name.lastIndexOf(DELIMITER) + 1),
            DELIMITER, roleByName.get(name)));
      }
      return own;
    });
  }

  /**
   * The folders on which the grantee holds a folder grant, read from the shared
   * containers. An identifier naming no account gives an empty list.
   */
  @Override
  public List<String> foldersHolding(MailboxAclSession session, String identifier) {
    if (StringUtils.isBlank(identifier)) {
      // A blank identifier gives an empty list without contacting BlueMind.
      return List.of();
    }
    String named = identifier.trim();
    return call(session, box -> {
      String grantee = subjectOf(box, named);
      if (grantee == null) {
        return List.of();
      }
      // Container uid of each listed folder, to its full name
      Map<String, String> names = new HashMap<>();
      // Each folder uid is keyed under its container uid. Containers that match no listed folder
      // get a null name and are skipped.
      box.getFolders().forEach(folder -> names.put(BlueMindMailboxSharingClient.FOLDER_CONTAINER + folder.uid(), folder.fullName()));
      List<String> holding = new ArrayList<>();
      for (BlueMindSharedContainer container : box.getSharedFolders()) {
        String name = names.get(container.uid());
        Set<String> given = BlueMindAcls.bySubject(container.rights()).getOrDefault(grantee, Set.of());
        if (name != null && !BlueMindAcls.shareOf(given).isEmpty()) {
          holding.add(name);
        }
      }
      return holding;
    });
  }

  /** The letters a preset is granted with on a folder of the given role. */
  @Override
  public MailboxRights lettersFor(DelegationPreset preset, FolderRole role) {
    String verb = verbFor(preset, role);
    // A preset without a verb yields no letters instead of being refused.
    return verb == null ? MailboxRights.NONE : BlueMindAcls.lettersOf(Set.of(verb));
  }

  /** The mailboxes of other owners the caller is subscribed to and whose IMAP root is listed. */
  @Override
  public List<SharedMailbox> listSharedMailboxes(MailboxAclSession session) {
    return call(session, box -> List.copyOf(
        sharedOwners(session, box, box.mailboxSubscriptions(), null).values()));
  }

  /**
   * The shared mailbox of one owner, named by login or mail address, or null when it is
   * not offered.
   */
  @Override
  public SharedMailbox findSharedMailbox(MailboxAclSession session, String ownerIdentifier) {
    if (StringUtils.isBlank(ownerIdentifier)) {
      return null;
    }
    String named = ownerIdentifier.trim();
    return call(session, box -> {
      List<BlueMindMailboxSubscription> subscriptions = box.mailboxSubscriptions();
      String uid;
      if (isLogin(named)) {
        // A login is matched against the caller's subscriptions, an address against the directory.
        uid = ownerSubscribedAs(subscriptions, named, ownerOf(box));
      } else {
        BlueMindDirectoryEntry owner = box.findByEmail(named);
        uid = owner == null ? null : StringUtils.trimToNull(owner.entryUid());
      }
      return uid == null ? null
          : sharedOwners(session, box, subscriptions, uid).get(uid);
    });
  }

  /**
   * The shared mailboxes of the subscriptions, keyed by owner uid, each with the IMAP
   * root its login has in the listing ({@link #rootOf}). Subscriptions of the caller,
   * without a login, without an owner uid or without a single root are skipped.
   */
  private Map<String, SharedMailbox> sharedOwners(MailboxAclSession session, BlueMindMailbox box,
      List<BlueMindMailboxSubscription> subscriptions, String wanted) {
    String self = ownerOf(box);
    List<SharedMailbox> listed = imap.listSharedMailboxes(session);
    List<String> prefixes = namespacePrefixes(session);
    Map<String, SharedMailbox> owners = new LinkedHashMap<>();
    for (BlueMindMailboxSubscription subscription : subscriptions) {
      String owner = subscription.owner();
      String login = StringUtils.trimToNull(subscription.name());
      // The caller's own subscription is skipped. The first subscription of each owner wins. When
      // one owner is wanted, all other owners are skipped.
      if (self.equals(owner) || owners.containsKey(owner)
          || (wanted != null && !wanted.equals(owner))) {
        continue;
      }
      if (login == null || !BlueMindMailboxSharingClient.isUid(owner)) {
        LOG.debug("A BlueMind mailbox subscription names no login or no owner uid; it is"
            + " not offered as a shared mailbox");
        continue;
      }
      SharedMailbox root = rootOf(listed, prefixes, login);
      if (root == null) {
        warnRootless(session, login);
        continue;
      }
      BlueMindDirectoryEntry entry = box.findByUid(owner);
      String email = entry == null ? null : StringUtils.trimToNull(entry.email());
      // The directory email is shown when there is one; otherwise the subscription login is shown.
      owners.put(owner, new SharedMailbox(email == null ? login : email, root.remoteRoot(),
          root.inboxName(), root.delimiter()));
    }
    return owners;
  }

  /**
   * The one listed root of a login, or null when there is none or more than one. Without
   * namespace prefixes a root matches by its owner identifier and must not lie inside
   * another; with prefixes it must be named prefix plus login.
   */
  static SharedMailbox rootOf(List<SharedMailbox> listed, List<String> prefixes, String login) {
    List<SharedMailbox> roots;
    if (prefixes.isEmpty()) {
      // Without prefixes, a root matches by owner identifier, ignoring case, and nested roots are
      // dropped so that only a top-level root remains.
      roots = listed.stream().filter(mailbox -> login.equalsIgnoreCase(mailbox.ownerIdentifier())
          && !isInside(mailbox, listed)).toList();
    } else {
      // With prefixes, a root matches only when it equals a prefix followed by the login, ignoring
      // case. For example, prefix "user/" and login "bob" match the root "user/bob".
      roots = listed.stream().filter(mailbox -> mailbox.remoteRoot() != null
          && prefixes.stream().anyMatch(
              prefix -> mailbox.remoteRoot().equalsIgnoreCase(prefix + login))).toList();
    }
    // No match, or an ambiguous match, gives null, and the subscription is then not offered.
    return roots.size() == 1 ? roots.get(0) : null;
  }

  /**
   * The IMAP server's user namespace prefixes, each ending with its separator. Namespaces
   * with a blank name or no separator are skipped.
   */
  static List<String> namespacePrefixes(MailboxAclSession session) {
    List<String> prefixes = new ArrayList<>();
    try {
      Folder[] namespaces = session.store().getUserNamespaces(null);
      // A null namespace array is treated as having no namespaces.
      for (Folder namespace : namespaces == null ? new Folder[0] : namespaces) {
        String name = namespace.getFullName();
        char separator = namespace.getSeparator();
        // A char separator of 0 or 65535 ((char) -1) is treated as having no separator, and that
        // namespace is skipped.
        if (StringUtils.isNotBlank(name) && separator != 0 && separator != 65535) {
          // The trailing separator is dropped and then added back, so "user" and "user/" with '/'
          // both give "user/".
          prefixes.add(StringUtils.removeEnd(name, String.valueOf(separator)) + separator);
        }
      }
    } catch (MessagingException e) {
      // A failure to read the namespaces is reported as a refused server.
      throw new MailboxAclException("emailConnector.delegation.serverRefused", e);
    }
    return prefixes;
  }

  /** Whether a listed root lies inside another listed root; a mailbox with no root does. */
  static boolean isInside(SharedMailbox mailbox, List<SharedMailbox> listed) {
    String root = mailbox.remoteRoot();
    if (root == null) {
      return true;
    }
    String delimiter = StringUtils.defaultIfEmpty(mailbox.delimiter(), DELIMITER);
    // A root is inside another when it starts with that root followed by this mailbox's delimiter,
    // with "/" used when the delimiter is empty. For example, "user/bob/x" lies inside "user/bob".
    return listed.stream().map(SharedMailbox::remoteRoot).anyMatch(other -> other != null
        && !other.equals(root) && root.startsWith(other + delimiter));
  }

  /** Warns once per connector and login, then logs at debug level. */
  private static void warnRootless(MailboxAclSession session, String login) {
    Long connector = session.connector() == null ? null : session.connector().getId();
    // The connector id may be null and then appears as "null" in the key. Logins are lowercased
    // with Locale.ROOT so that case variants share a key. Keys are never removed, so each pair is
    // warned once for the life of the class.
    if (ROOTLESS.add(connector + ":" + login.toLowerCase(Locale.ROOT))) {
      LOG.warn("A BlueMind mailbox subscription of mail connector {} names an owner"
          + " whose root its IMAP listing does not show; it is not offered as a"
          + " shared mailbox", connector);
    } else {
      LOG.debug("No IMAP root for a BlueMind mailbox subscription of mail connector {}",
          connector);
    }
  }

  /** Whether the identifier is a login rather than a mail address. */
  private static boolean isLogin(String identifier) {
    // An '@' at position 0 counts as no address, so "@bob" is treated as a login. The checks in
    // subscribe, unsubscribe, requireAddress and subjectOf use the same index rule.
    return StringUtils.isNotBlank(identifier) && identifier.indexOf('@') < 1;
  }

  /** The folders under a root, as the IMAP engine lists them. */
  @Override
  public List<DiscoveredFolder> listFoldersUnder(
      MailboxAclSession session, String root, String delimiter) {
    return imap.listFoldersUnder(session, root, delimiter);
  }

  /** The preset the given letters stand for: BlueMind's read and write letters first. */
  @Override
  public DelegationPreset presetOf(MailboxRights rights) {
    // BlueMind's exact letter sets are checked before the generic mapping, so they map to READER
    // and EDITOR.
    if (BlueMindAcls.READ_LETTERS.equals(rights)) {
      return DelegationPreset.READER;
    }
    if (BlueMindAcls.WRITE_LETTERS.equals(rights)) {
      return DelegationPreset.EDITOR;
    }
    return DelegationPreset.fromRights(rights);
  }

  /**
   * Subscribes the account to the mailbox of an owner named by mail address. A login is
   * only checked against the existing subscriptions.
   */
  @Override
  public void subscribe(MailboxAclSession session, String ownerIdentifier) {
    requireIdentifier(ownerIdentifier);
    String named = ownerIdentifier.trim();
    call(session, box -> {
      String self = recordedAccount(session, box);
      // A login is only checked against existing subscriptions and nothing is written. A new
      // subscription needs an address.
      if (named.indexOf('@') < 1) {
        if (subscribedOwner(box, named, self) == null) {
          throw new MailboxAclException("emailConnector.delegation.serverRefused",
              "no mailbox of that login is subscribed");
        }
        return null;
      }
      box.subscribeToMailbox(ownerByAddress(box, named, self, true));
      return null;
    });
  }

  /**
   * Unsubscribes from the mailbox of an owner named by login or mail address; an owner
   * that cannot be found is nothing to remove.
   */
  @Override
  public void unsubscribe(MailboxAclSession session, String ownerIdentifier) {
    requireIdentifier(ownerIdentifier);
    String named = ownerIdentifier.trim();
    call(session, box -> {
      String self = recordedAccount(session, box);
      String owner = named.indexOf('@') < 1
          ? subscribedOwner(box, named, self)
          : ownerByAddress(box, named, self, false);
      if (owner != null) {
        box.unsubscribeFromMailbox(owner);
      }
      return null;
    });
  }

  @Override
  public boolean serverNotifiesOwner() {
    return true;
  }

  /**
   * Writes the grantee's send verbs on the mailbox's access list, keeping its access
   * verbs. A grantee with no whole-mailbox share needs a folder share to be granted send
   * verbs, and gets the visible verb with them.
   */
  private void writeSendVerbs(BlueMindMailbox box, String owner, String grantee, Set<String> send) {
    if (grantee.equals(owner)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the owner's own rows are never changed");
    }
    synchronized (lockOf(owner)) {
      List<BlueMindAclEntry> before = box.getAcls();
      requireOwnerRows(before, owner);
      Set<String> held = BlueMindAcls.heldBy(before, grantee);
      Set<String> access = BlueMindAcls.accessVerbsOf(held);
      // A grantee without a whole-mailbox share may receive send verbs only if it holds a folder
      // share. It then also gets "Visible" on the mailbox list. A withdrawal (empty send) never
      // adds it.
      if (BlueMindAcls.wholeShareOf(held).isEmpty() && !send.isEmpty()) {
        if (!holdsFolderShare(box, grantee)) {
          throw new MailboxAclException("emailConnector.delegation.serverRefused",
              "the grantee holds no share to write in the owner's name from");
        }
        access = BlueMindAcls.union(access, Set.of(BlueMindAcls.VISIBLE));
      }
      // Send verbs cannot be withdrawn while the remaining access verbs imply sending on their
      // own.
      if (send.isEmpty() && BlueMindAcls.impliesSending(access)) {
        throw new MailboxAclException("emailConnector.delegation.serverRefused",
            "the grantee's access implies writing in the owner's name");
      }
      Set<String> intended = BlueMindAcls.union(access, send);
      // When nothing would change, both the write and the read-back check are skipped.
      if (intended.equals(held)) {
        LOG.debug("The grantee already holds the intended send verbs {}; nothing written",
            send);
        return;
      }
      box.setAcls(BlueMindAcls.replace(before, grantee, intended));
      // Only the share part of the intended verbs is passed, because checkWritten compares the
      // share part of what was read back.
      checkWritten(box.getAcls(), before, grantee, BlueMindAcls.shareOf(intended));
    }
  }

  /** The verb a preset is granted with; an editor on Trash gets {@link #EDITOR_VERB_ON_TRASH}. */
  static String verbFor(DelegationPreset preset, FolderRole role) {
    if (preset == DelegationPreset.EDITOR && role == FolderRole.TRASH) {
      return EDITOR_VERB_ON_TRASH;
    }
    return BlueMindAcls.verbOf(preset);
  }

  /** The verb capped to what the owner's rights cover: write, else read, else refused. */
  static String cappedVerb(String verb, MailboxRights ownerRights) {
    MailboxRights owner = ownerRights == null ? MailboxRights.NONE : ownerRights;
    // Only the verb "Write" survives, and only when the owner covers the write letters. Any other
    // non-null verb, or "Write" without write coverage, becomes "Read" when the owner covers the
    // read letters. A null verb is always refused.
    if (BlueMindAcls.WRITE.equals(verb) && owner.covers(BlueMindAcls.WRITE_LETTERS)) {
      return verb;
    }
    if (verb != null && owner.covers(BlueMindAcls.READ_LETTERS)) {
      return BlueMindAcls.READ;
    }
    throw new MailboxAclException("emailConnector.delegation.nothingToGrant",
        "the owner does not cover the preset's verb");
  }

  static MailboxAce ace(String identifier, Set<String> compact, AclScope scope) {
    return new MailboxAce(identifier, BlueMindAcls.lettersOf(compact), BlueMindAcls.nativeOf(compact),
        BlueMindAcls.presetOf(compact), scope);
  }

  static BlueMindMailFolder requireFolder(List<BlueMindMailFolder> folders, String name) {
    BlueMindMailFolder folder = folderNamed(folders, name);
    if (folder == null) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "no folder of that name in the owner's listing");
    }
    return folder;
  }

  /**
   * The listed folder with a uid and the given full name, INBOX matched without regard
   * to case, or null.
   */
  static BlueMindMailFolder folderNamed(List<BlueMindMailFolder> folders, String name) {
    // The name is trimmed and matched exactly, except INBOX, which matches any case. Folders with
    // a blank uid are skipped, and the first match wins.
    String wanted = name.trim();
    boolean inbox = INBOX.equalsIgnoreCase(wanted);
    return folders.stream()
        .filter(folder -> StringUtils.isNotBlank(folder.uid()))
        .filter(folder -> inbox ? INBOX.equalsIgnoreCase(folder.fullName())
            : wanted.equals(folder.fullName()))
        .findFirst().orElse(null);
  }

  /** The role folders by their default names, the first folder of each role winning. */
  static Map<FolderRole, String> rolesOf(List<BlueMindMailFolder> folders) {
    Map<FolderRole, String> roles = new EnumMap<>(FolderRole.class);
    for (BlueMindMailFolder folder : folders) {
      String name = folder.fullName();
      FolderRole role = DEFAULT_ROLES.get(name);
      // Default names are matched exactly and case-sensitively; only names not in DEFAULT_ROLES
      // are tried as an archive. The first folder of each role is kept.
      if (role == null && FolderRole.ofUsualName(name) == FolderRole.ARCHIVE) {
        role = FolderRole.ARCHIVE;
      }
      if (role != null) {
        roles.putIfAbsent(role, name);
      }
    }
    return roles;
  }

  /**
   * Checks a write read back: the subject must hold the intended share, and no other
   * subject's rows may differ from those read before the write.
   */
  static void checkWritten(List<BlueMindAclEntry> after, List<BlueMindAclEntry> before, String subject,
      Set<String> intended) {
    Map<String, Set<String>> read = BlueMindAcls.bySubject(after);
    Map<String, Set<String>> held = BlueMindAcls.bySubject(before);
    // For a removal the intended set is empty, so the subject must hold no share at all once the
    // list is read back.
    if (!BlueMindAcls.shareOf(read.getOrDefault(subject, Set.of())).equals(intended)) {
      throw new MailboxAclException("emailConnector.delegation.notRecorded",
          "BlueMind does not hold the rows written");
    }
    Set<String> others = new HashSet<>(read.keySet());
    others.addAll(held.keySet());
    others.remove(subject);
    // Subjects present on only one side count as changed, since Objects.equals compares a set with
    // null. A row added or dropped by another writer between the read and the write therefore
    // fails the check.
    long changed = others.stream().filter(other -> !Objects.equals(read.get(other), held.get(other))).count();
    if (changed > 0L) {
      LOG.warn("The sharing list of a BlueMind mailbox changed under an eXo write: {} other"
          + " subject(s) differ; nothing retried", changed);
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "the list changed under the write");
    }
  }

  static void requireOwnerRows(List<BlueMindAclEntry> entries, String owner) {
    if (entries.stream().noneMatch(entry -> owner.equals(entry.subject()))) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the list names no row of the owner; nothing is written");
    }
  }

  static void requireMailbox(String mailbox) {
    if (StringUtils.isBlank(mailbox)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "no mailbox named");
    }
  }

  static void requireIdentifier(String identifier) {
    if (StringUtils.isBlank(identifier)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "no owner named");
    }
  }

  static String requireGrantee(String identifier) {
    if (StringUtils.isBlank(identifier)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "no grantee to remove");
    }
    return identifier.trim();
  }

  static void requireNotOwner(String grantee, String owner) {
    if (grantee.equals(owner)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the owner's own rows are never removed");
    }
  }

  static void requireAddress(String identifier) {
    if (StringUtils.isBlank(identifier) || identifier.indexOf('@') < 1) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "not an address to look up");
    }
  }

  /** Whether the subject holds a share on any of the mailbox's shared folders. */
  private static boolean holdsFolderShare(BlueMindMailbox box, String subject) {
    return box.getSharedFolders().stream().anyMatch(container -> !BlueMindAcls.shareOf(
        BlueMindAcls.bySubject(container.rights()).getOrDefault(subject, Set.of())).isEmpty());
  }

  // ---- helpers ----

  /**
   * A folder's grants: whole-mailbox grantees with the mailbox share and the folder's,
   * folder grantees with their folder share and their send verbs. The owner is left out.
   */
  private static List<MailboxAce> merged(BlueMindMailbox box, String owner,
      Map<String, Set<String>> onFolder, Map<String, Set<String>> onMailbox,
      Map<String, String> identifiers) {
    Set<String> subjects = new LinkedHashSet<>(onMailbox.keySet());
    subjects.addAll(onFolder.keySet());
    List<MailboxAce> entries = new ArrayList<>();
    for (String subject : subjects) {
      Set<String> onBox = onMailbox.getOrDefault(subject, Set.of());
      Set<String> own = BlueMindAcls.shareOf(onFolder.getOrDefault(subject, Set.of()));
      boolean whole = !BlueMindAcls.wholeShareOf(onBox).isEmpty();
      // Subjects holding neither a whole-mailbox share nor a folder share are left out, even if
      // they hold send verbs on the mailbox.
      if (owner.equals(subject) || (!whole && own.isEmpty())) {
        continue;
      }
      String identifier = identifiers.computeIfAbsent(subject, uid -> identifierOf(box, uid));
      // Whole-mailbox grantees get MAILBOX scope with both shares combined. Folder-only grantees
      // get FOLDER scope with their mailbox send verbs added.
      entries.add(whole
          ? ace(identifier, BlueMindAcls.union(BlueMindAcls.shareOf(onBox), own), AclScope.MAILBOX)
          : ace(identifier, BlueMindAcls.union(own, BlueMindAcls.sendVerbsOf(onBox)),
              AclScope.FOLDER));
    }
    return entries;
  }

  private static String ownerOf(BlueMindMailbox box) {
    String uid = box.userUid();
    if (StringUtils.isBlank(uid)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the login named no account");
    }
    return uid;
  }

  /** An address resolved in the directory to the uid of the {@link #USER} owning it. */
  private static String resolve(BlueMindMailbox box, String address) {
    BlueMindDirectoryEntry entry = box.findByEmail(address.trim());
    if (entry == null || StringUtils.isBlank(entry.entryUid())) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the BlueMind directory holds no entry for the address");
    }
    // Only the entry's own address is accepted, compared ignoring case. An address the directory
    // resolves to an entry with another email is refused. An entry without an email passes.
    if (entry.email() != null && !address.trim().equalsIgnoreCase(entry.email())) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the address is not the BlueMind user's own");
    }
    // An entry without a kind passes; any other kind than USER is refused.
    if (entry.kind() != null && !USER.equals(entry.kind())) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the address is not a BlueMind user's");
    }
    return entry.entryUid();
  }

  /**
   * The subject a removal is written under: a non-address identifier as it is, an
   * address resolved in the directory, or null when it has no entry.
   */
  private static String subjectOf(BlueMindMailbox box, String identifier) {
    if (identifier.indexOf('@') < 1) {
      // A non-address is used as the subject exactly as given, and trimmed by the callers.
      return identifier;
    }
    BlueMindDirectoryEntry entry = box.findByEmail(identifier);
    return entry == null ? null : StringUtils.trimToNull(entry.entryUid());
  }

  /** The identifier a grantee is shown by: its directory mail address, else the subject itself. */
  private static String identifierOf(BlueMindMailbox box, String uid) {
    // A subject that is not a uid is shown exactly as stored.
    if (!BlueMindMailboxSharingClient.isUid(uid)) {
      return uid;
    }
    BlueMindDirectoryEntry entry = box.findByUid(uid);
    String email = entry == null ? null : StringUtils.trimToNull(entry.email());
    return email == null ? uid : email;
  }

  /**
   * The account behind the session, checked to be the one the recorded mailbox
   * identifier resolves to in the directory.
   */
  private static String recordedAccount(MailboxAclSession session, BlueMindMailbox box) {
    String self = ownerOf(box);
    String recorded = session.mailboxIdentifier();
    // A recorded identifier without '@', or a null one, resolves to no entry, and the session is
    // then refused.
    BlueMindDirectoryEntry me = StringUtils.contains(recorded, '@')
        ? box.findByEmail(recorded.trim()) : null;
    if (me == null || !self.equals(me.entryUid())) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused",
          "the session is not the recorded mailbox's account");
    }
    return self;
  }

  /**
   * The uid of the account an address names; refused when required and absent, null
   * when optional and absent, and refused when it is the caller.
   */
  private static String ownerByAddress(BlueMindMailbox box, String address, String self, boolean required) {
    BlueMindDirectoryEntry owner = box.findByEmail(address);
    String uid = owner == null ? null : StringUtils.trimToNull(owner.entryUid());
    if (uid == null) {
      if (required) {
        throw new MailboxAclException("emailConnector.delegation.serverRefused",
            "the BlueMind directory holds no entry for the owner");
      }
      return null;
    }
    // The caller is refused even when the lookup is optional.
    if (uid.equals(self)) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", "the owner is the caller");
    }
    return uid;
  }

  /** The owner, other than the caller, of a subscription under the given login, or null. */
  private static String subscribedOwner(BlueMindMailbox box, String login, String self) {
    return ownerSubscribedAs(box.mailboxSubscriptions(), login, self);
  }

  /** {@link #subscribedOwner} among subscriptions already read. */
  private static String ownerSubscribedAs(List<BlueMindMailboxSubscription> subscriptions,
      String login, String self) {
    // Logins are compared ignoring case, the caller's own subscriptions are excluded, and the
    // first match wins.
    return subscriptions.stream()
        .filter(subscription -> !self.equals(subscription.owner())
            && login.equalsIgnoreCase(subscription.name()))
        .map(BlueMindMailboxSubscription::owner).findFirst().orElse(null);
  }

  private Object lockOf(String owner) {
    // Math.floorMod keeps the stripe index in 0..63 even for a negative hash code; for example, a
    // hash of -5 picks stripe 59. Owners whose hashes share a stripe also wait on each other. Only
    // writes that go through this engine instance are serialized.
    return locks[Math.floorMod(owner.hashCode(), locks.length)];
  }

  private <T> T call(MailboxAclSession session, Function<BlueMindMailbox, T> job) {
    // A missing transport is reported as an unsupported provider before any account is built.
    BlueMindMailboxTransport port = transport == null ? null : transport.get();
    if (port == null) {
      throw new MailboxAclException(UNSUPPORTED,
          "the BlueMind add-on has no mail transport");
    }
    // Server and credentials are resolved before the transport is called. A missing server or
    // missing credentials is reported without any BlueMind request.
    MailAccountSource source = new MailAccountSource(session, server(session), credentials(session));
    try {
      return port.call(source, job);
    } catch (BlueMindAuthenticationException e) {
      // Only an authentication failure is reported back to the account source before being mapped
      // to unreachable.
      source.reportRefusal();
      throw failure(e);
    } catch (BlueMindException e) {
      throw failure(e);
    } catch (UnsupportedOperationException e) {
      LOG.debug("No mail credentials for {} to reach BlueMind: {}",
          session.username(), e.getMessage());
      throw new MailboxAclException("emailConnector.delegation.unreachable", e);
    }
  }

  /**
   * Maps a BlueMind failure to an error code: an unknown login is an unsupported
   * provider, authentication and reachability failures are unreachable, the rest refused.
   */
  static MailboxAclException failure(BlueMindException e) {
    // An unknown login maps to an unsupported provider, authentication and reachability failures
    // map to unreachable, and everything else maps to refused.
    LOG.debug("BlueMind failed: {} {}", e.getClass().getSimpleName(), e.getMessage());
    String code;
    if (e instanceof BlueMindLoginNotFoundException) {
      code = UNSUPPORTED;
    } else if (e instanceof BlueMindAuthenticationException || e instanceof BlueMindUnreachableException) {
      code = "emailConnector.delegation.unreachable";
    } else {
      code = "emailConnector.delegation.serverRefused";
    }
    return new MailboxAclException(code, e);
  }

  /**
   * The connector's BlueMind server ({@link BlueMindEndpoint}). A missing server is
   * warned once per connector until it is found again.
   */
  private static URI server(MailboxAclSession session) {
    EmailConnector connector = session.connector();
    Long id = connector == null ? null : connector.getId();
    try {
      URI server = BlueMindEndpoint.serverOf(connector);
      if (id != null) {
        // A server found again clears the mark, so losing it later warns once more. Connectors
        // without an id are never tracked or warned for.
        WARNED.remove(id);
      }
      return server;
    } catch (IllegalStateException e) {
      if (id != null && WARNED.add(id)) {
        LOG.warn("No usable BlueMind server for mail connector {} ({}[.{}] or the connector's"
            + " webmail URL): {}", id, BlueMindEndpoint.CORE_URL, id, e.getMessage());
      }
      throw new MailboxAclException(UNSUPPORTED, e);
    }
  }

  /** The session's mail credentials, which must name a user and a password. */
  private static PasswordAuthentication credentials(MailboxAclSession session) {
    PasswordAuthentication credentials = session.mailCredentials();
    // The user name must be non-blank, but the password only needs to be non-empty, so a password
    // of spaces passes.
    if (credentials != null && !StringUtils.isBlank(credentials.getUserName())
        && !StringUtils.isEmpty(credentials.getPassword())) {
      return credentials;
    }
    throw new MailboxAclException("emailConnector.delegation.unreachable",
        "no mail credentials to reach BlueMind");
  }

}
