/*
 * Immutable dispute settings: the deadline in days, caps on item count and item size, and the
 * versioned support public key. Equality compares every field, with the key compared by content.
 * Hashing and printing use only the key and its version.
 */
package app.spirit.identity;

import java.util.Arrays;

/**
 * Dispute limits and the support key they are filed under.
 */
public final class MarketDisputePolicy {
    public final long deadlineDays;
    public final int maxItems;
    public final long maxItemBytes;
    public final long supportKeyVersion;
    public final byte[] supportPublicKey;

    public MarketDisputePolicy(
            long deadlineDays,
            int maxItems,
            long maxItemBytes,
            long supportKeyVersion,
            byte[] supportPublicKey) {
        this.deadlineDays = deadlineDays;
        this.maxItems = maxItems;
        this.maxItemBytes = maxItemBytes;
        this.supportKeyVersion = supportKeyVersion;
        this.supportPublicKey = supportPublicKey;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketDisputePolicy)) return false;
        MarketDisputePolicy that = (MarketDisputePolicy) other;
        if (this.deadlineDays != that.deadlineDays) return false;
        if (this.maxItems != that.maxItems) return false;
        if (this.maxItemBytes != that.maxItemBytes) return false;
        if (this.supportKeyVersion != that.supportKeyVersion) return false;
        // Arrays.equals compares the key bytes by content; a reference check would treat two
        // copies of the same key as different.
        if (!Arrays.equals(this.supportPublicKey, that.supportPublicKey)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses only the key and its version. Equal policies always share these, so the hash stays
        // consistent with equals.
        int result = Arrays.hashCode(this.supportPublicKey)*31 + Long.hashCode(this.supportKeyVersion);
        return result;
    }

    @Override
    public final String toString() {
        // Shows only the key version, keeping the limits and key bytes out of the string.
        return "MarketDisputePolicy(v" + this.supportKeyVersion + ")";
    }
}
