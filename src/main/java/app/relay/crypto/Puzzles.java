/*
 * Checks the size of a puzzle request, passes it to the native solver and turns any native
 * CryptoException into a CryptoFailure whose reason has the same name. Everything thrown inside
 * solve, the bounds error included, goes through rethrow with its type unchanged, so solve
 * declares no checked exceptions.
 */
package app.relay.crypto;

import app.relay.crypto.native_.CryptoException;
import app.relay.crypto.native_.Relay_cryptoKt;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

/// Wrapper over the native puzzle solver.
/// Solves [count] puzzles for [prefix] at [maxLevel].
public final class Puzzles {

    /**
     * solve is static and never reads this instance.
     */
    public static final Puzzles INSTANCE = new Puzzles();

    /// Solves [count] puzzles. Requires `1 <= count < 65` and
    /// `0 <= maxLevel < 29`; throws [IllegalArgumentException] otherwise.
    /// Native failures surface as [CryptoFailure].
    public static List solve(String prefix, int count, int maxLevel) {
        try {
            List nativeSolved;
            // Both bounds are half-open. Count 64 with maxLevel 28 passes, while count 0, count 65
            // or maxLevel -1 takes the else branch before any native call.
            if (1 <= count && count < 65 && maxLevel >= 0 && maxLevel < 29) {
                try {
                    // The binding does not declare CryptoException; this lets the catch below compile.
                    if (false) {
                        throw (CryptoException) null;
                    }
                    // The native list is returned as is, with no copy and no check of its size
                    // against count.
                    nativeSolved = Relay_cryptoKt.solvePuzzles_BltQuoY(prefix, count, maxLevel);
                } catch (CryptoException except) {
                    // Each native subtype maps to the reason of the same name. A subtype with no
                    // branch here ends in NoWhenBranchMatchedException instead.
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
            } else {
                throw new IllegalArgumentException("unreasonable puzzle size");
            }
            return nativeSolved;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /// Rethrows [thrown] as is, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the throwable leave with its real type. The RuntimeException return
        // type exists only so callers can write throw rethrow(...).
        throw (T) thrown;
    }
}
