/*
 * Immutable media payload: a kind, the main bytes, optional thumbnail bytes, size, duration and a
 * soundLost flag.
 */
package app.spirit.messenger.data;

import app.spirit.identity.GalleryKind;

public final class GalleryMedia {

    public final GalleryKind kind;
    public final byte[] bytes;
    public final byte[] thumbJpeg;
    public final int width;
    public final int height;
    public final long durationMs;
    public final boolean soundLost;

    public GalleryMedia(GalleryKind kind, byte[] bytes, byte[] thumbJpeg, int width, int height, long durationMs, boolean soundLost) {
        // Rejects a null kind or bytes right away with NullPointerException; thumbJpeg is not
        // checked and may be null.
        kind.getClass();
        bytes.getClass();
        this.kind = kind;
        this.bytes = bytes;
        this.thumbJpeg = thumbJpeg;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.soundLost = soundLost;
    }

    // Never print the bytes, only their count.
    @Override
    public final String toString() {
        int length = this.bytes.length;
        // Uses the kind's wire value as the label, beside the byte count.
        String wire = this.kind.wire;

        return "GalleryMedia(" + wire + ", " + length + " bytes)";
    }
}
