/*
 * Checked exception carrying a CryptoFailure$Reason and using the reason's name as its message.
 */
package app.relay.crypto;

public final class CryptoFailure extends Exception {
    public final CryptoFailure$Reason reason;

    public CryptoFailure(CryptoFailure$Reason reason) {
        super(reason.name());
        this.reason = reason;
    }
}
