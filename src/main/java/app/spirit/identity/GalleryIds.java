/*
 * Builds and checks gallery identifiers. Two regexes fix the exact shapes of item ids and
 * publication tokens. profile turns a 32-byte identity key, given in standard base64, into the
 * base64url SHA-256 that names a profile. readHash turns a base64url token into the hash it must
 * resolve to. Both methods share the same digest-then-encode-unpadded step, and readHash passes
 * the checked digest exception out through rethrow.
 */
package app.spirit.identity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Gallery identifiers: an item is {@code gi_<random>}, a publication token
 * {@code <random>}, a profile the SHA-256 of the identity key.
 */
public abstract class GalleryIds {
    /**
     * Twenty-two base64url characters carry 132 bits, room for 16 random bytes after the fixed
     * prefix.
     */
    public static final Regex ITEM = new Regex("^gi_[A-Za-z0-9_-]{22}$");
    /**
     * Forty-three unpadded base64url characters are exactly the length of an encoded 32-byte
     * value.
     */
    public static final Regex TOKEN = new Regex("^[A-Za-z0-9_-]{43}$");

    /** SHA-256 of the identity key, base64url unpadded. */
    public static String profile(String ed25519) throws NoSuchAlgorithmException {
        // Restores the padding before decoding
        byte[] raw = Base64.getDecoder().decode(StringsKt.trimEnd(ed25519, '=') + StringsKt.repeat("=", (4 - StringsKt.trimEnd(ed25519, '=').length() % 4)
                % 4));
        // A 32-byte key is 43 characters unpadded: 43 % 4 = 3, so (4 - 3) % 4 = 1 '=' is appended
        // before decoding. Any other decoded length throws.
        if (raw.length != 32) {
            throw new IllegalArgumentException("identity key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /**
     * The hash a publication token must resolve to: SHA-256 of the raw token
     * bytes, base64url unpadded.
     */
    public static String readHash(String token) {
        try {
            byte[] raw = Base64.getUrlDecoder().decode(token);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Throwable thrown) {
            // The cast in rethrow lets a checked NoSuchAlgorithmException, or a decoder
            // IllegalArgumentException, leave unchanged without a throws clause. rethrow always
            // throws itself, so this throw is never reached.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
