/*
 * Declares the per-peer session contract: encrypt turns plaintext into an OutboundEnvelope, and
 * decrypt turns an InboundEnvelope back into bytes. The exportState method serializes the session,
 * encrypted to a caller-supplied local key.
 */
package app.relay.crypto.native_;

/**
 * A negotiated session between two accounts.
 */
public interface CryptoSessionInterface {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Encrypt plaintext for the peer.
     */
    OutboundEnvelope encrypt(byte[] plaintext);

    /**
     * Decrypt an inbound envelope.
     */
    byte[] decrypt(InboundEnvelope envelope);

    /**
     * Serialize the session, encrypted to [localKey].
     */
    String exportState(byte[] localKey);

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }
}
