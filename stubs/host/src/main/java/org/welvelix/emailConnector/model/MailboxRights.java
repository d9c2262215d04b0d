/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.Arrays;

/** IMAP access rights (RFC 4314 letters); two rights are equal when they hold the same letters. */
public final class MailboxRights {

  public static final MailboxRights NONE = of("");

  private final String letters;

  private final String sorted;

  private MailboxRights(String letters) {
    this.letters = letters;
    char[] chars = letters.toCharArray();
    Arrays.sort(chars);
    this.sorted = new String(chars);
  }

  /** The rights the letters name, each letter once; null holds none. */
  public static MailboxRights of(String letters) {
    StringBuilder distinct = new StringBuilder();
    if (letters != null) {
      letters.chars().filter(letter -> distinct.indexOf(String.valueOf((char) letter)) < 0)
          .forEach(letter -> distinct.append((char) letter));
    }
    return new MailboxRights(distinct.toString());
  }

  public String letters() {
    return letters;
  }

  /** Whether every letter of the other rights is held here. */
  public boolean covers(MailboxRights other) {
    return other.letters.chars().allMatch(letter -> letters.indexOf(letter) >= 0);
  }

  /** Whether deleted messages may be expunged (letter e). */
  public boolean canExpunge() {
    return letters.indexOf('e') >= 0;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MailboxRights rights && sorted.equals(rights.sorted);
  }

  @Override
  public int hashCode() {
    return sorted.hashCode();
  }

  @Override
  public String toString() {
    return letters;
  }
}
