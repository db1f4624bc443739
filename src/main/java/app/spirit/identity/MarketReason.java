/*
 * Immutable id-and-label pair compared and hashed by both strings. Both must be non-null, since
 * equals and hashCode call methods on them.
 */
package app.spirit.identity;

public final class MarketReason {
    public final String id;
    public final String label;

    public MarketReason(String id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MarketReason)) {
            return false;
        }
        MarketReason reason = (MarketReason) other;
        return id.equals(reason.id) && label.equals(reason.label);
    }

    @Override
    public int hashCode() {
        // Combines the id and label hashes with the factor 31, matching the two-field equals.
        return id.hashCode() * 31 + label.hashCode();
    }

    @Override
    public String toString() {
        return "MarketReason(id=" + id + ", label=" + label + ")";
    }
}
