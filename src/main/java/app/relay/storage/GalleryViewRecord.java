/*
 * Immutable pair of strike and view counts, with value equality over both.
 */
package app.relay.storage;

public final class GalleryViewRecord {
    public final int strikes;
    public final int viewsUsed;

    public GalleryViewRecord(int strikes, int viewsUsed) {
        this.strikes = strikes;
        this.viewsUsed = viewsUsed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GalleryViewRecord)) return false;
        GalleryViewRecord that = (GalleryViewRecord) o;
        if (strikes != that.strikes) return false;
        return viewsUsed == that.viewsUsed;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so GalleryViewRecord(1, 2) hashes to 1*31+2 =
        // 33.
        int h = Integer.hashCode(strikes);
        h = 31 * h + Integer.hashCode(viewsUsed);
        return h;
    }

    @Override
    public String toString() {
        return "GalleryViewRecord(strikes=" + strikes + ", viewsUsed=" + viewsUsed + ")";
    }
}
