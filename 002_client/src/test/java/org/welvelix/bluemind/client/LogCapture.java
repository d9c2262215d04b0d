/*
 * Test helper that attaches itself as a java.util.logging handler to one named logger. The
 * constructor opens the logger to every level and registers the handler, publish appends each
 * record's formatted message, and close undoes both. Lines go into a synchronized list so records
 * logged from other threads are kept, and lines() returns a snapshot copy. Use it in
 * try-with-resources, since until close the logger stays at Level.ALL with this handler attached.
 */
package org.welvelix.bluemind.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Collects the rendered messages of one named logger, and the messages of
 * their throwables, in the order they were logged. Closing it detaches it and
 * restores the logger's previous level.
 */
final class LogCapture extends Handler implements AutoCloseable {

  private final Logger logger;

  private final Level previous;

  private final SimpleFormatter formatter = new SimpleFormatter();

  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

  LogCapture(String name) {
    this.logger = Logger.getLogger(name);
    // Null when the logger inherits its level; restoring null returns it to inheriting.
    this.previous = logger.getLevel();
    // Let every level through while attached.
    logger.setLevel(Level.ALL);
    setLevel(Level.ALL);
    // Records still go on to the parent loggers' handlers as well, since this only adds a handler
    // and leaves parent handling as it was.
    logger.addHandler(this);
  }

  /** The rendered lines, in the order they were logged. */
  List<String> lines() {
    // A synchronized list must be locked while it is copied.
    synchronized (lines) {
      return new ArrayList<>(lines);
    }
  }

  @Override
  public void publish(LogRecord record) {
    // Only the message with its parameters filled in, without timestamp or level.
    lines.add(formatter.formatMessage(record));
    // A throwable adds a second line after its record's message, so one logged failure yields two
    // entries.
    if (record.getThrown() != null) {
      // valueOf records a null message as "null" rather than failing.
      lines.add(String.valueOf(record.getThrown().getMessage()));
    }
  }

  @Override
  public void flush() {
    // Nothing is buffered behind this handler.
  }

  @Override
  public void close() {
    logger.removeHandler(this);
    logger.setLevel(previous);
  }
}
