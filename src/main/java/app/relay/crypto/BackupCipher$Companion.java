/*
 * Creates BackupCipher instances from a BackupKey built by BackupKey.Companion. A key is either
 * derived from a string plus a passphrase, or restored from a wrapped key. derive normalizes the
 * passphrase, encodes it as UTF-8, hands it to wrapNative and zeroes its own byte buffer
 * afterwards. Native CryptoException subtypes become CryptoFailure with the matching Reason,
 * thrown without being declared.
 */
package app.relay.crypto;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.startup.StartupException;

import app.relay.crypto.native_.BackupKey;
import app.relay.crypto.native_.CryptoException;

import java.text.Normalizer;
import java.util.Arrays;

import kotlin.text.Charsets;

public abstract class BackupCipher$Companion {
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
            CryptoFailure$Reason reason;
            if (e instanceof CryptoException.InvalidInput) {
                reason = CryptoFailure$Reason.InvalidInput;
            } else if (e instanceof CryptoException.MessageTooLarge) {
                reason = CryptoFailure$Reason.MessageTooLarge;
            } else if (e instanceof CryptoException.BadSignature) {
                reason = CryptoFailure$Reason.BadSignature;
            } else if (e instanceof CryptoException.IdentityMismatch) {
                reason = CryptoFailure$Reason.IdentityMismatch;
            } else if (e instanceof CryptoException.SessionSetupFailed) {
                reason = CryptoFailure$Reason.SessionSetupFailed;
            } else if (e instanceof CryptoException.EncryptionFailed) {
                reason = CryptoFailure$Reason.EncryptionFailed;
            } else if (e instanceof CryptoException.DecryptionFailed) {
                reason = CryptoFailure$Reason.DecryptionFailed;
            } else if (e instanceof CryptoException.EnvelopeMismatch) {
                reason = CryptoFailure$Reason.EnvelopeMismatch;
            } else if (e instanceof CryptoException.StateUnreadable) {
                reason = CryptoFailure$Reason.StateUnreadable;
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
            CryptoFailure$Reason reason;
            if (e instanceof CryptoException.InvalidInput) {
                reason = CryptoFailure$Reason.InvalidInput;
            } else if (e instanceof CryptoException.MessageTooLarge) {
                reason = CryptoFailure$Reason.MessageTooLarge;
            } else if (e instanceof CryptoException.BadSignature) {
                reason = CryptoFailure$Reason.BadSignature;
            } else if (e instanceof CryptoException.IdentityMismatch) {
                reason = CryptoFailure$Reason.IdentityMismatch;
            } else if (e instanceof CryptoException.SessionSetupFailed) {
                reason = CryptoFailure$Reason.SessionSetupFailed;
            } else if (e instanceof CryptoException.EncryptionFailed) {
                reason = CryptoFailure$Reason.EncryptionFailed;
            } else if (e instanceof CryptoException.DecryptionFailed) {
                reason = CryptoFailure$Reason.DecryptionFailed;
            } else if (e instanceof CryptoException.EnvelopeMismatch) {
                reason = CryptoFailure$Reason.EnvelopeMismatch;
            } else if (e instanceof CryptoException.StateUnreadable) {
                reason = CryptoFailure$Reason.StateUnreadable;
            } else {
                throw new StartupException();
            }
            // Escapes undeclared through derive, whose finally block still wipes the passphrase
            // bytes.
            throw sneakyThrow(new CryptoFailure(reason));

        }
        return result;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
