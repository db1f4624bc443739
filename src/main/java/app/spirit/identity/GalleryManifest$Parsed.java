/*
 * Immutable result of reading a manifest back: display name, bio, cover, shop reference and
 * entries. The caller's items list is stored as given, not copied.
 */
package app.spirit.identity;

import java.util.List;

/** The manifest as the client reads it back. */
public final class GalleryManifest$Parsed {
    public final String displayName;
    public final String bio;
    public final String cover;
    public final GalleryShop shop;
    public final List items;

    public GalleryManifest$Parsed(String displayName, String bio, String cover, GalleryShop shop, List items) {
        this.displayName = displayName;
        this.bio = bio;
        this.cover = cover;
        this.shop = shop;
        this.items = items;
    }
}
