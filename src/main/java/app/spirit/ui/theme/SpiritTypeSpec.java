/*
 * Holds one text style as immutable fields. size, tracking and lineHeight are packed TextUnit
 * longs, so each unit travels with its value.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.text.font.FontWeight;

/** A single text style's type spec: size, weight, tracking and line height. */
public final class SpiritTypeSpec {
    public final long size;
    public final FontWeight weight;
    public final long tracking;
    public final long lineHeight;

    public SpiritTypeSpec(long size, FontWeight weight, long tracking, long lineHeight) {
        this.weight = weight;
        this.size = size;
        this.tracking = tracking;
        this.lineHeight = lineHeight;
    }
}
