/*
 * The constructor takes blur, offsetY and color in that order, and ShadowDrawer converts blur and
 * offsetY from dp into pixels.
 */
package app.spirit.ui.theme;

/** A single shadow layer: color, blur and vertical offset. */
public final class SpiritShadowSpec {
    public final long color;
    public final float blur;
    public final float offsetY;

    public SpiritShadowSpec(float blur, float offsetY, long color) {
        this.color = color;
        this.blur = blur;
        this.offsetY = offsetY;
    }
}
