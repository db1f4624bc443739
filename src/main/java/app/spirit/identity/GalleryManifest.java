/*
 * Exposes one shared instance of an otherwise empty manifest holder class.
 */
package app.spirit.identity;

public final class GalleryManifest {
    public static final GalleryManifest INSTANCE = new GalleryManifest();
}
