/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** The named access levels a mailbox or folder is shared with. */
public enum DelegationPreset {
  READER,
  EDITOR,
  CUSTOM;

  /**
   * The preset some IMAP rights stand for: a reader sees and marks messages seen only, an
   * editor also writes, and anything else, administration included, is custom.
   */
  public static DelegationPreset fromRights(MailboxRights rights) {
    if (rights == null || rights.letters().indexOf('a') >= 0) {
      return CUSTOM;
    }
    if (rights.covers(MailboxRights.of("lrswit"))) {
      return EDITOR;
    }
    boolean writes = rights.letters().chars().anyMatch(letter -> "witekx".indexOf(letter) >= 0);
    return rights.covers(MailboxRights.of("lrs")) && !writes ? READER : CUSTOM;
  }
}
