/*
 * Holds one review as an immutable value compared on all four fields, with equals and hashCode
 * agreeing field for field.
 */
package app.spirit.ui.screens.services;

/** One published review. */
public final class ReviewItemUi {
    public final String id;
    public final int stars;
    public final String text;
    public final String day;

    /**
     * Arguments come as id, text, stars, day, so text precedes stars even though the fields list
     * stars first; a swapped call fails to compile because the types differ.
     */
    public ReviewItemUi(String id, String text, int stars, String day) {
        this.id = id;
        this.stars = stars;
        this.text = text;
        this.day = day;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewItemUi)) return false;
        ReviewItemUi that = (ReviewItemUi) o;
        return id.equals(that.id)
                && stars == that.stars
                && text.equals(that.text)
                && day.equals(that.day);
    }

    @Override
    public final int hashCode() {
        int result = id.hashCode();
        result = result * 31 + Integer.hashCode(stars);
        result = result * 31 + text.hashCode();
        result = result * 31 + day.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "ReviewItemUi(id=" + id + ", stars=" + stars + ", text=" + text + ", day=" + day + ")";
    }
}
