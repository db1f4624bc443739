/*
 * Exposes one shared instance of an otherwise empty manifest holder class.
 */
package app.spirit.identity;

import java.util.List;

public final class GalleryManifest {
    public static final GalleryManifest INSTANCE = new GalleryManifest();

    /*
     * Immutable record of one manifest entry: its id, kind, caption, download permission, durationMs,
     * and pixel width and height, all set once by the constructor. No equals is defined, so two
     * entries compare by identity only.
     */

    /**
     * One entry of the manifest.
     */
    public static final class Item {
        public final String id;
        public final GalleryKind kind;
        public final String caption;
        public final boolean allowDownload;
        public final long durationMs;
        public final int width;
        public final int height;

        public Item(
                String id,
                GalleryKind kind,
                String caption,
                boolean allowDownload,
                long durationMs,
                int width,
                int height) {
            this.id = id;
            this.kind = kind;
            this.caption = caption;
            this.allowDownload = allowDownload;
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
        }
    }

    /*
     * Immutable result of reading a manifest back: display name, bio, cover, shop reference and
     * entries. The caller's items list is stored as given, not copied.
     */


    /** The manifest as the client reads it back. */
    public static final class Parsed {
        public final String displayName;
        public final String bio;
        public final String cover;
        public final GalleryShop shop;
        public final List items;

        public Parsed(String displayName, String bio, String cover, GalleryShop shop, List items) {
            this.displayName = displayName;
            this.bio = bio;
            this.cover = cover;
            this.shop = shop;
            this.items = items;
        }
    }
}
