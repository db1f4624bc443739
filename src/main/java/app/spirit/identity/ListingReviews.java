/*
 * Pairs a listing's overall rating with its list of reviews; the list is stored as passed, not
 * copied.
 */
package app.spirit.identity;

import androidx.work.impl.AutoMigration_19_20;

import java.util.ArrayList;

/** A listing's rating plus its reviews. */
public final class ListingReviews {
    public static final AutoMigration_19_20 Companion = new AutoMigration_19_20((byte) 18);
    public final ListingRating rating;
    public final ArrayList reviews;

    public ListingReviews(ListingRating rating, ArrayList reviews) {
        this.rating = rating;
        this.reviews = reviews;
    }
}
