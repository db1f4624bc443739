/*
 * Immutable value for one filled path and its two-colour linear gradient; the constructor stores
 * each argument as given, with no checks, and the mark's static list builds five of these.
 */
package app.spirit.ui.brand;

/**
 * A single gradient petal of the Spirit mark. [pathData] is the SVG path of
 * the filled shape; the linear gradient runs from [fromArgb] to [toArgb]
 * between the normalised points (x1,y1) and (x2,y2), with (0,0) at the top-left.
 */
public final class MarkPetal {
    public final java.lang.String pathData;
    /**
     * The colour is held in a long because the ARGB values used exceed the signed int range and
     * would turn negative in an int.
     */
    public final long fromArgb;
    public final long toArgb;
    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;

    public MarkPetal(java.lang.String pathData, long fromArgb, long toArgb, float x1, float y1, float x2, float y2) {
        this.pathData = pathData;
        this.fromArgb = fromArgb;
        this.toArgb = toArgb;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
