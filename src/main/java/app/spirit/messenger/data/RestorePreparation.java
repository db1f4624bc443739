package app.spirit.messenger.data;

import app.relay.crypto.BackupCipher;
import app.spirit.identity.BackupPayload;

/** Whether a backup for this username exists, and how to decrypt it. */
public interface RestorePreparation {
  /*
   * A failed backup lookup that carries its message; equality and hashing both go by that message
   * alone, so two failures with the same text compare equal and hash alike.
   */
  /**
   * The backup lookup failed with the given message.
   */
  final class Failed implements RestorePreparation {
    public final String message;

    public Failed(String message) {
      this.message = message;
    }

    @Override
    public boolean equals(Object other) {
      // Identity returns true at once; otherwise type, then message, decide.
      if (this != other) {
      if (!(other instanceof Failed)) return false;
      if (!this.message.equals(((Failed) other).message)) return false;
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

  /*
   * A stateless singleton for a lookup that found no backup; equals accepts any instance of the
   * type, and the hash and text are constants, so every instance behaves as INSTANCE.
   */
  /**
   * No backup was found for the username.
   */
  final class NotFound implements RestorePreparation {
    public static final NotFound INSTANCE = new NotFound();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof NotFound)) return false;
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

  /*
   * A found backup bundled with its username, payload, the cipher that opens it and a flag for
   * wiping after ten wrong PINs; with no equals override, instances compare by identity.
   */
  /**
   * A backup was found and can be opened with the given cipher.
   */
  final class Ready implements RestorePreparation {
    public final String username;
    public final BackupPayload payload;
    public final BackupCipher cipher;
    public final boolean wipeAfterTenWrongPins;

    public Ready(String username, BackupPayload payload, BackupCipher cipher, boolean wipeAfterTenWrongPins) {
      this.username = username;
      this.payload = payload;
      this.cipher = cipher;
      this.wipeAfterTenWrongPins = wipeAfterTenWrongPins;
    }

    @Override
    public String toString() {
      // Prints only the username, keeping payload and cipher out of the text.
      return "RestorePreparation.Ready(@" + username + ")";
    }
  }
}
