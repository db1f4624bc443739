// Stand-in for the facade R8 named androidx.compose.foundation.layout.SizeKt: the type
// ViewingVerdict.getWrapEllipsisInfo names as its (always null) result, and the size, padding and
// spacer statics compiled code calls on it (Dp values arrive as their float, $default masks mark
// arguments left at their defaults).
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SizeKt {
    @JvmStatic fun Spacer(composer: Composer, modifier: Modifier) = androidx.compose.foundation.layout.Spacer(modifier)
    @JvmStatic fun height_3ABfNKs(modifier: Modifier, height: Float): Modifier = modifier.height(height.dp)
    @JvmStatic fun fillMaxWidth(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxWidth(fraction)
    @JvmStatic fun `padding_qDBjuR0$default`(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int): Modifier =
        modifier.padding(
            start = (if (mask and 1 != 0) 0f else start).dp,
            top = (if (mask and 2 != 0) 0f else top).dp,
            end = (if (mask and 4 != 0) 0f else end).dp,
            bottom = (if (mask and 8 != 0) 0f else bottom).dp,
        )
}
