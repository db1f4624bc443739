/*
 * Declares an account contract that covers identity, prekeys and session setup. An initiator
 * passes a peer's PreKeyBundle to startSession and gets a CryptoSession. A responder passes the
 * first InboundEnvelope to acceptSession, which yields an AcceptedSession holding a session and a
 * payload. Prekey bundles come from publishPrekeys_WZ4Q5Ns in batches or one at a time from
 * rotateFallbackPrekey, and exportState serializes the account encrypted to a local key.
 */
package app.relay.crypto.native_;

import java.util.List;

/**
 * An account holding identity keys and prekeys.
 */
public interface CryptoAccountInterface {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Long-term public identity.
     */
    PublicIdentity publicIdentity();

    /**
     * Publish a batch of prekey bundles.
     */
    List<PreKeyBundle> publishPrekeys_WZ4Q5Ns(int count);

    /**
     * Rotate the fallback prekey.
     */
    PreKeyBundle rotateFallbackPrekey();

    /**
     * Initiate a session to a peer using their published prekey bundle.
     */
    CryptoSession startSession(PreKeyBundle bundle, String theirSessionId);

    /**
     * Accept an inbound envelope to open the matching session.
     */
    AcceptedSession acceptSession(InboundEnvelope envelope, String theirSessionId);

    /**
     * Sign an identity request body.
     */
    String signIdentityRequest(byte[] body);

    /**
     * Serialize the account, encrypted to [localKey].
     */
    String exportState(byte[] localKey);

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }
    }
}
