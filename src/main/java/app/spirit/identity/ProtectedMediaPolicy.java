/*
 * Immutable viewing limits for a protected media item, checked on construction and turned into a
 * wire map that also drives equality and hashing. A second constructor first fills chosen
 * parameters with defaults from a bit mask. Only versions 1 and 2 are accepted, and version 2 adds
 * a stricter combination rule and a different wire form.
 */
package app.spirit.identity;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

/** The viewing limits a protected media item may carry. */
public final class ProtectedMediaPolicy {

    public static final ProtectedMediaPolicy DEFAULT;

    public final boolean download;

    public final int viewers;

    public final int views;

    public final int photoSeconds;

    public final Absence absence;

    public final boolean deleteAfterFinal;

    public final boolean strict;

    public final int version;

    static {
        CollectionsKt.listOf(new Integer[]{5, 10, 15, 30, 60});
        CollectionsKt.listOf(new Integer[]{1, 2, 3});
        CollectionsKt.listOf(new Integer[]{1, 2, 3, 0});
        CollectionsKt.listOf(new Integer[]{1, 2, 3});
        // Mask 255 sets every bit, including 128, so DEFAULT is a version-1 policy: no download,
        // one viewer, one view, 10 photo seconds, Conceal, deleteAfterFinal true and not strict.
        // The leading arguments are ignored.
        DEFAULT = new ProtectedMediaPolicy(false, 0, 0, 0, null, false, false, 255, 0);
        new ProtectedMediaPolicy(false, 0, 0, 0, null, false, false, 127, 0);
    }

    public ProtectedMediaPolicy(boolean download, int viewers, int views, int photoSeconds, Absence absence, boolean deleteAfterFinal, boolean strict, int version) {
        this.download = download;
        this.viewers = viewers;
        this.views = views;
        this.photoSeconds = photoSeconds;
        this.absence = absence;
        this.deleteAfterFinal = deleteAfterFinal;
        this.strict = strict;
        this.version = version;

        // Accepted ranges are viewers 1 to 5, views 0 to 3 (0 meaning unlimited, see viewAllowed)
        // and photoSeconds 3 to 60.
        if (1 > viewers || viewers >= 6)
            throw new IllegalArgumentException("viewers");
        if (views < 0 || views >= 4)
            throw new IllegalArgumentException("views");
        if (3 > photoSeconds || photoSeconds >= 61)
            throw new IllegalArgumentException("photoSeconds");

        Absence conceal = Absence.Conceal;
        // Strict mode may never be combined with Conceal, whatever the version.
        if (strict && absence == conceal)
            throw new IllegalArgumentException("strict protection ends the view on absence");

        switch (version) {
            case 1: case 2: break;
            default: throw new IllegalArgumentException("version");
        }


        // Version 1 stops here; only version 2 is held to the combination rule below.
        if (version == 1) return;

        // For example, version 2 with views 0 passes the range check above but fails here, so a
        // version-2 policy always limits views.
        if (absence != conceal || strict || views < 1) throw new IllegalArgumentException("pv:2 rules");


    }

    /** Fills in defaults for every parameter whose bit is set in {@code mask}. */
    public ProtectedMediaPolicy(boolean download, int viewers, int views, int photoSeconds, Absence absence, boolean deleteAfterFinal, boolean strict, int mask, int def) {
        // Bits 1, 2, 4, 8, 16, 32 and 64 replace download, viewers, views, photoSeconds, absence,
        // deleteAfterFinal and strict, in that order. Bit 128 set picks version 1, and clear picks
        // version 2. Example: mask 0 keeps every argument and yields version 2.
        this((mask & 1) != 0 ? false : download, (mask & 2) != 0 ? 1 : viewers,
                (mask & 4) != 0 ? 1 : views,
                (mask & 8) != 0 ? 10 : photoSeconds,
                (mask & 16) != 0 ? Absence.Conceal : absence,
                (mask & 32) != 0 ? true : deleteAfterFinal,
                (mask & 64) != 0 ? false : strict,
                (mask & 128) == 0 ? 2 : 1);
    }

    /** Whether a view, 0-based, may begin under this policy. */
    public final boolean viewAllowed(int shownSoFar) {
        int views = this.views;


        // Example: views 3 allows shownSoFar 0, 1 and 2 and refuses 3.
        return views == 0 || shownSoFar < views;
    }

    public boolean equals(Object object) {
        // Equality and hashing both go through the wire map, so two policies are equal exactly
        // when their wire maps match.
        return object instanceof ProtectedMediaPolicy && ((ProtectedMediaPolicy)object).wire$identity_client().equals(wire$identity_client());
    }

    public int hashCode() {
        return wire$identity_client().hashCode();
    }

    public String toString() {
        String wire = this.absence.wire;
        StringBuilder builder = new StringBuilder("ProtectedMediaPolicy(v");
        builder.append(version);
        builder.append(", viewers=");
        builder.append(viewers);
        builder.append(", views=");
        builder.append(views);
        builder.append(", ");
        builder.append(photoSeconds);
        builder.append("s, ");
        builder.append(wire);
        builder.append(", download=");
        builder.append(download);
        builder.append(", strict=");
        builder.append(strict);
        builder.append(")");
        return builder.toString();
    }

    public final Map wire$identity_client() {
        // Version 2 sends seven entries with a fixed biometric auth marker and omits absence and
        // strict, which its constructor rules already pin. Version 1 gets the eight-entry form.
        if (version == 2) {
            kotlin.Pair[] pairs = new kotlin.Pair[7];
            pairs[0] = new kotlin.Pair("version", 2L);
            pairs[1] = new kotlin.Pair("auth", "biometric");
            pairs[2] = new kotlin.Pair("download", Boolean.valueOf(download));
            pairs[3] = new kotlin.Pair("viewers", Long.valueOf((long) viewers));
            pairs[4] = new kotlin.Pair("views", Long.valueOf((long) views));
            pairs[5] = new kotlin.Pair("photoSeconds", Long.valueOf((long) photoSeconds));
            pairs[6] = new kotlin.Pair("deleteAfterFinal", Boolean.valueOf(deleteAfterFinal));
            return MapsKt.mapOf(pairs);
        }
        kotlin.Pair[] pairs = new kotlin.Pair[8];
        pairs[0] = new kotlin.Pair("version", 1L);
        pairs[1] = new kotlin.Pair("download", Boolean.valueOf(download));
        pairs[2] = new kotlin.Pair("viewers", Long.valueOf((long) viewers));
        pairs[3] = new kotlin.Pair("views", Long.valueOf((long) views));
        pairs[4] = new kotlin.Pair("photoSeconds", Long.valueOf((long) photoSeconds));
        pairs[5] = new kotlin.Pair("absence", absence.wire);
        pairs[6] = new kotlin.Pair("deleteAfterFinal", Boolean.valueOf(deleteAfterFinal));
        pairs[7] = new kotlin.Pair("strict", Boolean.valueOf(strict));
        return MapsKt.mapOf(pairs);
    }

    /** The wire map as JSON text, the form a stored or sent policy takes. */
    public final String wireJson() {
        return WireJson.toJsonString(wire$identity_client());
    }

    /** Reads back the text wireJson writes; anything else throws. */
    public static ProtectedMediaPolicy decode(String json) {
        return fromWire(WireJson.asObject(Json.INSTANCE.parse(json)));
    }

    /** Reads back a wire map; a version-2 map has no absence or strict entry and takes Conceal, not strict. */
    public static ProtectedMediaPolicy fromWire(Map<String, Object> wire) {
        int version = (int) WireJson.long_(wire, "version");
        Absence absence = Absence.Conceal;
        boolean strict = false;
        if (version == 1) {
            absence = Absence.ofWire(WireJson.string(wire, "absence"));
            strict = WireJson.bool(wire, "strict");
        }
        return new ProtectedMediaPolicy(WireJson.bool(wire, "download"), (int) WireJson.long_(wire, "viewers"),
                (int) WireJson.long_(wire, "views"), (int) WireJson.long_(wire, "photoSeconds"), absence,
                WireJson.bool(wire, "deleteAfterFinal"), strict, version);
    }

    /** What a viewer's absence from the screen does: hide the media, or end the view. */
    public enum Absence {
        Conceal("conceal"),
        End("end");

        public final String wire;

        Absence(String wire) {
            this.wire = wire;
        }

        public static Absence ofWire(String wire) {
            for (Absence absence : values()) {
                if (absence.wire.equals(wire)) return absence;
            }
            throw new IllegalArgumentException("absence");
        }
    }
}
