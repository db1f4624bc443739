/*
 * Rebuilds a TicketBlinder from bytes saved earlier with TicketBlinder.exportState. The native
 * resume reads the bytes, native failures become the CryptoFailure reason of the same name, and
 * the result is wrapped through the one-argument constructor.
 */
package app.relay.crypto;

import app.relay.crypto.native_.CryptoException;
import app.relay.crypto.native_.TicketBlinding;

import kotlin.NoWhenBranchMatchedException;

public abstract class TicketBlinder$Companion {

    /// Resumes a blinder from the bytes of [TicketBlinder.exportState].
    /// Native failures surface as [CryptoFailure].
    public static TicketBlinder resume(byte[] state) {
        try {
            TicketBlinding blinding;
            try {
                // The binding does not declare CryptoException; this lets the catch below compile.
                if (false) {
                    throw (CryptoException) null;
                }
                // The bytes are handed over with no length or format check on this side. Whatever
                // the native side rejects arrives as a CryptoException subtype.
                blinding = TicketBlinding.Companion.resume(state);
            } catch (CryptoException except) {
                if (except instanceof CryptoException.InvalidInput) {
                    throw new CryptoFailure(CryptoFailure$Reason.InvalidInput);
                } else if (except instanceof CryptoException.MessageTooLarge) {
                    throw new CryptoFailure(CryptoFailure$Reason.MessageTooLarge);
                } else if (except instanceof CryptoException.BadSignature) {
                    throw new CryptoFailure(CryptoFailure$Reason.BadSignature);
                } else if (except instanceof CryptoException.IdentityMismatch) {
                    throw new CryptoFailure(CryptoFailure$Reason.IdentityMismatch);
                } else if (except instanceof CryptoException.SessionSetupFailed) {
                    throw new CryptoFailure(CryptoFailure$Reason.SessionSetupFailed);
                } else if (except instanceof CryptoException.EncryptionFailed) {
                    throw new CryptoFailure(CryptoFailure$Reason.EncryptionFailed);
                } else if (except instanceof CryptoException.DecryptionFailed) {
                    throw new CryptoFailure(CryptoFailure$Reason.DecryptionFailed);
                } else if (except instanceof CryptoException.EnvelopeMismatch) {
                    throw new CryptoFailure(CryptoFailure$Reason.EnvelopeMismatch);
                } else if (except instanceof CryptoException.StateUnreadable) {
                    throw new CryptoFailure(CryptoFailure$Reason.StateUnreadable);
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            }
            // Uses the one-argument constructor, so newBlinding does not run and no new blinding
            // is started.
            return new TicketBlinder(blinding);
        } catch (Throwable undeclared) {
            // Passes CryptoFailure and NoWhenBranchMatchedException through with their types
            // unchanged, so resume needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    /// Rethrows [thrown] as is, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast keeps the throwable's real type, and the return value is never made.
        throw (T) thrown;
    }
}
