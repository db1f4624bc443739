/*
 * Failure categories; the first nine mirror CryptoException subtypes, and NoSession and NoIdentity
 * are never produced by the mappings here.
 */
package app.relay.crypto;

public enum CryptoFailure$Reason {
    InvalidInput,
    MessageTooLarge,
    BadSignature,
    IdentityMismatch,
    SessionSetupFailed,
    EncryptionFailed,
    DecryptionFailed,
    EnvelopeMismatch,
    StateUnreadable,
    NoSession,
    NoIdentity;

    CryptoFailure$Reason() {
    }
}
