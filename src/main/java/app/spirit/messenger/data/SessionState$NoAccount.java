/*
 * Stateless singleton session state: equality is by class alone, so every instance equals
 * INSTANCE, hashes to the same constant and prints as NoAccount.
 */
package app.spirit.messenger.data;

public final class SessionState$NoAccount implements SessionState {
  public static final SessionState$NoAccount INSTANCE = new SessionState$NoAccount();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SessionState$NoAccount)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return 464465778;
  }

  @Override
  public String toString() {
    return "NoAccount";
  }
}
