/*
 * Carries a sealed upload's key, digest and size, and turns them into a three-entry map for
 * sending.
 */
package app.spirit.identity;

import java.util.Base64;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** A sealed upload: its key, digest and size. */
public final class GallerySealed {
    /**
     * Uses the standard alphabet, not base64url, with padding dropped; a 32-byte key gives 43
     * characters.
     */
    public static final Base64.Encoder B64 = Base64.getEncoder().withoutPadding();
    public final byte[] key;
    public final byte[] digest;
    public final long size;

    public GallerySealed(byte[] key, byte[] digest, long size) {
        this.key = key;
        this.digest = digest;
        this.size = size;
    }

    @Override
    public final String toString() {
      // Only the size is printed; the key and digest bytes stay out of the string.
      return "GallerySealed(size=" + this.size + ", key redacted)";
    }

    public final Map wire$identity_client() {
        // Key and digest become unpadded base64 strings, while size goes in as a boxed Long.
        return MapsKt.mapOf(new Pair[] { new Pair("key", GallerySealed.B64.encodeToString(key)), new Pair("digest", GallerySealed.B64.encodeToString(digest)), new Pair("size", Long.valueOf(size)) });
    }
}
