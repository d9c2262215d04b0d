package org.welvelix.bluemind.constant;

/**
 * ORDER evaluates to -2147483548, which keeps these plugins near the lowest possible int.
 */
public final class BlueMindPrecedence {

  /**
   * Registration order of the BlueMind plugins: 100 above the lowest possible int.
   */
  public static final int ORDER = Integer.MIN_VALUE + 100;

  private BlueMindPrecedence() {
  }
}
