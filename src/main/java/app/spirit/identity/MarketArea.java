/*
 * Value object naming a market area by id, display name and region. Two areas are equal when all
 * three strings match.
 */
package app.spirit.identity;

public final class MarketArea {
    public final String id;
    public final String name;
    public final String region;

    public MarketArea(String id, String name, String region) {
        this.id = id;
        this.name = name;
        this.region = region;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketArea)) return false;
        MarketArea that = (MarketArea) other;
        // Null fields on this side throw rather than compare.
        return this.id.equals(that.id) && this.name.equals(that.name) && this.region.equals(that.region);
    }

    @Override
    public final int hashCode() {
        // The hash is (id·31 + name)·31 + region over the string hashes, so equal areas always
        // hash alike.
        int result = this.id.hashCode()*31 + this.name.hashCode();
        result = result*31 + this.region.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "MarketArea(id=" + this.id + ", name=" + this.name + ", region=" + this.region + ")";
    }
}
