package org.welvelix.bluemind.calendar.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Announces, once per bean name and per JVM, that the calendar host uses a BlueMind add-on bean.
 */
public final class FirstUse {

  private static final Log LOG          = ExoLogger.getLogger(FirstUse.class);

  /** Bean names already announced on this node. */
  private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();

  private FirstUse() {
  }

  /**
   * Logs at INFO level the bean used for BlueMind, only at the first call for that bean name.
   */
  public static void announce(String beanName, String role) {
    // Set.add is atomic on this concurrent key set, so simultaneous first calls log once; a null
    // bean name throws NullPointerException.
    if (ANNOUNCED.add(beanName)) {
      LOG.info("The calendar host uses the BlueMind add-on's {} ({}) for BlueMind", role, beanName);
    }
  }
}
