/*
 * Holds one fixed snapshot of background-check counters and last-event values; every field is
 * final and is set once in the constructor.
 */
package app.spirit.messenger.ui;

public final class BackgroundCounts {
  public final long checks;
  public final long notified;
  public final long lastCheckAt;
  public final String lastOutcome;
  public final long lastNotifiedAt;

  /**
   * Arguments arrive in a different order from the fields, with lastNotifiedAt before lastOutcome,
   * so callers must follow the parameter order.
   */
  public BackgroundCounts(
      long checks, long notified, long lastCheckAt, long lastNotifiedAt, String lastOutcome) {
    this.checks = checks;
    this.notified = notified;
    this.lastCheckAt = lastCheckAt;
    this.lastOutcome = lastOutcome;
    this.lastNotifiedAt = lastNotifiedAt;
  }
}
