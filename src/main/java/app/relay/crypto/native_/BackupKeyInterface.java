/*
 * Declares a backup key contract: seal and open are inverse transforms over byte arrays, and
 * writeSecret and exportWrapped give the secret as text, either plain or wrapped with a
 * passphrase. The locator method gives a lookup identifier for the key.
 */
package app.relay.crypto.native_;

/**
 * Encryption key for backups.
 */
public interface BackupKeyInterface {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Seal data with this key.
     */
    byte[] seal(byte[] plaintext);

    /**
     * Inverse of [BackupKey.seal].
     */
    byte[] open(byte[] ciphertext);

    /**
     * Secret material in text form.
     */
    String writeSecret();

    /**
     * Secret wrapped with a passphrase.
     */
    String exportWrapped(byte[] passphrase);

    /**
     * Lookup identifier for this key.
     */
    String locator();

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }
}
