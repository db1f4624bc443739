/*
 * Immutable view of one gallery item: id, kind, a public flag, an optional protection policy,
 * caption, download flag, duration, size and thumbnail bytes.
 */
package app.spirit.messenger.data;

import app.spirit.identity.GalleryKind;
import app.spirit.identity.ProtectedMediaPolicy;

public final class GalleryItemView {

    public final String id;
    public final GalleryKind kind;
    public final boolean public_;

    // Non-null only for protected items.
    public final ProtectedMediaPolicy protectedPolicy;
    public final String caption; public final boolean allowDownload; public final long durationMs;
    public final int width; public final int height;
    public final byte[] thumb;

    public GalleryItemView(String id, GalleryKind kind, boolean public_, ProtectedMediaPolicy protectedPolicy, String caption, boolean allowDownload, long durationMs, int width, int height, byte[] thumb) {
        // Calling getClass makes a null id or kind fail with NullPointerException at construction;
        // the other arguments are stored as given, nulls included.
        id.getClass();
        kind.getClass();
        this.id = id;
        this.kind = kind;
        this.public_ = public_;
        this.protectedPolicy = protectedPolicy;
        this.caption = caption;
        this.allowDownload = allowDownload;
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
        this.thumb = thumb;
    }

    /**
     * True exactly when a policy was passed in, so callers can test protection without checking
     * for null themselves.
     */
    public final boolean isProtected() {
        return protectedPolicy != null;
    }

    @Override
    public final String toString() {
        // Prints only id and the kind's wire value, leaving caption and thumbnail bytes out.
        String wire = this.kind.wire;

        return "GalleryItemView(" + this.id + ", " + wire + ")";
    }
}
