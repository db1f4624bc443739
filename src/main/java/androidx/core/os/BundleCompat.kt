/*
 * The app's holder that R8 named after AndroidX core's BundleCompat. It carries the TextUnit
 * packing the type scale calls from Java: a unit word (Sp 0x1_0000_0000, Em 0x2_0000_0000) over the
 * float bits of the value.
 */
package androidx.core.os

import androidx.compose.ui.unit.pack as packTextUnit

object BundleCompat {
    /** [value] sp as a packed TextUnit. */
    @JvmStatic fun getSp(value: Int): Long = packTextUnit(0x1_0000_0000L, value.toFloat())

    /** [value] em as a packed TextUnit. */
    @JvmStatic fun getEm(value: Double): Long = packTextUnit(0x2_0000_0000L, value.toFloat())

    /** 0 em, the tracking of the plain styles. */
    @JvmStatic fun getEm(): Long = getEm(0.0)

    /** Joins a unit word with a float value. */
    @JvmStatic fun pack(unitType: Long, value: Float): Long = packTextUnit(unitType, value)
}
