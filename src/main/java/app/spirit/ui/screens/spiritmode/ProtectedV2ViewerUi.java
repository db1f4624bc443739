/*
 * Holds the immutable state the Protected V2 viewer renders: phase, a strike count against a
 * limit, remaining-time text, progress, a removal reason, title and body text, and save flags. The
 * constructor takes a defaults bitmask, so callers can pass only some arguments and have the rest
 * reset. equals and hashCode cover every resulting field.
 */
package app.spirit.ui.screens.spiritmode;

import java.util.Objects;

/** State shown by the Protected V2 viewer. */
public final class ProtectedV2ViewerUi {
    public final ProtectedV2Phase phase;
    public final boolean video;
    public final int strikes;
    public final int strikeLimit;
    public final String remaining;
    public final float progress;
    public final RemovedReason removed;
    public final String title;
    public final String body;
    public final boolean verifying;
    public final boolean recovery;
    public final boolean canSave;
    public final boolean confirmingSave;

    /**
     * Each bit set in `defaults` replaces the matching argument with its default
     * value; `verifying` and `recovery` are true unless their bit is set.
     */
    public ProtectedV2ViewerUi(ProtectedV2Phase phase, boolean video, int strikes, int strikeLimit,
                               String remaining, float progress, RemovedReason removed,
                               String title, String body, boolean canSave, boolean confirmingSave,
                               int defaults) {
        // The title is replaced before the null check, so a null title passes only when bit 0x80
        // is set; otherwise requireNonNull throws.
        if ((defaults & 0x80) != 0) {
            title = "";
        }
        Objects.requireNonNull(title);
        this.phase = phase;
        // For example, defaults 0x0C sets bits 0x4 and 0x8, giving strikes 0 and strikeLimit 3
        // whatever was passed, while video keeps its argument because bit 0x2 is clear.
        this.video = (defaults & 0x2) == 0 && video;
        this.strikes = (defaults & 0x4) != 0 ? 0 : strikes;
        this.strikeLimit = (defaults & 0x8) != 0 ? 3 : strikeLimit;
        this.remaining = (defaults & 0x10) != 0 ? "" : remaining;
        this.progress = (defaults & 0x20) != 0 ? 0.0F : progress;
        // With bit 0x40 set, removed becomes null, which hashCode maps to 0 and equals compares by
        // identity.
        this.removed = (defaults & 0x40) != 0 ? null : removed;
        this.title = title;
        // body and remaining are not null-checked, yet hashCode and equals dereference them, so
        // callers must pass non-null strings whenever their bits are clear.
        this.body = (defaults & 0x100) == 0 ? body : "";
        // No argument feeds these two, so only the bitmask decides them.
        this.verifying = (defaults & 0x200) == 0;
        this.recovery = (defaults & 0x400) == 0;
        this.canSave = (defaults & 0x800) == 0 && canSave;
        this.confirmingSave = (defaults & 0x1000) == 0 && confirmingSave;
    }

    @Override
    public final String toString() {
        return "ProtectedV2ViewerUi(phase=" + phase + ", video=" + video + ", strikes=" + strikes
                + ", strikeLimit=" + strikeLimit + ", remaining=" + remaining + ", progress="
                + progress + ", removed=" + removed + ", title=" + title + ", body=" + body
                + ", verifying=" + verifying + ", recovery=" + recovery + ", canSave=" + canSave
                + ", confirmingSave=" + confirmingSave + ")";
    }

    @Override
    public final int hashCode() {
        int result = phase.hashCode();
        result = result * 31 + Boolean.hashCode(video);
        result = result * 31 + Integer.hashCode(strikes);
        result = result * 31 + Integer.hashCode(strikeLimit);
        result = result * 31 + remaining.hashCode();
        result = result * 31 + Float.hashCode(progress);
        result = result * 31 + (removed == null ? 0 : removed.hashCode());
        result = result * 31 + title.hashCode();
        result = result * 31 + body.hashCode();
        result = result * 31 + Boolean.hashCode(verifying);
        result = result * 31 + Boolean.hashCode(recovery);
        result = result * 31 + Boolean.hashCode(canSave);
        result = result * 31 + Boolean.hashCode(confirmingSave);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProtectedV2ViewerUi that)) return false;
        // progress goes through Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // consistent with Float.hashCode.
        return phase == that.phase && video == that.video && strikes == that.strikes
                && strikeLimit == that.strikeLimit && remaining.equals(that.remaining)
                && Float.compare(progress, that.progress) == 0 && removed == that.removed
                && title.equals(that.title) && body.equals(that.body)
                && verifying == that.verifying && recovery == that.recovery
                && canSave == that.canSave && confirmingSave == that.confirmingSave;
    }
}
