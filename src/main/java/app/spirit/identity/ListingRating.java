/*
 * Value object for a listing's average rating and review count, with equality over both fields.
 */
package app.spirit.identity;

public final class ListingRating {
    public final double average;
    public final long count;

    /**
     * Count comes first in the arguments, although average is declared first.
     */
    public ListingRating(long count, double average) {
        this.average = average;
        this.count = count;
    }

    /** Reads the {count, average} object of a reviews reply; any other shape is refused. */
    public static ListingRating parse(Object value) throws IdentityProtocolException {
        if (value instanceof java.util.Map) {
            Object count = ((java.util.Map<?, ?>) value).get("count");
            Object average = ((java.util.Map<?, ?>) value).get("average");
            if (count instanceof Long && average instanceof Number) {
                return new ListingRating((Long) count, ((Number) average).doubleValue());
            }
        }
        throw new IdentityProtocolException("bad rating");
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ListingRating)) return false;
        ListingRating that = (ListingRating) other;
        // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, which matches
        // Double.hashCode below.
        if (Double.compare(this.average, that.average) != 0) return false;
        return this.count == that.count;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.average)*31 + Long.hashCode(this.count);
        return result;
    }

    @Override
    public final String toString() {
        return "ListingRating(average=" + this.average + ", count=" + this.count + ")";
    }
}
