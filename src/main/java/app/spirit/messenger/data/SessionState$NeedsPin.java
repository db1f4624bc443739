/*
 * A singleton state with no fields; any two instances are equal, hashing to one constant and
 * printing as NeedsPin.
 */
package app.spirit.messenger.data;

public final class SessionState$NeedsPin implements SessionState {
  public static final SessionState$NeedsPin INSTANCE = new SessionState$NeedsPin();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SessionState$NeedsPin)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return -623573326;
  }

  @Override
  public String toString() {
    return "NeedsPin";
  }
}
