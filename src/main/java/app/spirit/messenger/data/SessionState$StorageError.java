/*
 * Field-less singleton session state whose equals checks only the class, so all instances are
 * equal, share one constant hash and print as StorageError.
 */
package app.spirit.messenger.data;

public final class SessionState$StorageError implements SessionState {
  public static final SessionState$StorageError INSTANCE = new SessionState$StorageError();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SessionState$StorageError)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return -1222369209;
  }

  @Override
  public String toString() {
    return "StorageError";
  }
}
