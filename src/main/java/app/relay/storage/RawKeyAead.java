/*
 * Seals and opens byte arrays with AES-GCM under a caller-supplied 32-byte key; the aad must be
 * identical on both sides. seal draws a fresh nonce from one shared SecureRandom and returns
 * nonce, then ciphertext and tag, and open reads that layout back. Failures propagate without
 * checked-exception declarations.
 */
package app.relay.storage;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;

/**
 * AES-256-GCM under a raw 32-byte key.
 */
public abstract class RawKeyAead {
    public static final SecureRandom random = new SecureRandom();

    /** 12-byte nonce prepended, 16-byte tag appended. */
    public static byte[] seal(byte[] key, byte[] aad, byte[] plaintext) {
        if (key.length != 32) throw new IllegalStateException("key size");
        byte[] nonce = new byte[12];
        // A new nonce is needed on every call, because reusing a nonce under the same key breaks
        // GCM.
        random.nextBytes(nonce);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(aad);
            byte[] sealed = c.doFinal(plaintext);
            // The output length is 12 + plaintext length + 16, so 100 bytes seal to 128.
            return ArraysKt.plus(nonce, sealed);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] open(byte[] key, byte[] aad, byte[] sealedAll) {
        // 28 is 12 nonce bytes plus 16 tag bytes, the size of a sealed empty plaintext.
        if (key.length != 32 || sealedAll.length < 28) throw sneakyThrow(new SpiritRecordException(0));
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, sealedAll, 0, 12));
            c.updateAAD(aad);
            // The first 12 bytes are the nonce; everything after them is the ciphertext with the
            // tag at its end.
            return c.doFinal(sealedAll, 12, sealedAll.length - 12);
        } catch (GeneralSecurityException e) {
            // One error for nonce, key, ciphertext, tag, or transcript - never which.
            throw sneakyThrow(new SpiritRecordException(0));
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
