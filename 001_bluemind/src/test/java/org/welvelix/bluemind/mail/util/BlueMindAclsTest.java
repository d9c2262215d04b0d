/*
 * Tests for BlueMindAcls, which turns BlueMind ACL verb lists into compact verb sets, presets,
 * rights letters and a capped native text, and rewrites per-subject ACL rows. Raw read-back verbs
 * are first compacted by implication. The compacted set is then split into access verbs and send
 * verbs, and each part is mapped on. All helpers are static, and the tests share no state.
 */
package org.welvelix.bluemind.mail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.SendMode;
import org.junit.jupiter.api.Test;

public class BlueMindAclsTest {

  /**
   * A read-back verb list collapses to the strongest verbs it holds; verbs implied by another verb are dropped, and the send verbs stay apart.
   */
  @Test
  public void testTheObservedReadBacksCompactToTheVerbsWritten() {
    // Read absorbs Freebusy, Invitation and Visible, so only Read survives.
    assertEquals(Set.of("Read"), BlueMindAcls.compact(List.of("Freebusy", "Invitation", "Read", "Visible")));
    assertEquals(Set.of("Write"), BlueMindAcls.compact(List.of("Freebusy", "Write", "Invitation", "Read", "Visible")));
    // Copying to a list checks the order as well: the access verb comes before the send verb.
    assertEquals(List.of("Write", "SendOnBehalf"),
                 List.copyOf(BlueMindAcls.compact(List.of("Freebusy", "Write", "Invitation", "Read", "Visible", "SendOnBehalf"))));
    // SendOnBehalf drops out because SendAs implies it.
    assertEquals(List.of("Write", "SendAs"),
                 List.copyOf(BlueMindAcls.compact(List.of("Freebusy", "Write", "Invitation", "Read", "Visible", "SendOnBehalf", "SendAs"))));
    // All absorbs every other verb here, including both send verbs, Manage and ReadExtended.
    assertEquals(Set.of("All"),
                 BlueMindAcls.compact(List.of("Freebusy", "Write", "SendOnBehalf", "Invitation", "SendAs", "All", "Read", "Visible", "Manage",
                                              "ReadExtended")));
    assertEquals(Set.of("Write"), BlueMindAcls.compact(List.of("Write", "Read")),
                 "tolerance by implication, not by a list");
    // A verb that no present verb implies stays, even one as weak as Freebusy.
    assertEquals(Set.of("Freebusy"), BlueMindAcls.compact(List.of("Freebusy")));
    assertEquals(Set.of(), BlueMindAcls.compact(List.of()));
  }

  @Test
  public void testImplicationIsTransitive() {
    // Write's set also holds Freebusy, Invitation and Visible, the verbs Read itself absorbs, so
    // implication is followed through Read.
    assertEquals(Set.of("Read", "Freebusy", "Invitation", "Visible"), BlueMindAcls.impliedBy("Write"));
    assertEquals(Set.of("SendOnBehalf"), BlueMindAcls.impliedBy("SendAs"));
    // an unrecognised verb implies nothing
    assertEquals(Set.of(), BlueMindAcls.impliedBy("Frobnicate"));
  }

  @Test
  public void testAPresetIsOneVerbTheSendVerbsAside() {
    // A preset comes out only when, with send verbs set aside, exactly one access verb remains and
    // it is Read or Write.
    assertEquals(DelegationPreset.READER, BlueMindAcls.presetOf(Set.of("Read")));
    assertEquals(DelegationPreset.EDITOR, BlueMindAcls.presetOf(Set.of("Write", "SendAs")));
    // A second access verb such as Manage or ReadExtended, All, or no access verb at all gives
    // CUSTOM.
    assertEquals(DelegationPreset.CUSTOM, BlueMindAcls.presetOf(Set.of("Write", "Manage")));
    assertEquals(DelegationPreset.CUSTOM, BlueMindAcls.presetOf(Set.of("ReadExtended", "Read")));
    assertEquals(DelegationPreset.CUSTOM, BlueMindAcls.presetOf(Set.of("All")));
    assertEquals(DelegationPreset.CUSTOM, BlueMindAcls.presetOf(Set.of("SendAs")));
    assertEquals(DelegationPreset.CUSTOM, BlueMindAcls.presetOf(Set.of()));

    // verbOf inverts presetOf for READER and EDITOR; CUSTOM and null have no single verb.
    assertEquals("Read", BlueMindAcls.verbOf(DelegationPreset.READER));
    assertEquals("Write", BlueMindAcls.verbOf(DelegationPreset.EDITOR));
    assertNull(BlueMindAcls.verbOf(DelegationPreset.CUSTOM));
    assertNull(BlueMindAcls.verbOf(null));
  }

  @Test
  public void testTheLettersOfAVerbSet() {
    // Read gives "lrp"; Write with SendAs gives "lrswipkxte".
    assertEquals(MailboxRights.of("lrp"), BlueMindAcls.lettersOf(Set.of("Read")));
    assertEquals(MailboxRights.of("lrswipkxte"), BlueMindAcls.lettersOf(Set.of("Write", "SendAs")));
    // The "a" letter comes from All or Manage, so Write plus Manage equals All.
    assertEquals(MailboxRights.of("lrswipkxtea"), BlueMindAcls.lettersOf(Set.of("All")));
    assertEquals(MailboxRights.of("lrswipkxtea"), BlueMindAcls.lettersOf(Set.of("Write", "Manage")));
    assertEquals(MailboxRights.of("a"), BlueMindAcls.lettersOf(Set.of("Manage")));
    // Verbs without letters, known or not, give NONE.
    assertEquals(MailboxRights.NONE, BlueMindAcls.lettersOf(Set.of("Freebusy", "Frobnicate")));
  }

  @Test
  public void testTheNativeForm() {
    // The unknown verb survives compaction and is placed after the known ones, not in input order;
    // verbs are joined with a comma and a space.
    assertEquals("Write, SendAs, Frobnicate", BlueMindAcls.nativeOf(BlueMindAcls.compact(List.of("Frobnicate", "SendAs", "Write"))));

    // the native form is capped at 200 characters
    final String longest = BlueMindAcls.nativeOf(Set.of("V".repeat(300)));
    // A 300-character verb is cut to the 200-character cap.
    assertEquals(200, longest.length());
  }

  @Test
  public void testVisibleAloneSharesNothingOfTheMailbox() {
    // Unlike compact, shareOf drops Visible when it would stand alone.
    assertEquals(Set.of(), BlueMindAcls.shareOf(List.of("Visible")));
    assertEquals(Set.of(), BlueMindAcls.shareOf(List.of()));
    assertEquals(Set.of("Read"), BlueMindAcls.shareOf(List.of("Freebusy", "Invitation", "Read", "Visible")));
    assertEquals(List.of("Write", "SendAs"),
                 List.copyOf(BlueMindAcls.shareOf(List.of("Visible", "Write", "Read", "SendOnBehalf", "SendAs"))));
    // Next to SendOnBehalf, Visible stays, since SendOnBehalf does not imply it.
    assertEquals(List.of("SendOnBehalf", "Visible"),
                 List.copyOf(BlueMindAcls.shareOf(List.of("Visible", "SendOnBehalf"))));
    assertEquals(Set.of("Freebusy"), BlueMindAcls.shareOf(List.of("Freebusy")));
  }

  @Test
  public void testRowsAreReplacedForOneSubjectOnly() {
    final List<BlueMindAclEntry> rows = List.of(new BlueMindAclEntry("owner", "All"), new BlueMindAclEntry("b", "Read"),
                                                new BlueMindAclEntry("meyer", "Write"), new BlueMindAclEntry("b", "Visible"));
    // bySubject gathers each subject's verbs from all of its rows, wherever they sit.
    assertEquals(Map.of("owner", Set.of("All"), "b", Set.of("Read", "Visible"), "meyer", Set.of("Write")),
                 BlueMindAcls.bySubject(rows));

    // replace removes every row of subject b and appends the new rows at the end in the compacted
    // order Write, SendAs; the other rows keep their relative order.
    assertEquals(List.of(new BlueMindAclEntry("owner", "All"), new BlueMindAclEntry("meyer", "Write"), new BlueMindAclEntry("b", "Write"),
                         new BlueMindAclEntry("b", "SendAs")),
                 BlueMindAcls.replace(rows, "b", List.of("SendAs", "Write")));
    // replacing with no verbs removes the subject's rows
    assertEquals(List.of(new BlueMindAclEntry("owner", "All"), new BlueMindAclEntry("meyer", "Write")),
                 BlueMindAcls.replace(rows, "b", List.of()));
  }

  @Test
  public void testTheAccessStandsApartFromTheSendVerbs() {
    final Set<String> held = BlueMindAcls.compact(List.of("SendOnBehalf", "Visible", "SendAs", "Read", "Freebusy", "Invitation", "Write"));
    assertEquals(List.of("Write", "SendAs"), List.copyOf(held));
    // accessVerbsOf removes the send verbs from a compacted set.
    assertEquals(List.of("Write"), List.copyOf(BlueMindAcls.accessVerbsOf(held)));
    // Set.of has no order, so the Manage, Read order comes from the method itself.
    assertEquals(List.of("Manage", "Read"), List.copyOf(BlueMindAcls.accessVerbsOf(Set.of("SendOnBehalf", "Read", "Manage"))));
    assertEquals(Set.of(), BlueMindAcls.accessVerbsOf(Set.of("SendAs")));

    // sendVerbOf maps a SendMode to its verb; NONE and null give null.
    assertEquals("SendAs", BlueMindAcls.sendVerbOf(SendMode.AS));
    assertEquals("SendOnBehalf", BlueMindAcls.sendVerbOf(SendMode.ON_BEHALF));
    assertNull(BlueMindAcls.sendVerbOf(SendMode.NONE));
    assertNull(BlueMindAcls.sendVerbOf(null));

    // The union is compacted, so SendOnBehalf falls under SendAs.
    assertEquals(List.of("Write", "SendAs"), List.copyOf(BlueMindAcls.union(Set.of("Write"), Set.of("SendAs", "SendOnBehalf"))));
    assertEquals(List.of("Read"), List.copyOf(BlueMindAcls.union(Set.of("Read"), Set.of())));
  }

  @Test
  public void testOnlyAllImpliesSending() {
    // Of the sets tested, only the one holding All counts as sending.
    assertTrue(BlueMindAcls.impliesSending(Set.of("All")));
    assertFalse(BlueMindAcls.impliesSending(Set.of("Write", "Manage", "ReadExtended")));
    assertFalse(BlueMindAcls.impliesSending(Set.of()));
  }

  @Test
  public void testWhatOneSubjectHolds() {
    final List<BlueMindAclEntry> rows = List.of(new BlueMindAclEntry("owner", "All"), new BlueMindAclEntry("b", "Read"),
                                                new BlueMindAclEntry("b", "SendOnBehalf"), new BlueMindAclEntry("b", "Visible"),
                                                new BlueMindAclEntry("b", "SendAs"));
    // heldBy compacts one subject's rows: Visible falls under Read and SendOnBehalf under SendAs.
    assertEquals(List.of("Read", "SendAs"), List.copyOf(BlueMindAcls.heldBy(rows, "b")));
    assertEquals(Set.of("All"), BlueMindAcls.heldBy(rows, "owner"));
    // A subject without rows holds nothing.
    assertEquals(Set.of(), BlueMindAcls.heldBy(rows, "c"));
  }

  @Test
  public void testAWholeMailboxShareIsAnAccessBeyondTheFootprint() {
    // wholeShareOf keeps only access beyond Visible, so send verbs and Visible alone give nothing.
    assertEquals(Set.of(), BlueMindAcls.wholeShareOf(List.of("Visible", "SendOnBehalf")));
    assertEquals(Set.of(), BlueMindAcls.wholeShareOf(List.of("SendAs")));
    assertEquals(Set.of(), BlueMindAcls.wholeShareOf(List.of()));
    assertEquals(Set.of("Read"), BlueMindAcls.wholeShareOf(List.of("Freebusy", "Invitation", "Read", "Visible", "SendOnBehalf")));
    // SendAs is set aside and only the access verb Write remains.
    assertEquals(Set.of("Write"), BlueMindAcls.wholeShareOf(List.of("Write", "SendAs")));

    // sendVerbsOf keeps only SendAs, because it implies SendOnBehalf.
    assertEquals(Set.of("SendAs"), BlueMindAcls.sendVerbsOf(List.of("Read", "SendAs", "SendOnBehalf")));
    assertEquals(Set.of(), BlueMindAcls.sendVerbsOf(List.of("Read", "Visible")));
  }
}
