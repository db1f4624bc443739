/*
 * Immutable value holding five long settings for order timing plus feeBps, compared and hashed
 * over all five fields. Two instances built from the same numbers are therefore interchangeable as
 * map keys or set members.
 */
package app.spirit.identity;

public final class MarketOrderTiming {
    public final long unpaidMinutes;
    public final long acceptMinutes;
    public final long autoCompleteMinutes;
    public final long holdMinutes;
    public final long feeBps;

    public MarketOrderTiming(
            long unpaidMinutes, long acceptMinutes, long autoCompleteMinutes,
            long holdMinutes, long feeBps
    ) {
        this.unpaidMinutes = unpaidMinutes;
        this.acceptMinutes = acceptMinutes;
        this.autoCompleteMinutes = autoCompleteMinutes;
        this.holdMinutes = holdMinutes;
        this.feeBps = feeBps;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MarketOrderTiming)) {
            return false;
        }
        MarketOrderTiming timing = (MarketOrderTiming) other;
        // Fields are compared with plain == in the same order the hash folds them, so equal
        // objects always hash alike.
        return unpaidMinutes == timing.unpaidMinutes
                && acceptMinutes == timing.acceptMinutes
                && autoCompleteMinutes == timing.autoCompleteMinutes
                && holdMinutes == timing.holdMinutes
                && feeBps == timing.feeBps;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiply-by-31 step in declaration order.
        // Long.hashCode mixes the high and low 32 bits, so large minute counts still spread across
        // hash values.
        int result = Long.hashCode(unpaidMinutes);
        result = result * 31 + Long.hashCode(acceptMinutes);
        result = result * 31 + Long.hashCode(autoCompleteMinutes);
        result = result * 31 + Long.hashCode(holdMinutes);
        return result * 31 + Long.hashCode(feeBps);
    }

    @Override
    public String toString() {
        // Renders all five fields in declaration order for logs and debugging.
        StringBuilder builder = new StringBuilder("MarketOrderTiming(unpaidMinutes=");
        builder.append(unpaidMinutes);
        builder.append(", acceptMinutes=");
        builder.append(acceptMinutes);
        builder.append(", autoCompleteMinutes=");
        builder.append(autoCompleteMinutes);
        builder.append(", holdMinutes=");
        builder.append(holdMinutes);
        builder.append(", feeBps=");
        builder.append(feeBps);
        builder.append(")");
        return builder.toString();
    }
}
