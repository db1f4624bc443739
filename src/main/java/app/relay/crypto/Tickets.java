/*
 * Builds the input for a blinded ticket from a fixed prefix, a purpose byte and the SHA-256 id of
 * the relay key, then hands that input to TicketBlinder. keyId serves blind and can also be called
 * alone. verify runs the native check and reduces every outcome to a boolean.
 */
package app.relay.crypto;

import androidx.startup.StartupException;

import app.relay.crypto.native_.CryptoException;
import app.relay.crypto.native_.Relay_cryptoKt;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/// Client side of the relay ticket scheme: blinding, key ids and verification.
public abstract class Tickets {

    /// `"SPIRIT-REG-v1"` as ASCII bytes; leads every blinded ticket input.
    public static final byte[] MAGIC = "SPIRIT-REG-v1".getBytes(Charsets.US_ASCII);

    /// Builds the blinder for one ticket against one relay sealing key.
    /// The blinded input is [MAGIC], the purpose byte and the key id of [spk].
    public static TicketBlinder blind(byte purpose, byte[] spk) {
        // MAGIC is 13 bytes, the purpose is 1 byte and the SHA-256 id is 32 bytes, so the input is
        // always 46 bytes, whatever the length of spk.
        byte[] purposeArray = {purpose};
        // ArraysKt.plus returns a new array each time, so MAGIC itself is left unchanged.
        byte[] input = ArraysKt.plus(ArraysKt.plus(MAGIC, purposeArray), keyId(spk));
        return new TicketBlinder(spk, input);
    }

    /// The id of a sealing key: the `SHA-256` of [spk].
    public static byte[] keyId(byte[] spk) {
        try {
            byte[] digest;
            // A fresh MessageDigest is made on each call, so concurrent calls share no digest
            // state. Every Java platform must provide SHA-256, so the catch below is not expected
            // to run for a missing algorithm.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(spk);
            digest = instance.digest();
            return digest;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /// Tests [ticket] against the relay sealing key [spk].
    /// Any failure, of any kind, yields `false`.
    public static boolean verify(byte[] ticket, byte[] spk) {
        boolean verified;
        try {
            try {
                // The binding does not declare CryptoException; this lets the catch below compile.
                if (false) {
                    throw (CryptoException) null;
                }
                // Only whether this call returns or throws matters, and nothing it may return is
                // read.
                Relay_cryptoKt.ticketVerify(ticket, spk);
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
                    // Here an unmapped subtype throws StartupException rather than
                    // NoWhenBranchMatchedException, but the outer catch turns it into false like
                    // every other failure.
                    throw new StartupException();
                }
            }
            verified = true;
        } catch (Throwable e) {
            // The mapped reasons are thrown only to be caught here, so callers cannot tell a bad
            // signature from bad input.
            verified = false;
        }
        return verified;
    }

    /// Rethrows [thrown] as is, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Only keyId in this class uses it; verify swallows its failures instead.
        throw (T) thrown;
    }
}
