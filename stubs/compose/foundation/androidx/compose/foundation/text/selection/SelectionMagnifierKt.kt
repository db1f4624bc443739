// Stand-in for Compose foundation's selection-magnifier constants (the file facade SelectionMagnifierKt
// of androidx.compose.foundation.text.selection): the Offset converter its Animatable uses (an
// unspecified offset passes through) and the displacement, packed as an Offset, below which the
// magnifier counts as settled.
package androidx.compose.foundation.text.selection

import androidx.compose.ui.geometry.Offset

object SelectionMagnifierKt {
    object UnspecifiedSafeOffsetVectorConverter

    @JvmField val OffsetDisplacementThreshold: Long = Offset(0.01f, 0.01f).packedValue
}
