/*
 * A found backup bundled with its username, payload, the cipher that opens it and a flag for
 * wiping after ten wrong PINs; with no equals override, instances compare by identity.
 */
package app.spirit.messenger.data;

import app.relay.crypto.BackupCipher;
import app.spirit.identity.BackupPayload;

/**
 * A backup was found and can be opened with the given cipher.
 */
public final class RestorePreparation$Ready implements RestorePreparation {
  public final String username;
  public final BackupPayload payload;
  public final BackupCipher cipher;
  public final boolean wipeAfterTenWrongPins;

  public RestorePreparation$Ready(String username, BackupPayload payload, BackupCipher cipher, boolean wipeAfterTenWrongPins) {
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
