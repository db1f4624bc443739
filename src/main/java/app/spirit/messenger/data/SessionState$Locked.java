/*
 * Stateless singleton state; equals accepts any instance of the class, with a fixed hash and the
 * name as its text, so copies match INSTANCE.
 */
package app.spirit.messenger.data;

public final class SessionState$Locked implements SessionState {
  public static final SessionState$Locked INSTANCE = new SessionState$Locked();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SessionState$Locked)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return -736992636;
  }

  @Override
  public String toString() {
    return "Locked";
  }
}
