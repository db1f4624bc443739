/*
 * Defines the app palette as static final longs, each a Compose color built from a 0xAARRGGBB
 * literal whose top byte is alpha. The fields start in textual order the first time the class is
 * used, including when SpiritGradients reads them, and the two static blocks run at their places
 * in that order. The groups cover light backgrounds and surfaces, mist tints, navy text, blue,
 * cyan and green accents, borders, ring, panel and floor tones, and a dark set for the viewer.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

/** Palette, as packed Compose colors. */
public abstract class SpiritColors {
    // Backgrounds and surfaces
    public static final Color backgroundMain = ColorKt.box_impl(ColorKt.Color(0xFFF4F6F9L));
    public static final Color backgroundCool = ColorKt.box_impl(ColorKt.Color(0xFFE4E9F0L));

    // Built but not kept.
    static {
        ColorKt.Color(0xFFE9EEF6L);
    }

    public static final Color surfaceWhite   = ColorKt.box_impl(ColorKt.Color(0xFFFFFFFFL));
    /**
     * The top byte is below FF, so this surface is partly see-through, unlike the opaque surfaces
     * around it.
     */
    public static final Color surfaceGlass   = ColorKt.box_impl(ColorKt.Color(0xDBF8FAFCL));
    public static final Color surfaceSoft    = ColorKt.box_impl(ColorKt.Color(0xFFF2F5F9L));
    public static final Color surfaceField   = ColorKt.box_impl(ColorKt.Color(0xFFF4F7FBL));

    // Mist
    public static final Color mistSurface = ColorKt.box_impl(ColorKt.Color(0xFFF2F7FFL));
    /**
     * Literals without the L suffix fit in a positive int and use the Int overload of
     * ColorKt.Color, which reads the same 0xAARRGGBB layout, so the suffix doesn't change the
     * color. mistBlue and mistGreen reuse the RGB of bluePrimary and greenAccent at lower alpha.
     */
    public static final Color mistBlue    = ColorKt.box_impl(ColorKt.Color(0x4D1A7AF4));
    /**
     * mistCyan, mistEdge and cyanEdge below share the RGB of cyanAccent and differ only in alpha.
     * Each is its own literal, so editing cyanAccent moves none of them.
     */
    public static final Color mistCyan    = ColorKt.box_impl(ColorKt.Color(0x5227C6D9));
    public static final Color mistGreen   = ColorKt.box_impl(ColorKt.Color(0x4D5FC08A));
    public static final Color mistEdge    = ColorKt.box_impl(ColorKt.Color(0x4727C6D9));

    public static final Color mistInk  = ColorKt.box_impl(ColorKt.Color(0xFF4D6B8DL));
    public static final Color cyanEdge = ColorKt.box_impl(ColorKt.Color(0x8C27C6D9L));

    // Text navy
    public static final Color navyPrimary   = ColorKt.box_impl(ColorKt.Color(0xFF0B1E46L));
    public static final Color navySecondary = ColorKt.box_impl(ColorKt.Color(0xFF274C77L));
    /**
     * Uses the same literal as navyPrimary but is a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final Color textPrimary   = ColorKt.box_impl(ColorKt.Color(0xFF0B1E46L));
    public static final Color textSecondary = ColorKt.box_impl(ColorKt.Color(0xFF56688AL));
    public static final Color textTertiary  = ColorKt.box_impl(ColorKt.Color(0xFF8392AAL));

    // Blue accent
    public static final Color bluePrimary = ColorKt.box_impl(ColorKt.Color(0xFF1A7AF4L));

    // Built but not kept.
    static {
        ColorKt.Color(0xFF3AA8FFL);
    }

    public static final Color blueDeep    = ColorKt.box_impl(ColorKt.Color(0xFF0F6BEAL));
    public static final Color blueLink    = ColorKt.box_impl(ColorKt.Color(0xFF1462F0L));
    public static final Color blueTint    = ColorKt.box_impl(ColorKt.Color(0xFFE8F2FEL));

    // Cyan / green / success / danger
    public static final Color cyanAccent  = ColorKt.box_impl(ColorKt.Color(0xFF27C6D9L));
    public static final Color greenAccent = ColorKt.box_impl(ColorKt.Color(0xFF5FC08AL));
    public static final Color successTint = ColorKt.box_impl(ColorKt.Color(0xFFE9F7EFL));
    public static final Color successInk  = ColorKt.box_impl(ColorKt.Color(0xFF1F6B44L));
    public static final Color danger      = ColorKt.box_impl(ColorKt.Color(0xFFC4474FL));
    public static final Color dangerTint  = ColorKt.box_impl(ColorKt.Color(0xFFFBECECL));

    // Borders & utility
    public static final Color borderSoft   = ColorKt.box_impl(ColorKt.Color(0x1414325F));
    public static final Color borderStrong = ColorKt.box_impl(ColorKt.Color(0x2414325F));
    public static final Color ringLine     = ColorKt.box_impl(ColorKt.Color(0x8C9AA8BDL));
    public static final Color ringGlow     = ColorKt.box_impl(ColorKt.Color(0xFFFFF7EAL));
    public static final Color ringHalo     = ColorKt.box_impl(ColorKt.Color(0xFFDCEBFFL));
    /**
     * Uses the RGB of navyPrimary at a low alpha.
     */
    public static final Color scrim        = ColorKt.box_impl(ColorKt.Color(0x290B1E46));

    public static final Color textTagline = ColorKt.box_impl(ColorKt.Color(0xFF45546FL));
    /**
     * Uses the same literal as mistInk, and each can change without the other.
     */
    public static final Color iconMuted = ColorKt.box_impl(ColorKt.Color(0xFF4D6B8DL));
    public static final Color fieldIconSurface = ColorKt.box_impl(ColorKt.Color(0xFFF9FBFDL));
    public static final Color panelTop    = ColorKt.box_impl(ColorKt.Color(0xE6FAFBFDL));
    public static final Color panelBottom = ColorKt.box_impl(ColorKt.Color(0xDBF4F7FBL));
    public static final Color panelEdge   = ColorKt.box_impl(ColorKt.Color(0xF2FFFFFFL));
    public static final Color backgroundSide = ColorKt.box_impl(ColorKt.Color(0xBFCDD5E1L));
    /**
     * ringBandTop repeats the literal of panelEdge, and floorMid below repeats the literal of
     * surfaceSoft.
     */
    public static final Color ringBandTop    = ColorKt.box_impl(ColorKt.Color(0xF2FFFFFFL));
    public static final Color ringBandMid    = ColorKt.box_impl(ColorKt.Color(0xD9F4F7FBL));
    public static final Color ringBandBottom = ColorKt.box_impl(ColorKt.Color(0x99E8EEF6L));
    public static final Color ringShade       = ColorKt.box_impl(ColorKt.Color(0xFFC3CDDAL));
    public static final Color ringHaloBlue    = ColorKt.box_impl(ColorKt.Color(0xFF9CC6FFL));
    public static final Color highlightWarm   = ColorKt.box_impl(ColorKt.Color(0xFFFFF6E6L));
    public static final Color floorLine = ColorKt.box_impl(ColorKt.Color(0x59A0AABA));
    public static final Color floorTop    = ColorKt.box_impl(ColorKt.Color(0xFFF6F8FBL));
    public static final Color floorMid    = ColorKt.box_impl(ColorKt.Color(0xFFF2F5F9L));
    public static final Color floorBottom = ColorKt.box_impl(ColorKt.Color(0xFFE6EEFAL));

    // Focus ring
    public static final Color focusRing   = ColorKt.box_impl(ColorKt.Color(0x1A1A7AF4)); // bluePrimary at 10% alpha
    public static final Color focusBorder = ColorKt.box_impl(ColorKt.Color(0x731A7AF4)); // bluePrimary at 45% alpha

    // Dark palette for the viewer
    public static final Color viewerBackground = ColorKt.box_impl(ColorKt.Color(0xFF0B0F1AL));
    public static final Color viewerSurface    = ColorKt.box_impl(ColorKt.Color(0xFF1A2233L));
    public static final Color viewerText       = ColorKt.box_impl(ColorKt.Color(0xFFF4F6F9L));
    public static final Color viewerTextMuted  = ColorKt.box_impl(ColorKt.Color(0xFFA9B4C7L));
    /**
     * viewerScrim is the RGB of viewerBackground with partial alpha, and viewerText above reuses
     * the literal of backgroundMain.
     */
    public static final Color viewerScrim      = ColorKt.box_impl(ColorKt.Color(0xB30B0F1AL));
    public static final Color viewerAlert      = ColorKt.box_impl(ColorKt.Color(0xFFE5646BL));
}
