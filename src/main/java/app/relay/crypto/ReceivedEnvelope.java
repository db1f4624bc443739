/*
 * Holds one native inbound envelope, and its string form shows only the envelope's id.
 */
package app.relay.crypto;

import app.relay.crypto.native_.InboundEnvelope;
import app.relay.crypto.native_.CryptoException;
import kotlin.NoWhenBranchMatchedException;

/// Wrapper around a native inbound envelope handle.
public final class ReceivedEnvelope {

    public final InboundEnvelope native_;

    public ReceivedEnvelope(InboundEnvelope native_) {
        this.native_ = native_;
    }

    @Override
    public final String toString() {
        return "ReceivedEnvelope(id=" + native_.id() + ")";
    }

    /*
     * Builds a ReceivedEnvelope by having the native side parse a wire string together with the
     * sender's key, then wraps the result. Native failures are mapped by subtype to the CryptoFailure
     * reason of the same name. Everything thrown passes through rethrow with its type unchanged, so
     * fromWire needs no throws clause.
     */

    /// Parses an envelope from [wire] and [senderSpk].
    /// Native failures surface as [CryptoFailure].
    public static ReceivedEnvelope fromWire(String wire, String senderSpk) {
        try {
            InboundEnvelope envelope;
            try {
                // The binding does not declare CryptoException; this lets the catch below compile.
                if (false) {
                    throw (CryptoException) null;
                }
                // Neither string is checked on this side, so any rejection comes back from the
                // native call as a CryptoException subtype.
                envelope = InboundEnvelope.Companion.fromWire(wire, senderSpk);
            } catch (CryptoException except) {
                if (except instanceof CryptoException.InvalidInput) {
                    throw new CryptoFailure(CryptoFailure.Reason.InvalidInput);
                } else if (except instanceof CryptoException.MessageTooLarge) {
                    throw new CryptoFailure(CryptoFailure.Reason.MessageTooLarge);
                } else if (except instanceof CryptoException.BadSignature) {
                    throw new CryptoFailure(CryptoFailure.Reason.BadSignature);
                } else if (except instanceof CryptoException.IdentityMismatch) {
                    throw new CryptoFailure(CryptoFailure.Reason.IdentityMismatch);
                } else if (except instanceof CryptoException.SessionSetupFailed) {
                    throw new CryptoFailure(CryptoFailure.Reason.SessionSetupFailed);
                } else if (except instanceof CryptoException.EncryptionFailed) {
                    throw new CryptoFailure(CryptoFailure.Reason.EncryptionFailed);
                } else if (except instanceof CryptoException.DecryptionFailed) {
                    throw new CryptoFailure(CryptoFailure.Reason.DecryptionFailed);
                } else if (except instanceof CryptoException.EnvelopeMismatch) {
                    throw new CryptoFailure(CryptoFailure.Reason.EnvelopeMismatch);
                } else if (except instanceof CryptoException.StateUnreadable) {
                    throw new CryptoFailure(CryptoFailure.Reason.StateUnreadable);
                } else {
                    // Reached only by a CryptoException subtype with no branch above. It escapes
                    // as NoWhenBranchMatchedException, not as a CryptoFailure.
                    throw new NoWhenBranchMatchedException();
                }
            }
            // Reached only when the native parse returned, so no ReceivedEnvelope is ever made for
            // rejected input.
            return new ReceivedEnvelope(envelope);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /// Rethrows [thrown] as is, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked generic cast lets any Throwable leave without a throws clause. The
        // RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
