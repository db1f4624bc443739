/*
 * Immutable set of market limits: photo count, title and description length ranges, price range,
 * delivery days and report note length. Values are stored as given; nothing here checks that a
 * minimum stays below its maximum. Equality, hashing and printing cover all nine fields.
 */
package app.spirit.identity;

/** Limits on listing photos, text, price, delivery time and report notes. */
public final class MarketLimits {
    public final int maxPhotos;
    public final int titleMin;
    public final int titleMax;
    public final int descriptionMin;
    public final int descriptionMax;
    public final long priceMin;
    public final long priceMax;
    public final int deliveryDaysMax;
    public final int reportNoteMax;

    /**
     * Takes nine positional arguments, seven of them int. The order must match the field list,
     * because swapped arguments still compile.
     */
    public MarketLimits(
            int maxPhotos,
            int titleMin,
            int titleMax,
            int descriptionMin,
            int descriptionMax,
            long priceMin,
            long priceMax,
            int deliveryDaysMax,
            int reportNoteMax) {
        this.maxPhotos = maxPhotos;
        this.titleMin = titleMin;
        this.titleMax = titleMax;
        this.descriptionMin = descriptionMin;
        this.descriptionMax = descriptionMax;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
        this.deliveryDaysMax = deliveryDaysMax;
        this.reportNoteMax = reportNoteMax;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarketLimits)) return false;
        // Every field must match; any single difference makes two limit sets unequal.
        MarketLimits that = (MarketLimits) other;
        if (this.maxPhotos != that.maxPhotos) return false;
        if (this.titleMin != that.titleMin) return false;
        if (this.titleMax != that.titleMax) return false;
        if (this.descriptionMin != that.descriptionMin) return false;
        if (this.descriptionMax != that.descriptionMax) return false;
        if (this.priceMin != that.priceMin) return false;
        if (this.priceMax != that.priceMax) return false;
        if (this.deliveryDaysMax != that.deliveryDaysMax) return false;
        if (this.reportNoteMax != that.reportNoteMax) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field, so field order matters. With every
        // field 0 the hash is 0, and setting reportNoteMax to 5 adds exactly 5, since it is added
        // last. Long.hashCode folds the high and low halves, so a price of 100 contributes 100.
        int result = this.maxPhotos;
        result = result*31 + this.titleMin;
        result = result*31 + this.titleMax;
        result = result*31 + this.descriptionMin;
        result = result*31 + this.descriptionMax;
        result = result*31 + Long.hashCode(this.priceMin);
        result = result*31 + Long.hashCode(this.priceMax);
        result = result*31 + this.deliveryDaysMax;
        result = result*31 + this.reportNoteMax;
        return result;
    }

    @Override
    public final String toString() {
        // Prints all nine fields by name, in declaration order.
        return "MarketLimits(maxPhotos=" + this.maxPhotos + ", titleMin=" + this.titleMin + ", titleMax=" + this.titleMax + ", descriptionMin=" + this.descriptionMin + ", descriptionMax=" + this.descriptionMax + ", priceMin=" + this.priceMin + ", priceMax=" + this.priceMax + ", deliveryDaysMax=" + this.deliveryDaysMax + ", reportNoteMax=" + this.reportNoteMax + ")";
    }
}
