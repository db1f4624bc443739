/*
 * Value object for one review's id, rating, text and day, compared and hashed on all four.
 */
package app.spirit.identity;

public final class ListingReview {
    public final String id;
    public final int rating;
    public final String text;
    public final long day;

    /**
     * Argument order is rating, day, id, text, unlike the field order. Swapping id and text still
     * compiles because both are strings.
     */
    public ListingReview(int rating, long day, String id, String text) {
        this.id = id;
        this.rating = rating;
        this.text = text;
        this.day = day;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ListingReview)) return false;
        ListingReview that = (ListingReview) other;
        // A null id or text on this side throws here rather than returning false.
        return this.id.equals(that.id) && this.rating == that.rating && this.text.equals(that.text) && this.day == that.day;
    }

    @Override
    public final int hashCode() {
        // Uses the 31-multiplier hash over id, rating, text and day in that order, consistent with
        // equals.
        int result = this.id.hashCode()*31 + this.rating;
        result = result*31 + this.text.hashCode();
        result = result*31 + Long.hashCode(this.day);
        return result;
    }

    @Override
    public final String toString() {
        return "ListingReview(id=" + this.id + ", rating=" + this.rating + ", text=" + this.text + ", day=" + this.day + ")";
    }
}
