// Stand-in for Jetpack Compose foundation shapes (androidx.compose.foundation.shape).
package androidx.compose.foundation.shape

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Corners in dp, or a percent of the smaller side (when [percent] is set). */
open class RoundedCornerShape(val topStart: Dp, val topEnd: Dp, val bottomEnd: Dp, val bottomStart: Dp, val percent: Int?) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        fun px(d: Dp) = if (percent != null) size.minDimension * percent / 100f else d.value * density.density
        return Outline.Rounded(RoundRect(0f, 0f, size.width, size.height,
            CornerRadius(px(topStart)).packedValue, CornerRadius(px(topEnd)).packedValue,
            CornerRadius(px(bottomEnd)).packedValue, CornerRadius(px(bottomStart)).packedValue))
    }
}

fun RoundedCornerShape(size: Dp) = RoundedCornerShape(size, size, size, size)
fun RoundedCornerShape(topStart: Dp = 0.dp, topEnd: Dp = 0.dp, bottomEnd: Dp = 0.dp, bottomStart: Dp = 0.dp) = RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart, null)
fun RoundedCornerShape(percent: Int) = RoundedCornerShape(0.dp, 0.dp, 0.dp, 0.dp, percent)

val CircleShape = RoundedCornerShape(50)
