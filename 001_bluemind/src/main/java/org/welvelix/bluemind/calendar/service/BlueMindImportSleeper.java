package org.welvelix.bluemind.calendar.service;

import java.time.Duration;

/**
 * The pause between two polls of a BlueMind import, kept behind a seam so that it can be replaced.
 */
@FunctionalInterface
public interface BlueMindImportSleeper {

  /**
   * Blocks for the given span.
   *
   * @throws InterruptedException when the pause is cut short
   */
  void sleep(Duration delay) throws InterruptedException;

}
