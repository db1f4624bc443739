/*
 * Immutable set of four long amounts, reserved, pending, available and disputed, with value
 * equality over all four.
 */
package app.spirit.messenger.data;

public final class Earnings {
    public final long reserved; public final long pending; public final long available; public final long disputed;

    public Earnings(long reserved, long pending, long available, long disputed) {
        this.reserved = reserved;
        this.pending = pending;
        this.available = available;
        this.disputed = disputed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Earnings)) return false;
        Earnings that = (Earnings) o;
        // All four amounts must match; equal totals split differently are not equal.
        return this.reserved == that.reserved && this.pending == that.pending
                && this.available == that.available && this.disputed == that.disputed;
    }

    @Override
    public final int hashCode() {
        // Folds the four amounts in field order with multiplier 31; for example reserved 1 with
        // the rest 0 gives 1, then 31, 961 and finally 29791, while all zeros give 0.
        int result = Long.hashCode(this.reserved);
        result = 31 * result + Long.hashCode(this.pending);
        result = 31 * result + Long.hashCode(this.available);
        result = 31 * result + Long.hashCode(this.disputed);
        return result;
    }

    @Override
    public final String toString() {
        // Prints every amount as a raw long, with no unit or scaling applied.
        return "Earnings(reserved=" + this.reserved + ", pending=" + this.pending + ", available="
                + this.available + ", disputed=" + this.disputed + ")";
    }

}
