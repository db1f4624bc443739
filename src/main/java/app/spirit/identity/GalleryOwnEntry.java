/*
 * Immutable wrapper pairing a gallery entry with the user's cover flag, ordering position and time
 * added.
 */
package app.spirit.identity;

/**
 * One of the user's own gallery entries, with its cover flag, position and
 * time added.
 */
public final class GalleryOwnEntry {
    public final GalleryEntry entry;
    public final boolean cover;
    public final long position;
    public final long addedAt;

    public GalleryOwnEntry(GalleryEntry entry, boolean cover, long position, long addedAt) {
        this.entry = entry;
        this.cover = cover;
        this.position = position;
        this.addedAt = addedAt;
    }

    @Override
    public final String toString() {
      // Prints only the entry id and the cover flag, leaving position and time out. A null entry
      // makes this throw.
      return "GalleryOwnEntry(" + this.entry.id + ", cover=" + cover + ")";
    }
}
