/*
 * Holds the native blinding state for one ticket and wraps three native calls: creation from a
 * sealing key and input, state export, and finalize. Each call maps a native CryptoException to
 * the CryptoFailure reason of the same name. A blinder is made either fresh, through the
 * two-argument constructor that Tickets.blind uses, or from exported bytes, through
 * TicketBlinder$Companion.resume. finalize then turns the evaluated bytes into the ticket.
 */
package app.relay.crypto;

import app.relay.crypto.native_.CryptoException;
import app.relay.crypto.native_.TicketBlinding;

import kotlin.NoWhenBranchMatchedException;

/// Client-side state of one blinded ticket, held until [finalize].
public final class TicketBlinder {

    /**
     * Every method here acts on this one handle, and the public field also exposes it to outside
     * callers.
     */
    public final TicketBlinding native_;

    public TicketBlinder(TicketBlinding native_) {
        this.native_ = native_;
    }

    /// Starts a blinding of [input] for the relay sealing key [spk].
    public TicketBlinder(byte[] spk, byte[] input) {
        // newBlinding runs first and may throw, so no TicketBlinder exists when the native side
        // rejects spk or input.
        this(newBlinding(spk, input));
    }

    /**
     * It is static so it can run inside the this(...) call before the object exists. It never
     * returns null, since every failure path throws.
     */
    private static TicketBlinding newBlinding(byte[] spk, byte[] input) {
        try {
            try {
                // The binding does not declare CryptoException; this lets the catch below compile.
                if (false) {
                    throw (CryptoException) null;
                }
                return new TicketBlinding(spk, input);
            } catch (CryptoException except) {
                // Each CryptoFailure is built from the reason alone, so the native exception is
                // not passed on as a cause.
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
                    // Reached only by an unmapped CryptoException subtype. The outer catch passes
                    // it on unchanged.
                    throw new NoWhenBranchMatchedException();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public final String toString() {
        // Prints a fixed string, so string conversion never shows the blinding state.
        return "TicketBlinder(redacted)";
    }

    /// Snapshot of the blinding state, for [TicketBlinder$Companion.resume].
    public final byte[] exportState() {
        // The outer catch also catches the CryptoFailure thrown below and rethrows it unchanged,
        // so exportState declares nothing.
        try {
            byte[] state;
            try {
                // The binding does not declare CryptoException; this lets the catch below compile.
                if (false) {
                    throw (CryptoException) null;
                }
                // The native bytes are returned as is, with no copy and no check on this side.
                state = native_.exportState();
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
                    throw new NoWhenBranchMatchedException();
                }
            }
            return state;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /// Unblinds [evaluated] and returns the ticket.
    public final byte[] finalize(byte[] evaluated) throws CryptoFailure {
        // Unlike the other methods, finalize has no outer catch and rethrow. It declares
        // CryptoFailure in its throws clause and lets any other throwable from the native call out
        // as it is.
        byte[] ticket;
        try {
            // The binding does not declare CryptoException; this lets the catch below compile.
            if (false) {
                throw (CryptoException) null;
            }
            // The ticket is the native result as is. The method returns only when this call
            // returns, because every catch branch throws.
            ticket = native_.finalize(evaluated);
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
                throw new NoWhenBranchMatchedException();
            }
        }
        return ticket;
    }

    /// Rethrows [thrown] as is, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Each class keeps its own private copy of this helper, so changing one copy leaves the
        // others unchanged.
        throw (T) thrown;
    }

    /*
     * Rebuilds a TicketBlinder from bytes saved earlier with TicketBlinder.exportState. The native
     * resume reads the bytes, native failures become the CryptoFailure reason of the same name, and
     * the result is wrapped through the one-argument constructor.
     */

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
}
