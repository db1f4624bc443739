/*
 * Rebuilds a native CryptoAccount from saved state and wraps it in an OrderAccount. fromBackup takes
 * one combined array made of a 32-byte key followed by ASCII state, while restore takes the state
 * string and the key separately. Native CryptoException subtypes become CryptoFailure with the
 * matching Reason; fromBackup declares it, and restore throws it undeclared through sneakyThrow.
 */
package app.relay.crypto;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.startup.StartupException;

import app.relay.crypto.native_.CryptoAccount;
import app.relay.crypto.native_.CryptoException;

import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda0;

public final class OrderAccount {
    /** The native account; typed Any for callers that cast it back to CryptoAccount. */
    public final Object account;
    public final Object lock = new Object();

    public OrderAccount(CryptoAccount account) {
        this.account = account;
    }

    /** The account's state pickled under a copy of [key]. */
    public String export(byte[] key) throws CryptoFailure {
        try {
            return ((CryptoAccount) account).exportState(Arrays.copyOf(key, key.length));
        } catch (CryptoException e) {
            throw new CryptoFailure(CryptoFailure.Reason.valueOf(e.getClass().getSimpleName()));
        }
    }

    /** A fresh 32-byte key followed by the ASCII state pickled under it, the form fromBackup reads. */
    public byte[] exportForBackup() throws CryptoFailure {
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        try {
            return ArraysKt.plus(key, export(key).getBytes(Charsets.US_ASCII));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** The account's printable Ed25519 signature of [body]. */
    public String sign(byte[] body) throws CryptoFailure {
        try {
            return ((CryptoAccount) account).signIdentityRequest(Arrays.copyOf(body, body.length));
        } catch (CryptoException e) {
            throw new CryptoFailure(CryptoFailure.Reason.valueOf(e.getClass().getSimpleName()));
        }
    }


    // The backup holds the key in its first KEY_SIZE bytes, followed by the ASCII account state.
    public static OrderAccount fromBackup(final byte[] stateCipher) throws CryptoFailure {
        // Example: a 100-byte backup gives key bytes 0 to 31 and 68 bytes of state starting at
        // offset 32. A backup of 32 bytes or fewer has no state and goes to the else branch.
        final int KEY_SIZE = 32;
        if (stateCipher.length > KEY_SIZE) {
            byte[] key = ArraysKt.copyOfRange(stateCipher, 0, KEY_SIZE);
            try {
                // A second copy goes to the native restore, so the finally block, which wipes only
                // key, does not clear the bytes handed over here; stateCipher itself is never
                // wiped.
                byte[] secret = Arrays.copyOf(key, key.length);
                int length = stateCipher.length - KEY_SIZE;
                // Decoding uses US_ASCII, so any byte above 0x7F becomes the charset's replacement
                // character instead of failing.
                Charset usAscii = Charsets.US_ASCII;
                CryptoAccount account = CryptoAccount.Companion.restore(new String(stateCipher, KEY_SIZE, length, usAscii), secret);
                return new OrderAccount(account);
            } catch (CryptoException cryptoException) {
                CryptoFailure.Reason reason;
                if (cryptoException instanceof CryptoException.InvalidInput) {
                    reason = CryptoFailure.Reason.InvalidInput;
                } else if (cryptoException instanceof CryptoException.MessageTooLarge) {
                    reason = CryptoFailure.Reason.MessageTooLarge;
                } else if (cryptoException instanceof CryptoException.BadSignature) {
                    reason = CryptoFailure.Reason.BadSignature;
                } else if (cryptoException instanceof CryptoException.IdentityMismatch) {
                    reason = CryptoFailure.Reason.IdentityMismatch;
                } else if (cryptoException instanceof CryptoException.SessionSetupFailed) {
                    reason = CryptoFailure.Reason.SessionSetupFailed;
                } else if (cryptoException instanceof CryptoException.EncryptionFailed) {
                    reason = CryptoFailure.Reason.EncryptionFailed;
                } else if (cryptoException instanceof CryptoException.DecryptionFailed) {
                    reason = CryptoFailure.Reason.DecryptionFailed;
                } else if (cryptoException instanceof CryptoException.EnvelopeMismatch) {
                    reason = CryptoFailure.Reason.EnvelopeMismatch;
                } else if (cryptoException instanceof CryptoException.StateUnreadable) {
                    reason = CryptoFailure.Reason.StateUnreadable;
                } else {
                    // An unlisted subtype throws StartupException instead of CryptoFailure.
                    throw new StartupException();
                }
                throw new CryptoFailure(reason);
            } finally {
                // Runs after the OrderAccount is built or after a failure, so the extracted key is
                // zeroed on every path through the try.
                Arrays.fill(key, 0, key.length, (byte) 0);
            }
        } else {
            // Reached when the backup holds no bytes beyond the key.
            _UtilJvmKt$$ExternalSyntheticLambda0.m$1("state missing");
        }
        return null;
    }


    /**
     * The key is copied before the native call, so the caller keeps its own array and stays
     * responsible for wiping it.
     */
    public static OrderAccount restore(String pickle, byte[] key) {
        CryptoAccount cryptoAccount;

        try {
            cryptoAccount = CryptoAccount.Companion.restore(pickle, Arrays.copyOf(key, key.length));
        } catch (CryptoException cryptoException) {
            CryptoFailure.Reason reason;
            if (cryptoException instanceof CryptoException.InvalidInput) {
                reason = CryptoFailure.Reason.InvalidInput;
            } else if (cryptoException instanceof CryptoException.MessageTooLarge) {
                reason = CryptoFailure.Reason.MessageTooLarge;
            } else if (cryptoException instanceof CryptoException.BadSignature) {
                reason = CryptoFailure.Reason.BadSignature;
            } else if (cryptoException instanceof CryptoException.IdentityMismatch) {
                reason = CryptoFailure.Reason.IdentityMismatch;
            } else if (cryptoException instanceof CryptoException.SessionSetupFailed) {
                reason = CryptoFailure.Reason.SessionSetupFailed;
            } else if (cryptoException instanceof CryptoException.EncryptionFailed) {
                reason = CryptoFailure.Reason.EncryptionFailed;
            } else if (cryptoException instanceof CryptoException.DecryptionFailed) {
                reason = CryptoFailure.Reason.DecryptionFailed;
            } else if (cryptoException instanceof CryptoException.EnvelopeMismatch) {
                reason = CryptoFailure.Reason.EnvelopeMismatch;
            } else if (cryptoException instanceof CryptoException.StateUnreadable) {
                reason = CryptoFailure.Reason.StateUnreadable;
            } else {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return null;
            }
            // Lets CryptoFailure escape although restore declares no throws clause.
            throw sneakyThrow(new CryptoFailure(reason));
        }
        return new OrderAccount(cryptoAccount);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
