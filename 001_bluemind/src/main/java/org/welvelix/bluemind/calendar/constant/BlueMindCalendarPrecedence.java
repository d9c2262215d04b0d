package org.welvelix.bluemind.calendar.constant;

import org.springframework.core.Ordered;

/** The order of the BlueMind calendar channels. */
public final class BlueMindCalendarPrecedence {

  /** Near the highest precedence, leaving room for a hundred orders before it. */
  public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 100;

  /**
   * Private, so the holder is never instantiated.
   */
  private BlueMindCalendarPrecedence() {
    // a constants holder
  }

}
