/*
 * Checked exception carrying a CryptoFailure.Reason and using the reason's name as its message.
 */
package app.relay.crypto;

public final class CryptoFailure extends Exception {
    public final CryptoFailure.Reason reason;

    public CryptoFailure(CryptoFailure.Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    /*
     * Failure categories; the first nine mirror CryptoException subtypes, and NoSession and NoIdentity
     * are never produced by the mappings here.
     */
    public enum Reason {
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

        Reason() {
        }
    }
}
