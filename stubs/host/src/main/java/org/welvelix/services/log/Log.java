/*
 * Stand-in for the host platform's logger type (org.welvelix.services.log), so
 * the add-on compiles and runs here. It hands every line to SLF4J.
 */
package org.welvelix.services.log;

import org.slf4j.Logger;

/** The host's logger: {@code {}} placeholders, a trailing Throwable logged as the exception. */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void warn(String format, Object... args) {
    logger.warn(format, args);
  }
}
