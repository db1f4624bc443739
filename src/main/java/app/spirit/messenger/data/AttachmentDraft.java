/*
 * Describes an attachment before it is sent: its kind, mime, name, byte length, optional size,
 * duration and thumbnail, and a callback. Two constructors exist, one that takes every value as
 * given and one that first swaps selected values for defaults.
 */
package app.spirit.messenger.data;

import kotlin.jvm.functions.Function0;

public final class AttachmentDraft {
    public final AttachmentType type;
    public final String mime;
    public final String name;
    public final long length;
    public final int width;
    public final int height;
    public final long durationMs;
    public final byte[] thumbnail;
    /**
     * A no-argument function object stored as passed; what invoking it yields is up to whoever
     * built the draft.
     */
    public final Function0 open;

    // Bits of [defaults] pick the zero/null default for width, height,
    // durationMs and thumbnail instead of the passed value.
    public AttachmentDraft(AttachmentType type, String mime, String name, long length, int width, int height,
            long durationMs, byte[] thumbnail, Function0 open, int defaults) {
        // Only bits 0x10 to 0x80 are read, others are ignored; for example defaults 0x30 with
        // width 640 and height 480 gives width 0 and height 0, while durationMs and thumbnail keep
        // their passed values.
        this(type, mime, name, length, (defaults & 0x10) != 0 ? 0 : width, (defaults & 0x20) != 0 ? 0 : height,
                (defaults & 0x40) != 0 ? 0L : durationMs, (defaults & 0x80) != 0 ? null : thumbnail, open);
    }

    public AttachmentDraft(AttachmentType type, String mime, String name, long length, int width, int height,
            long durationMs, byte[] thumbnail, Function0 open) {
        this.type = type;
        this.mime = mime;
        this.name = name;
        this.length = length;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.thumbnail = thumbnail;
        this.open = open;
    }

    /**
     * Shows only type and length, leaving name, mime and thumbnail out of logs.
     */
    @Override
    public final String toString() {
        return "AttachmentDraft(" + this.type + ", " + this.length + " bytes)";
    }
}
