/*
 * Immutable record of one manifest entry: its id, kind, caption, download permission, durationMs,
 * and pixel width and height, all set once by the constructor. No equals is defined, so two
 * entries compare by identity only.
 */
package app.spirit.identity;

/**
 * One entry of the manifest.
 */
public final class GalleryManifest$Item {
    public final String id;
    public final GalleryKind kind;
    public final String caption;
    public final boolean allowDownload;
    public final long durationMs;
    public final int width;
    public final int height;

    public GalleryManifest$Item(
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
