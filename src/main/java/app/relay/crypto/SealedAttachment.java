/*
 * Carries the key, digest and blob size of one sealed attachment. Its string form prints only the
 * size and leaves both byte arrays out.
 */
package app.relay.crypto;

/// A sealed attachment: its key, digest and blob size.
public final class SealedAttachment {

    public final byte[] key;
    public final byte[] digest;
    public final long blobSize;

    public SealedAttachment(byte[] key, byte[] digest, long blobSize) {
        this.key = key;
        this.digest = digest;
        this.blobSize = blobSize;
    }

    @Override
    public final String toString() {
        return "SealedAttachment(blobSize=" + this.blobSize + ", key redacted)";
    }
}
