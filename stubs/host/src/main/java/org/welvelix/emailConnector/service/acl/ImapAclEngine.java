/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.welvelix.emailConnector.exception.MailboxAclException;
import org.welvelix.emailConnector.model.DiscoveredFolder;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.SharedMailbox;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

/** The engine reading rights and folders over the session's IMAP store (RFC 4314, 2342). */
public class ImapAclEngine implements MailboxAclEngine {

  public static final String NAME = "imap";

  @Override
  public String getName() {
    return NAME;
  }

  /** The session's own rights on a folder (MYRIGHTS). */
  @Override
  public MailboxRights myRights(MailboxAclSession session, String mailbox) {
    try {
      return MailboxRights.of(((IMAPFolder) imapStore(session).getFolder(mailbox)).myRights().toString());
    } catch (MessagingException e) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", e);
    }
  }

  /** Every folder under a root (LIST root/*); a blank root lists nothing. */
  @Override
  public List<DiscoveredFolder> listFoldersUnder(MailboxAclSession session, String root,
      String delimiter) {
    if (root == null || root.isBlank()) {
      return List.of();
    }
    try {
      List<DiscoveredFolder> found = new ArrayList<>();
      for (Folder folder : imapStore(session).getFolder(root).list("*")) {
        found.add(new DiscoveredFolder(folder.getFullName(), folder.getName(), delimiter));
      }
      return found;
    } catch (MessagingException e) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", e);
    }
  }

  /** The mailboxes right under each other users' namespace (NAMESPACE, then LIST ns/%). */
  @Override
  public List<SharedMailbox> listSharedMailboxes(MailboxAclSession session) {
    try {
      Store store = imapStore(session);
      Folder[] namespaces = store.getUserNamespaces(null);
      List<SharedMailbox> shared = new ArrayList<>();
      for (Folder namespace : namespaces == null ? new Folder[0] : namespaces) {
        String name = namespace.getFullName();
        char separator = namespace.getSeparator();
        if (name == null || name.isBlank() || separator == 0) {
          continue;
        }
        String prefix = name.endsWith(String.valueOf(separator)) ? name : name + separator;
        for (Folder folder : store.getDefaultFolder().list(prefix + "%")) {
          shared.add(new SharedMailbox(folder.getName(), folder.getFullName(), folder.getFullName(),
              String.valueOf(folder.getSeparator())));
        }
      }
      return shared;
    } catch (MessagingException e) {
      throw new MailboxAclException("emailConnector.delegation.serverRefused", e);
    }
  }

  private static IMAPStore imapStore(MailboxAclSession session) {
    if (!(session.store() instanceof IMAPStore store)) {
      throw new MailboxAclException("emailConnector.delegation.unsupported.notImap",
          "the session's store is not an IMAP store");
    }
    return store;
  }
}
