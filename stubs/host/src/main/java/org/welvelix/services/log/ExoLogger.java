/*
 * Stand-in for the host platform's logger factory (org.welvelix.services.log),
 * so the add-on compiles and runs here: a logger named after a class is the
 * SLF4J logger of that class.
 */
package org.welvelix.services.log;

import org.slf4j.LoggerFactory;

/** Hands out the host's loggers. */
public final class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
