package org.welvelix.bluemind.mail.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.SendMode;

/**
 * The vocabulary of BlueMind's ACLs: the raw verbs, their hierarchy, and how they map to mailbox
 * rights, delegation presets and send modes of the connector model.
 *
 * <p>This class only interprets sets of verbs; {@link #replace} builds a new entry list and leaves
 * the given one untouched.
 */
public final class BlueMindAcls {

  public static final String ALL = "All";

  public static final String MANAGE = "Manage";

  public static final String READ_EXTENDED = "ReadExtended";

  public static final String WRITE = "Write";

  public static final String READ = "Read";

  public static final String SEND_AS = "SendAs";

  public static final String SEND_ON_BEHALF = "SendOnBehalf";

  public static final String FREEBUSY = "Freebusy";

  public static final String INVITATION = "Invitation";

  public static final String VISIBLE = "Visible";

  /** {@code l} (lookup), {@code r} (read), {@code p} (post). */
  public static final MailboxRights READ_LETTERS = MailboxRights.of("lrp");

  /** The read letters plus {@code s} (seen), {@code w} (write flags), {@code i} (insert),
   * {@code k}/{@code x} (create/delete folders), {@code t} (delete messages), {@code e} (expunge). */
  public static final MailboxRights WRITE_LETTERS = MailboxRights.of("lrswipkxte");

  /** Everything, including administering the folder's rights ({@code a}). */
  public static final MailboxRights ALL_LETTERS = MailboxRights.of("lrswipkxtea");

  /** The verbs that allow sending on the owner's behalf. */
  public static final Set<String> SEND_VERBS = Set.of(SEND_AS, SEND_ON_BEHALF);

  /** Maximum length of the native text of a verb set; longer text is truncated. */
  static final int NATIVE_MAX = 200;

  /** The known verbs, from the strongest to the weakest, as used by {@link #ordered}. */
  static final List<String> ORDER = List.of(ALL, MANAGE, READ_EXTENDED, WRITE, READ, SEND_AS, SEND_ON_BEHALF, FREEBUSY, INVITATION, VISIBLE);

  /** The verbs each verb directly implies; {@link #impliedBy} follows them transitively. */
  static final Map<String, Set<String>> IMPLIED =
      Map.of(ALL, Set.copyOf(ORDER.subList(1, ORDER.size())), WRITE, Set.of(READ), READ, Set.of(FREEBUSY, INVITATION, VISIBLE), SEND_AS, Set.of(SEND_ON_BEHALF));

  private BlueMindAcls() {}

  /**
   * The verbs held by each subject, in the order the entries were found.
   */
  public static Map<String, Set<String>> bySubject(Collection<BlueMindAclEntry> entries) {
    Map<String, Set<String>> verbs = new LinkedHashMap<>();
    for (BlueMindAclEntry entry : entries) {
      // A verb listed twice for one subject is kept once.
      verbs.computeIfAbsent(entry.subject(), subject -> new LinkedHashSet<>()).add(entry.verb());
    }
    return verbs;
  }

  /**
   * Replaces the grantee's entries with the given verbs, keeping the entries of other subjects.
   *
   * @param entries the current entries
   * @param grantee the grantee's subject, as produced by {@link BlueMindAclEntry#subject()}
   * @param verbs the verbs to grant
   */
  public static List<BlueMindAclEntry> replace(List<BlueMindAclEntry> entries, String grantee, Collection<String> verbs) {
    List<BlueMindAclEntry> written = new ArrayList<>();
    for (BlueMindAclEntry entry : entries) {
      // Other subjects' entries keep their order; the grantee's new entries are appended last, and
      // an empty verb collection removes the grantee.
      if (!grantee.equals(entry.subject())) {
        written.add(entry);
      }
    }
    // The verbs are ordered and de-duplicated but not compacted.
    for (String verb : ordered(verbs)) {
      written.add(new BlueMindAclEntry(grantee, verb));
    }
    return written;
  }

  /**
   * The verbs one grantee holds among the entries, compacted.
   */
  public static Set<String> heldBy(Collection<BlueMindAclEntry> entries, String grantee) {
    // A grantee without entries holds no verbs.
    return compact(bySubject(entries).getOrDefault(grantee, Set.of()));
  }

  /**
   * The verbs that no other verb of the set implies, in {@link #ordered} order.
   */
  public static Set<String> compact(Collection<String> verbs) {
    Set<String> implied = new LinkedHashSet<>();
    for (String verb : verbs) {
      implied.addAll(impliedBy(verb));
    }
    // A verb implied by another member is dropped, so {Write, Read, Visible} becomes {Write} and
    // {SendAs, SendOnBehalf} becomes {SendAs}.
    return new LinkedHashSet<>(ordered(verbs.stream().filter(verb -> !implied.contains(verb)).toList()));
  }

  /** The compacted access verbs, send verbs excluded; a lone {@code Visible} counts as no share. */
  public static Set<String> wholeShareOf(Collection<String> verbs) {
    // Send verbs are stripped after compacting, so {SendAs, Visible} ends as {Visible} and then as
    // no share.
    Set<String> access = accessVerbsOf(compact(verbs));
    // Visibility alone grants no access
    return access.equals(Set.of(VISIBLE)) ? new LinkedHashSet<>() : access;
  }

  /** The send verbs among the compacted verbs. */
  public static Set<String> sendVerbsOf(Collection<String> verbs) {
    // Compacting first means send verbs implied by another verb are not reported: {All, SendAs}
    // compacts to {All} and yields an empty set.
    Set<String> send = new LinkedHashSet<>(compact(verbs));
    send.retainAll(SEND_VERBS);
    return send;
  }

  /** The compacted verbs; a lone {@code Visible} counts as no share. */
  public static Set<String> shareOf(Collection<String> verbs) {
    // Send verbs are kept here, so {Visible, SendAs} is still a share.
    Set<String> compact = compact(verbs);
    // Visibility alone grants no access
    return compact.equals(Set.of(VISIBLE)) ? new LinkedHashSet<>() : compact;
  }

  /** The mailbox rights matching a compacted verb set. */
  public static MailboxRights lettersOf(Set<String> compact) {
    if (compact.contains(ALL)) {
      return ALL_LETTERS;
    }
    StringBuilder letters = new StringBuilder();
    // With a compacted set Write and Read never both appear; Manage alone gives just "a", and an
    // empty set gives no letters.
    if (compact.contains(WRITE)) {
      letters.append(WRITE_LETTERS.letters());
    }
    if (compact.contains(READ)) {
      letters.append(READ_LETTERS.letters());
    }
    if (compact.contains(MANAGE)) {
      letters.append('a');
    }
    return MailboxRights.of(letters.toString());
  }

  /**
   * The preset matching a compacted verb set: {@code READER} for a sole {@code Read} access verb,
   * {@code EDITOR} for a sole {@code Write}, {@code CUSTOM} otherwise.
   */
  public static DelegationPreset presetOf(Set<String> compact) {
    Set<String> access = accessVerbsOf(compact);
    // Only access verbs are compared, so {Read, SendAs} is still READER; the set must already be
    // compacted, since {Read, Visible} gives CUSTOM.
    if (access.equals(Set.of(READ))) {
      return DelegationPreset.READER;
    }
    if (access.equals(Set.of(WRITE))) {
      return DelegationPreset.EDITOR;
    }
    return DelegationPreset.CUSTOM;
  }

  /** The verb a preset writes, or {@code null} when it has none. */
  public static String verbOf(DelegationPreset preset) {
    if (preset == DelegationPreset.READER) {
      return READ;
    }
    if (preset == DelegationPreset.EDITOR) {
      return WRITE;
    }
    return null;
  }

  /** The verbs of the set that are not send verbs, in {@link #ordered} order. */
  public static Set<String> accessVerbsOf(Set<String> compact) {
    return new LinkedHashSet<>(ordered(compact.stream().filter(verb -> !SEND_VERBS.contains(verb)).toList()));
  }

  /** Whether one of the verbs implies a send verb. */
  public static boolean impliesSending(Set<String> access) {
    // Only implied verbs count, not the verb itself: {SendAs} is true because it implies
    // SendOnBehalf, {All} is true, {Write} is false.
    return access.stream().anyMatch(verb -> impliedBy(verb).stream().anyMatch(SEND_VERBS::contains));
  }

  /** The verb a send mode writes, or {@code null} when it has none. */
  public static String sendVerbOf(SendMode mode) {
    if (mode == SendMode.AS) {
      return SEND_AS;
    }
    return mode == SendMode.ON_BEHALF ? SEND_ON_BEHALF : null;
  }

  /** Both verb sets together, compacted. */
  public static Set<String> union(Set<String> first, Set<String> second) {
    Set<String> verbs = new LinkedHashSet<>(first);
    verbs.addAll(second);
    // Merging compacts again, so {Read} with {Write} gives {Write}.
    return compact(verbs);
  }

  /** The verbs joined by commas, truncated to {@link #NATIVE_MAX} characters. */
  public static String nativeOf(Set<String> compact) {
    String text = String.join(", ", ordered(compact));
    // The cut falls at 200 characters even in the middle of a verb.
    return text.length() <= NATIVE_MAX ? text : text.substring(0, NATIVE_MAX);
  }

  /** The transitive closure of {@link #IMPLIED} for one verb, the verb itself excluded. */
  static Set<String> impliedBy(String verb) {
    Set<String> implied = new LinkedHashSet<>();
    List<String> pending = new ArrayList<>(IMPLIED.getOrDefault(verb, Set.of()));
    while (!pending.isEmpty()) {
      String next = pending.remove(pending.size() - 1);
      // The set doubles as the visited list, so a verb reached twice, or a cycle in IMPLIED, is
      // expanded only once and the loop ends.
      if (implied.add(next)) {
        pending.addAll(IMPLIED.getOrDefault(next, Set.of()));
      }
    }
    // A cycle could bring the verb back into its own closure; it is removed so compact never drops
    // a verb for implying itself.
    implied.remove(verb);
    return implied;
  }

  /** {@link #ORDER}'s verbs first, in that order, then unknown verbs sorted by name, without duplicates. */
  static List<String> ordered(Collection<String> verbs) {
    // Duplicates in the input are removed too, so [Visible, Zeta, Read, Visible] gives [Read,
    // Visible, Zeta].
    return Stream.concat(ORDER.stream().filter(verbs::contains), verbs.stream().filter(verb -> !ORDER.contains(verb)).sorted()).distinct().toList();
  }
}
