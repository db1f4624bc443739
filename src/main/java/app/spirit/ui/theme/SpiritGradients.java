/*
 * Defines gradient color lists as static raw Lists of boxed Compose Color objects, each built from
 * a packed long, with stops running in list order. Reading a stop from a SpiritColors field makes
 * that class start first. Those stops follow palette edits, while the literal stops here do not.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Gradient stops for the mist, brand, primary button, bubbles and background. */
public abstract class SpiritGradients {
    public static final List<Color> mistCloud = CollectionsKt.listOf(new Color[] {
        SpiritColors.mistSurface,
        ColorKt.box_impl(ColorKt.Color(0xFFEEF9FBL)),
        ColorKt.box_impl(ColorKt.Color(0xFFF0F9F4L))
    });
    /**
     * The first stop is a literal of its own, and only the second and third come from
     * SpiritColors.
     */
    public static final List<Color> primaryButton = CollectionsKt.listOf(new Color[] {
        ColorKt.box_impl(ColorKt.Color(0xFF3AA8FFL)),
        SpiritColors.bluePrimary,
        SpiritColors.blueDeep
    });
    /**
     * The first stop is its own literal, not bluePrimary.
     */
    public static final List<Color> brand = CollectionsKt.listOf(new Color[] {
        ColorKt.box_impl(ColorKt.Color(0xFF1565F9L)),
        SpiritColors.cyanAccent,
        SpiritColors.greenAccent
    });
    public static final List<Color> outgoingBubble = CollectionsKt.listOf(new Color[] {
        ColorKt.box_impl(ColorKt.Color(0xFFD6E7FFL)),
        ColorKt.box_impl(ColorKt.Color(0xFFCDEFF4L)),
        ColorKt.box_impl(ColorKt.Color(0xFFDAF3E7L))
    });
    /**
     * This is the only two-stop list, while the others hold three.
     */
    public static final List<Color> incomingBubble = CollectionsKt.listOf(new Color[] {
        ColorKt.box_impl(ColorKt.Color(0xFFF6F9FDL)),
        ColorKt.box_impl(ColorKt.Color(0xFFEEF4FBL))
    });
    public static final List<Color> background = CollectionsKt.listOf(new Color[] {
        ColorKt.box_impl(ColorKt.Color(0xFFEEF1F6L)),
        ColorKt.box_impl(ColorKt.Color(0xFFF7F8FAL)),
        ColorKt.box_impl(ColorKt.Color(0xFFF2F4F8L))
    });
}
