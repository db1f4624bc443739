/*
 * Value object naming a market group by id and name, equal when both match.
 */
package app.spirit.identity;

/**
 * A market group: its id and name.
 */
public final class MarketGroup {
    public final String id;
    public final String name;

    public MarketGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketGroup)) return false;
        MarketGroup that = (MarketGroup) other;
        // A null id or name on this side throws rather than returning false.
        return this.id.equals(that.id) && this.name.equals(that.name);
    }

    @Override
    public final int hashCode() {
        // The hash is id·31 + name over the string hashes, matching equals.
        int result = this.id.hashCode()*31 + this.name.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "MarketGroup(id=" + this.id + ", name=" + this.name + ")";
    }
}
