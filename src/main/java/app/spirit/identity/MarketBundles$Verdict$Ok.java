/*
 * Successful verdict wrapping the bundle that passed checking.
 */
package app.spirit.identity;

public final class MarketBundles$Verdict$Ok implements MarketBundles$Verdict {
    public final MarketBundles$Bundle bundle;

    public MarketBundles$Verdict$Ok(MarketBundles$Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketBundles$Verdict$Ok)) return false;
        MarketBundles$Verdict$Ok that = (MarketBundles$Verdict$Ok) other;
        // Compares by reference, so two Ok values are equal only when they wrap the same Bundle
        // object. Bundle defines no equals, so hashing its identity stays consistent.
        return this.bundle == that.bundle;
    }

    @Override
    public final int hashCode() {
        return this.bundle.hashCode();
    }

    @Override
    public final String toString() {
        return "Ok(bundle=" + this.bundle + ")";
    }
}
