/*
 * The end-to-end crypto a messenger account needs: its identity, contact fingerprints, session
 * setup in both directions and encryption of outgoing messages. Failures surface as CryptoFailure.
 */
package app.relay.crypto;

public interface EncryptionEngine {
    PublicIdentity contactIdentity(String ed25519, String curve25519);

    PublicIdentity createIdentity();

    PublicIdentity publicIdentity();

    String signIdentityRequest(byte[] request);

    SessionHandle establishOutboundSession(ContactKeys keys, PreKeyBundle bundle);

    SessionSetupResult receiveSessionSetup(ContactKeys keys, ReceivedEnvelope envelope);

    SessionHandle existingSession(String contactId);

    EncryptedEnvelope encrypt(SessionHandle handle, PlainMessage message);
}
