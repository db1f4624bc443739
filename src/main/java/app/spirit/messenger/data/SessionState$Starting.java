/*
 * A field-less singleton state; type alone decides equality, and the constant hash plus fixed text
 * keep any instance interchangeable with INSTANCE.
 */
package app.spirit.messenger.data;

public final class SessionState$Starting implements SessionState {
  public static final SessionState$Starting INSTANCE = new SessionState$Starting();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SessionState$Starting)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return -173336262;
  }

  @Override
  public String toString() {
    return "Starting";
  }
}
