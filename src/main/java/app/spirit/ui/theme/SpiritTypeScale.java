/*
 * Defines the app's text styles as static SpiritTypeSpec values, each with a size, a FontWeight, a
 * tracking and a line height, the last three packed as TextUnit longs made by BundleCompat
 * helpers. Fields start in textual order on first use. display has no initializer and is set once
 * in the static block. If that block's check fails, the class fails to start and none of its
 * styles can be read.
 */
package app.spirit.ui.theme;

import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.InlineClassHelperKt;
import androidx.compose.ui.unit.TextUnit;
import androidx.core.os.BundleCompat;

public abstract class SpiritTypeScale {
    public static final SpiritTypeSpec wordmark = new SpiritTypeSpec(BundleCompat.getSp(29), FontWeight.Medium, BundleCompat.getEm(0.3), BundleCompat.getSp(34));
    public static final SpiritTypeSpec wordmarkSub = new SpiritTypeSpec(BundleCompat.getSp(12), FontWeight.Medium, BundleCompat.getEm(0.5), BundleCompat.getSp(16));
    public static final SpiritTypeSpec wordmarkCompact = new SpiritTypeSpec(BundleCompat.getSp(17), FontWeight.Medium, BundleCompat.getEm(0.3), BundleCompat.getSp(20));
    /**
     * This 9.5 size is packed directly from a unit word and a float, and tagline shares it.
     */
    public static final SpiritTypeSpec wordmarkCompactSub = new SpiritTypeSpec(BundleCompat.pack(4294967296L, 9.5f), FontWeight.Medium, BundleCompat.getEm(0.5), BundleCompat.getSp(12));
    public static final SpiritTypeSpec tagline = new SpiritTypeSpec(BundleCompat.pack(4294967296L, 9.5f), FontWeight.Medium, BundleCompat.getEm(0.34), BundleCompat.getSp(15));
    public static final SpiritTypeSpec display;

    static {
        // Negative tracking: -0.01em.
        long tracking = BundleCompat.getEm(0.01);
        // The mask keeps the unit-type bits that sit above the 32-bit value, and zero there marks
        // an Unspecified unit, which can't be negated.
        long trackingType = 0xff00000000L & tracking;
        if (trackingType == 0L) {
            InlineClassHelperKt.throwIllegalArgumentException("Cannot perform operation for Unspecified type.");
        }
        // pack joins the kept type bits with the negated value, so 0.01 em comes out in the same
        // unit with value -0.01.
        display = new SpiritTypeSpec(BundleCompat.getSp(25), FontWeight.Bold, BundleCompat.pack(trackingType, -TextUnit.getValue_impl(tracking)), BundleCompat.getSp(30));
    }

    public static final SpiritTypeSpec title = new SpiritTypeSpec(BundleCompat.getSp(20), FontWeight.SemiBold, BundleCompat.getEm(), BundleCompat.getSp(26));
    /**
     * Every line height exceeds its size: for example, body sets 15 sp text on 22 sp lines.
     */
    public static final SpiritTypeSpec body = new SpiritTypeSpec(BundleCompat.getSp(15), FontWeight.Normal, BundleCompat.getEm(), BundleCompat.getSp(22));
    public static final SpiritTypeSpec bodyMedium = new SpiritTypeSpec(BundleCompat.getSp(15), FontWeight.Medium, BundleCompat.getEm(), BundleCompat.getSp(22));
    public static final SpiritTypeSpec button = new SpiritTypeSpec(BundleCompat.getSp(16), FontWeight.SemiBold, BundleCompat.getEm(), BundleCompat.getSp(20));
    public static final SpiritTypeSpec label = new SpiritTypeSpec(BundleCompat.getSp(13), FontWeight.Medium, BundleCompat.getEm(), BundleCompat.getSp(18));
    public static final SpiritTypeSpec caption = new SpiritTypeSpec(BundleCompat.getSp(12), FontWeight.Normal, BundleCompat.getEm(0.02), BundleCompat.getSp(16));
    public static final SpiritTypeSpec bodySmall = new SpiritTypeSpec(BundleCompat.getSp(13), FontWeight.Normal, BundleCompat.getEm(), BundleCompat.getSp(18));
    public static final SpiritTypeSpec field = new SpiritTypeSpec(BundleCompat.getSp(14), FontWeight.Normal, BundleCompat.getEm(), BundleCompat.getSp(20));
    public static final SpiritTypeSpec action = new SpiritTypeSpec(BundleCompat.getSp(14), FontWeight.Medium, BundleCompat.getEm(), BundleCompat.getSp(20));
}
