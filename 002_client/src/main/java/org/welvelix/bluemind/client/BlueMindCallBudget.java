package org.welvelix.bluemind.client;

import java.time.Duration;

import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;

/**
 * The deadline shared by a group of requests run on the current thread.
 *
 * <p>Opened around a whole operation, it bounds all the requests under it together: what they spend is subtracted from the
 * deadline, and each may only use what is left.
 */
public final class BlueMindCallBudget implements AutoCloseable {

  private static final ThreadLocal<BlueMindCallBudget> CURRENT = new ThreadLocal<>();

  private final long endNanos;

  private final BlueMindCallBudget previous;

  private BlueMindCallBudget(long endNanos, BlueMindCallBudget previous) {
    this.endNanos = endNanos;
    this.previous = previous;
  }

  /**
   * Starts a budget for everything run under it. It never extends the one around: the inner scope may only shrink it.
   */
  public static BlueMindCallBudget start(Duration budget) {
    BlueMindCallBudget previous = CURRENT.get();

    // A null or negative budget counts as no time at all.
    long end = System.nanoTime() + (budget == null ? 0 : Math.max(0, budget.toNanos()));
    // Subtracting before comparing keeps the order right even if nanoTime wraps. Example: the
    // outer budget ends in 2 s and this one asks for 5 s, so this one ends in 2 s.
    if (previous != null && previous.endNanos - end < 0) {
      end = previous.endNanos;
    }

    BlueMindCallBudget opened = new BlueMindCallBudget(end, previous);
    CURRENT.set(opened);
    return opened;
  }

  @Override
  public void close() {
    // Closing restores the enclosing budget. The outermost close removes the entry, so no budget
    // is left on the thread.
    if (previous == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(previous);
    }
  }

  /**
   * The time left to the deadline, or {@code null} when no budget is open.
   */
  static Duration remaining() {
    BlueMindCallBudget budget = CURRENT.get();
    if (budget == null) {
      return null;
    }

    long left = budget.endNanos - System.nanoTime();
    // Past the deadline this answers ZERO, never a negative value, so bound can test isZero.
    return left <= 0 ? Duration.ZERO : Duration.ofNanos(left);
  }

  /**
   * What one request may spend: no more than its own timeout, and nothing at all once the deadline is reached.
   */
  static Duration bound(Duration timeout, String what) {
    Duration left = remaining();
    if (left == null) {
      return timeout;
    }
    if (left.isZero()) {
      throw new BlueMindBudgetExhaustedException("No time is left for " + what);
    }

    // Example: timeout 30 s with 5 s left gives 5 s. A null timeout under an open budget gets
    // whatever is left.
    return timeout != null && left.compareTo(timeout) >= 0 ? timeout : left;
  }

}
