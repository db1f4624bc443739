/*
 * Draws each path as an outline only, in one color on a 22dp canvas, with coordinates mapped from
 * a 24-unit grid.
 */
package app.spirit.ui.icons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp

/**
 * By default the color comes from LocalContentColor, so the icon matches the surrounding content.
 */
@Composable
fun SpiritIcon(
    paths: List<AndroidPath>,
    modifier: Modifier = Modifier,
    strokeWidth: Float = 1.7f,
    tint: Color = LocalContentColor.current,
    alpha: Float = 1f,
) {
    // copy replaces the tint's alpha instead of multiplying it, so a half-transparent tint at
    // alpha 1f becomes fully opaque.
    val color = tint.copy(alpha = alpha)
    Canvas(modifier = modifier.size(22.dp)) {
        // Paths are laid out on a 24x24 grid.
        val viewportScale = size.minDimension / 24f
        // The scale pivots on the origin, so grid point (24, 24) lands on the canvas's
        // bottom-right corner of the smaller dimension.
        scale(viewportScale, viewportScale, pivot = Offset.Zero) {
            // Round caps and joins extend open path ends by half the stroke width.
            val stroke = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            // The paths are never filled, so a closed path shows only its border.
            paths.forEach { outline ->
                drawPath(outline, color, style = stroke)
            }
        }
    }
}
