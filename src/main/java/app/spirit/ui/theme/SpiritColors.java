/*
 * Defines the app palette as static final longs, each a Compose color built from a 0xAARRGGBB
 * literal whose top byte is alpha. The fields start in textual order the first time the class is
 * used, including when SpiritGradients reads them, and the two static blocks run at their places
 * in that order. The groups cover light backgrounds and surfaces, mist tints, navy text, blue,
 * cyan and green accents, borders, ring, panel and floor tones, and a dark set for the viewer.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

/** Palette, as packed Compose colors. */
public abstract class SpiritColors {
    // Backgrounds and surfaces
    public static final long backgroundMain = ColorKt.Color(0xFFF4F6F9L);
    public static final long backgroundCool = ColorKt.Color(0xFFE4E9F0L);

    // Built but not kept.
    static {
        ColorKt.Color(0xFFE9EEF6L);
    }

    public static final long surfaceWhite   = ColorKt.Color(0xFFFFFFFFL);
    /**
     * The top byte is below FF, so this surface is partly see-through, unlike the opaque surfaces
     * around it.
     */
    public static final long surfaceGlass   = ColorKt.Color(0xDBF8FAFCL);
    public static final long surfaceSoft    = ColorKt.Color(0xFFF2F5F9L);
    public static final long surfaceField   = ColorKt.Color(0xFFF4F7FBL);

    // Mist
    public static final long mistSurface = ColorKt.Color(0xFFF2F7FFL);
    /**
     * Literals without the L suffix fit in a positive int and use the Int overload of
     * ColorKt.Color, which reads the same 0xAARRGGBB layout, so the suffix doesn't change the
     * color. mistBlue and mistGreen reuse the RGB of bluePrimary and greenAccent at lower alpha.
     */
    public static final long mistBlue    = ColorKt.Color(0x4D1A7AF4);
    /**
     * mistCyan, mistEdge and cyanEdge below share the RGB of cyanAccent and differ only in alpha.
     * Each is its own literal, so editing cyanAccent moves none of them.
     */
    public static final long mistCyan    = ColorKt.Color(0x5227C6D9);
    public static final long mistGreen   = ColorKt.Color(0x4D5FC08A);
    public static final long mistEdge    = ColorKt.Color(0x4727C6D9);

    public static final long mistInk  = ColorKt.Color(0xFF4D6B8DL);
    public static final long cyanEdge = ColorKt.Color(0x8C27C6D9L);

    // Text navy
    public static final long navyPrimary   = ColorKt.Color(0xFF0B1E46L);
    public static final long navySecondary = ColorKt.Color(0xFF274C77L);
    /**
     * Uses the same literal as navyPrimary but is a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final long textPrimary   = ColorKt.Color(0xFF0B1E46L);
    public static final long textSecondary = ColorKt.Color(0xFF56688AL);
    public static final long textTertiary  = ColorKt.Color(0xFF8392AAL);

    // Blue accent
    public static final long bluePrimary = ColorKt.Color(0xFF1A7AF4L);

    // Built but not kept.
    static {
        ColorKt.Color(0xFF3AA8FFL);
    }

    public static final long blueDeep    = ColorKt.Color(0xFF0F6BEAL);
    public static final long blueLink    = ColorKt.Color(0xFF1462F0L);
    public static final long blueTint    = ColorKt.Color(0xFFE8F2FEL);

    // Cyan / green / success / danger
    public static final long cyanAccent  = ColorKt.Color(0xFF27C6D9L);
    public static final long greenAccent = ColorKt.Color(0xFF5FC08AL);
    public static final long successTint = ColorKt.Color(0xFFE9F7EFL);
    public static final long successInk  = ColorKt.Color(0xFF1F6B44L);
    public static final long danger      = ColorKt.Color(0xFFC4474FL);
    public static final long dangerTint  = ColorKt.Color(0xFFFBECECL);

    // Borders & utility
    public static final long borderSoft   = ColorKt.Color(0x1414325F);
    public static final long borderStrong = ColorKt.Color(0x2414325F);
    public static final long ringLine     = ColorKt.Color(0x8C9AA8BDL);
    public static final long ringGlow     = ColorKt.Color(0xFFFFF7EAL);
    public static final long ringHalo     = ColorKt.Color(0xFFDCEBFFL);
    /**
     * Uses the RGB of navyPrimary at a low alpha.
     */
    public static final long scrim        = ColorKt.Color(0x290B1E46);

    public static final long textTagline = ColorKt.Color(0xFF45546FL);
    /**
     * Uses the same literal as mistInk, and each can change without the other.
     */
    public static final long iconMuted = ColorKt.Color(0xFF4D6B8DL);
    public static final long fieldIconSurface = ColorKt.Color(0xFFF9FBFDL);
    public static final long panelTop    = ColorKt.Color(0xE6FAFBFDL);
    public static final long panelBottom = ColorKt.Color(0xDBF4F7FBL);
    public static final long panelEdge   = ColorKt.Color(0xF2FFFFFFL);
    public static final long backgroundSide = ColorKt.Color(0xBFCDD5E1L);
    /**
     * ringBandTop repeats the literal of panelEdge, and floorMid below repeats the literal of
     * surfaceSoft.
     */
    public static final long ringBandTop    = ColorKt.Color(0xF2FFFFFFL);
    public static final long ringBandMid    = ColorKt.Color(0xD9F4F7FBL);
    public static final long ringBandBottom = ColorKt.Color(0x99E8EEF6L);
    public static final long ringShade       = ColorKt.Color(0xFFC3CDDAL);
    public static final long ringHaloBlue    = ColorKt.Color(0xFF9CC6FFL);
    public static final long highlightWarm   = ColorKt.Color(0xFFFFF6E6L);
    public static final long floorLine = ColorKt.Color(0x59A0AABA);
    public static final long floorTop    = ColorKt.Color(0xFFF6F8FBL);
    public static final long floorMid    = ColorKt.Color(0xFFF2F5F9L);
    public static final long floorBottom = ColorKt.Color(0xFFE6EEFAL);

    // Focus ring
    public static final long focusRing   = ColorKt.Color(0x1A1A7AF4); // bluePrimary at 10% alpha
    public static final long focusBorder = ColorKt.Color(0x731A7AF4); // bluePrimary at 45% alpha

    // Dark palette for the viewer
    public static final long viewerBackground = ColorKt.Color(0xFF0B0F1AL);
    public static final long viewerSurface    = ColorKt.Color(0xFF1A2233L);
    public static final long viewerText       = ColorKt.Color(0xFFF4F6F9L);
    public static final long viewerTextMuted  = ColorKt.Color(0xFFA9B4C7L);
    /**
     * viewerScrim is the RGB of viewerBackground with partial alpha, and viewerText above reuses
     * the literal of backgroundMain.
     */
    public static final long viewerScrim      = ColorKt.Color(0xB30B0F1AL);
    public static final long viewerAlert      = ColorKt.Color(0xFFE5646BL);
}
