/*
 * Defines gradient color lists as static raw Lists of boxed Compose Color objects, each built from
 * a packed long, with stops running in list order. Reading a stop from a SpiritColors field makes
 * that class start first. Those stops follow palette edits, while the literal stops here do not.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import java.util.List;

import kotlin.math.MathKt;

/** Gradient stops for the mist, brand, primary button, bubbles and background. */
public abstract class SpiritGradients {
    public static final List mistCloud = MathKt.listOf(new Color[] {
        new Color(SpiritColors.mistSurface),
        new Color(ColorKt.Color(0xFFEEF9FBL)),
        new Color(ColorKt.Color(0xFFF0F9F4L))
    });
    /**
     * The first stop is a literal of its own, and only the second and third come from
     * SpiritColors.
     */
    public static final List primaryButton = MathKt.listOf(new Color[] {
        new Color(ColorKt.Color(0xFF3AA8FFL)),
        new Color(SpiritColors.bluePrimary),
        new Color(SpiritColors.blueDeep)
    });
    /**
     * The first stop is its own literal, not bluePrimary.
     */
    public static final List brand = MathKt.listOf(new Color[] {
        new Color(ColorKt.Color(0xFF1565F9L)),
        new Color(SpiritColors.cyanAccent),
        new Color(SpiritColors.greenAccent)
    });
    public static final List outgoingBubble = MathKt.listOf(new Color[] {
        new Color(ColorKt.Color(0xFFD6E7FFL)),
        new Color(ColorKt.Color(0xFFCDEFF4L)),
        new Color(ColorKt.Color(0xFFDAF3E7L))
    });
    /**
     * This is the only two-stop list, while the others hold three.
     */
    public static final List incomingBubble = MathKt.listOf(new Color[] {
        new Color(ColorKt.Color(0xFFF6F9FDL)),
        new Color(ColorKt.Color(0xFFEEF4FBL))
    });
    public static final List background = MathKt.listOf(new Color[] {
        new Color(ColorKt.Color(0xFFEEF1F6L)),
        new Color(ColorKt.Color(0xFFF7F8FAL)),
        new Color(ColorKt.Color(0xFFF2F4F8L))
    });
}
