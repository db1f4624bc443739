/*
 * Immutable pair of flags for delivery and read receipts, compared, hashed and printed by both.
 */
package app.spirit.messenger.data;

/**
 * Whether delivery and read receipts are on.
 */
public final class ReceiptSettings {

    public final boolean delivered;
    public final boolean read;

    public ReceiptSettings(boolean delivered, boolean read)
    {
        this.delivered = delivered;
        this.read = read;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReceiptSettings)) return false;
        ReceiptSettings that = (ReceiptSettings) o;
        return delivered == that.delivered && read == that.read;
    }

    @Override
    public int hashCode() {
        // Hashes delivered and then read, so swapping the flags changes the hash: (true, false)
        // and (false, true) give different values.
        int result = Boolean.hashCode(delivered);
        result = 31 * result + Boolean.hashCode(read);
        return result;
    }

    @Override
    public String toString() {
        return "ReceiptSettings(delivered=" + delivered + ", read=" + read + ")";
    }
}
