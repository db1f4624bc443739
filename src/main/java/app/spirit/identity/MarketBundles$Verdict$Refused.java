/*
 * Failed verdict carrying the text reason the bundle was refused.
 */
package app.spirit.identity;

public final class MarketBundles$Verdict$Refused implements MarketBundles$Verdict {
    public final String reason;

    public MarketBundles$Verdict$Refused(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketBundles$Verdict$Refused)) return false;
        MarketBundles$Verdict$Refused that = (MarketBundles$Verdict$Refused) other;
        // Refusals are equal when their reason strings match, and hashCode uses the same string,
        // so equal refusals hash alike. A null reason makes both throw.
        return this.reason.equals(that.reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Refused(reason=" + this.reason + ")";
    }
}
