/*
 * A failed backup lookup that carries its message; equality and hashing both go by that message
 * alone, so two failures with the same text compare equal and hash alike.
 */
package app.spirit.messenger.data;

/**
 * The backup lookup failed with the given message.
 */
public final class RestorePreparation$Failed implements RestorePreparation {
  public final String message;

  public RestorePreparation$Failed(String message) {
    this.message = message;
  }

  @Override
  public boolean equals(Object other) {
    // Identity returns true at once; otherwise type, then message, decide.
    if (this != other) {
    if (!(other instanceof RestorePreparation$Failed)) return false;
    if (!this.message.equals(((RestorePreparation$Failed) other).message)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return this.message.hashCode();
  }

  @Override
  public String toString() {
    return ("Failed(message="
        + this.message
        + ")");
  }
}
