/*
 * Wraps a native BackupKey so callers can seal and open byte arrays and export the key wrapped for
 * a recipient public key. Each native CryptoException subtype is translated into a CryptoFailure
 * whose Reason has the same name, so callers only deal with one exception type. The instance owns
 * its key: close() calls destroy on it, so seal, open and exportWrapped are meant to be used
 * before close.
 */
package app.relay.crypto;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.relay.crypto.native_.BackupKey;
import app.relay.crypto.native_.CryptoException;

import java.util.Arrays;
import androidx.startup.StartupException;
import java.text.Normalizer;
import kotlin.text.Charsets;

public final class BackupCipher implements AutoCloseable {
    /**
     * Stored as given, not copied, so any other holder of the same BackupKey sees it destroyed
     * once close runs.
     */
    public final BackupKey key;

    public BackupCipher(BackupKey key) {
        this.key = key;
    }

    /**
     * Hands the native seal a fresh copy of the input, so nothing the native side does to its
     * argument reaches the caller's array.
     */
    public final byte[] seal(byte[] bytes) {
        byte[] sealed;
        try {
            sealed = this.key.seal(Arrays.copyOf(bytes, bytes.length));
        } catch (CryptoException cryptoException) {
            CryptoFailure.Reason reason;
            // Each subtype maps to the Reason of the same name; NoSession and NoIdentity are never
            // produced by this mapping.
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
            // sneakyThrow lets the checked CryptoFailure leave seal although seal declares no
            // throws clause, so the compiler will not remind callers to catch it.
            throw sneakyThrow(new CryptoFailure(reason));
        }
        return sealed;
    }

    /**
     * Unlike seal, the envelope array is passed to the native open as is, without a copy.
     */
    public final byte[] open(byte[] envelopeBytes) {
        byte[] opened;

        try {
            opened = this.key.open(envelopeBytes);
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
            throw sneakyThrow(new CryptoFailure(reason));
        }

        return opened;
    }
    /**
     * Declares CryptoFailure, so the mapped failure is thrown directly rather than through
     * sneakyThrow; the recipient key is copied before the native call.
     */
    public final String exportWrapped(byte[] recipientPublicKey) throws CryptoFailure {
        try {
            return this.key.exportWrapped(Arrays.copyOf(recipientPublicKey, recipientPublicKey.length));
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
            throw new CryptoFailure(reason);
        }
    }

    @Override
    public void close() {
        this.key.destroy();
    }

    /**
     * Fixed text, so logging a cipher never prints key material.
     */
    public String toString() {
        return "BackupCipher(redacted)";
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable propagates unchanged;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler treats that branch as ending.
        throw (T) thrown;
    }

    /*
     * Creates BackupCipher instances from a BackupKey built by BackupKey.Companion. A key is either
     * derived from a string plus a passphrase, or restored from a wrapped key. derive normalizes the
     * passphrase, encodes it as UTF-8, hands it to wrapNative and zeroes its own byte buffer
     * afterwards. Native CryptoException subtypes become CryptoFailure with the matching Reason,
     * thrown without being declared.
     */
    /**
     * NFKC makes equivalent spellings give the same bytes, for example "é" typed as one code point
     * or as "e" plus a combining accent. Only the encoded byte array is wiped here; the caller's
     * char array and the intermediate Strings are not cleared.
     */
    public static BackupCipher derive(String str, char[] passphrase) {
        String normalized = Normalizer.normalize(new String(passphrase), Normalizer.Form.NFKC);
        byte[] bytes = normalized.getBytes(Charsets.UTF_8);
        try {
            return new BackupCipher(wrapNative(str, bytes));
        } finally {
            // Runs on success and on failure alike, but it clears only this method's buffer,
            // because wrapNative passes the native side a copy of it.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Copies the wrapped bytes before the native restore, so the caller's array is left as it was;
     * failures are mapped exactly as in BackupCipher.
     */
    public static BackupCipher restoreWrapped(String str, byte[] wrapped) {
        BackupKey key;
        try {
            key = BackupKey.Companion.restoreWrapped(str, Arrays.copyOf(wrapped, wrapped.length));
        } catch (CryptoException e) {
            CryptoFailure.Reason reason;
            if (e instanceof CryptoException.InvalidInput) {
                reason = CryptoFailure.Reason.InvalidInput;
            } else if (e instanceof CryptoException.MessageTooLarge) {
                reason = CryptoFailure.Reason.MessageTooLarge;
            } else if (e instanceof CryptoException.BadSignature) {
                reason = CryptoFailure.Reason.BadSignature;
            } else if (e instanceof CryptoException.IdentityMismatch) {
                reason = CryptoFailure.Reason.IdentityMismatch;
            } else if (e instanceof CryptoException.SessionSetupFailed) {
                reason = CryptoFailure.Reason.SessionSetupFailed;
            } else if (e instanceof CryptoException.EncryptionFailed) {
                reason = CryptoFailure.Reason.EncryptionFailed;
            } else if (e instanceof CryptoException.DecryptionFailed) {
                reason = CryptoFailure.Reason.DecryptionFailed;
            } else if (e instanceof CryptoException.EnvelopeMismatch) {
                reason = CryptoFailure.Reason.EnvelopeMismatch;
            } else if (e instanceof CryptoException.StateUnreadable) {
                reason = CryptoFailure.Reason.StateUnreadable;
            } else {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return null;
            }
            throw sneakyThrow(new CryptoFailure(reason));
        }
        return new BackupCipher(key);
    }

    /**
     * Derives the native key from a copy of the input bytes; its failure mapping matches the
     * others except that an unlisted subtype throws StartupException.
     */
    private static BackupKey wrapNative(String str, byte[] input) {
        BackupKey result;
        try {
            result = BackupKey.Companion.derive(str, Arrays.copyOf(input, input.length));
        } catch (CryptoException e) {
            CryptoFailure.Reason reason;
            if (e instanceof CryptoException.InvalidInput) {
                reason = CryptoFailure.Reason.InvalidInput;
            } else if (e instanceof CryptoException.MessageTooLarge) {
                reason = CryptoFailure.Reason.MessageTooLarge;
            } else if (e instanceof CryptoException.BadSignature) {
                reason = CryptoFailure.Reason.BadSignature;
            } else if (e instanceof CryptoException.IdentityMismatch) {
                reason = CryptoFailure.Reason.IdentityMismatch;
            } else if (e instanceof CryptoException.SessionSetupFailed) {
                reason = CryptoFailure.Reason.SessionSetupFailed;
            } else if (e instanceof CryptoException.EncryptionFailed) {
                reason = CryptoFailure.Reason.EncryptionFailed;
            } else if (e instanceof CryptoException.DecryptionFailed) {
                reason = CryptoFailure.Reason.DecryptionFailed;
            } else if (e instanceof CryptoException.EnvelopeMismatch) {
                reason = CryptoFailure.Reason.EnvelopeMismatch;
            } else if (e instanceof CryptoException.StateUnreadable) {
                reason = CryptoFailure.Reason.StateUnreadable;
            } else {
                throw new StartupException();
            }
            // Escapes undeclared through derive, whose finally block still wipes the passphrase
            // bytes.
            throw sneakyThrow(new CryptoFailure(reason));

        }
        return result;
    }
}
