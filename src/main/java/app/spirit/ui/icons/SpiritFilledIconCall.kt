/*
 * Draws each path as a filled shape with a round outline on top, in one color, on a 22dp canvas.
 * The path coordinates are mapped from a 24-unit grid.
 */
package app.spirit.ui.icons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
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

@Composable
fun SpiritFilledIcon(
    paths: List<AndroidPath>,
    modifier: Modifier,
    strokeWidth: Float,
    tint: Color,
    alpha: Float,
) {
    // copy replaces the tint's own alpha rather than multiplying it.
    val color = tint.copy(alpha = alpha)
    // The size is appended after the caller's modifier, so a size the caller already set takes
    // precedence.
    Canvas(modifier = modifier.size(22.dp)) {
        // Paths are laid out on a 24x24 grid.
        val viewportScale = size.minDimension / 24f
        // The stroke width is in grid units and is scaled too. For example, at 44px the scale is
        // 44/24 ≈ 1.83, so a width of 1.7 draws about 3.1px.
        scale(viewportScale, viewportScale, pivot = Offset.Zero) {
            val stroke = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            paths.forEach { outline ->
                drawPath(outline, color)
                // The stroke is drawn after the fill, so it widens the filled shape by half the
                // stroke width on each side.
                drawPath(outline, color, style = stroke)
            }
        }
    }
}
