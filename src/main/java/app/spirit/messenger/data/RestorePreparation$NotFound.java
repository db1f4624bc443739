/*
 * A stateless singleton for a lookup that found no backup; equals accepts any instance of the
 * type, and the hash and text are constants, so every instance behaves as INSTANCE.
 */
package app.spirit.messenger.data;

/**
 * No backup was found for the username.
 */
public final class RestorePreparation$NotFound implements RestorePreparation {
  public static final RestorePreparation$NotFound INSTANCE = new RestorePreparation$NotFound();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof RestorePreparation$NotFound)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return 559800411;
  }

  @Override
  public String toString() {
    return "NotFound";
  }
}
