/*
 * Declares a streaming decryptor contract: callers push encrypted chunks, get back the bytes
 * decrypted so far, and then call finish to close the stream.
 */
package app.relay.crypto.native_;

/**
 * Streaming attachment decryptor.
 */
public interface AttachmentDecryptorInterface {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Decrypt the bytes pushed so far.
     */
    byte[] push(byte[] encrypted);

    /**
     * Close the stream.
     */
    void finish();

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }
}
