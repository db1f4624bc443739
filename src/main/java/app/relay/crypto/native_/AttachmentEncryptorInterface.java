/*
 * Declares a streaming encryptor contract: plaintext chunks go through push and come back
 * encrypted, and finish closes the stream and yields an AttachmentSealed. The key and header
 * methods expose the stream's file key and header bytes.
 */
package app.relay.crypto.native_;

/**
 * Streaming attachment encryptor.
 */
public interface AttachmentEncryptorInterface {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Feed plaintext; returns the encrypted bytes.
     */
    byte[] push(byte[] plaintext);

    /**
     * Close the stream.
     */
    AttachmentSealed finish();

    /**
     * The file key for this stream.
     */
    byte[] key();

    /**
     * The header bytes for this stream.
     */
    byte[] header();

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }
}
