/*
 * Runs one of three callbacks chosen by `id`, all working on the captured list. Id 0 draws logo
 * petals from a list of petal and path pairs, id 1 releases a list of camera surfaces, and any
 * other id draws a square module grid from a list of boolean rows. The two draw bodies read the
 * width from the high 32 bits of the packed draw size.
 */
package app.spirit.ui.brand

import androidx.camera.core.impl.DeferrableSurface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.transform

import app.spirit.ui.theme.SpiritColors

/** Packs two floats into one long, the first in the high 32 bits. */
private fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

/** One-argument lambdas capturing a list; [id] selects the body. */
class SpiritLogoLambda9(val list: List<*>, val id: Byte) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (id.toInt()) {
            0 -> {
                // Draws the logo petals, scaled from an 840-unit design width
                val scope = p1 as DrawScope
                // The design is laid out 840 units wide, so a 420 px wide scope scales by 0.5.
                val scale = Float.fromBits((scope.getSize_NH_jbRc() shr 32).toInt()) / 840.0f
                val drawContext = scope.drawContext
                // The size is captured before the transform so it can be handed back in the
                // `finally` block, which runs even if a cast inside throws.
                val previousSize = drawContext.size
                drawContext.canvas.save()
                try {
                    drawContext.transform.scale(scale, scale, Offset.Zero)
                    for (entry in list) {
                        val pair = entry as Pair<*, *>
                        val petal = pair.first as MarkPetal
                        val path = pair.second as AndroidPath
                        val bounds: Rect = path.bounds
                        val bottom = bounds.bottom
                        val top = bounds.top
                        val right = bounds.right
                        val left = bounds.left
                        val colors = arrayOf(
                            Color(petal.fromArgb),
                            Color(petal.toArgb),
                        )
                        val colorList = listOf(*colors)
                        val width = right - left
                        val height = bottom - top
                        // Gradient ends are fractions of each path's bounds. With left 100, top
                        // 50, a width of 200 and `x1` 0.25, `y1` 0, the start point is (150, 50).
                        val start = packFloats(petal.x1 * width + left, petal.y1 * height + top)
                        val end = packFloats(width * petal.x2 + left, height * petal.y2 + top)
                        DrawScope.`drawPath_GBMwjPU$default`(
                            scope, path, LinearGradient(colorList, null, Offset(start), Offset(end)), 0.94f, null, 24, 24
                        )
                    }
                    // All fills are drawn in the first loop before any outline, so every white
                    // stroke sits above every petal. The 7 width is set after scaling, so it
                    // shrinks or grows with the mark.
                    val stroke = Stroke(7.0f, join = StrokeJoin.Round)
                    for (entry in list) {
                        val pair = entry as Pair<*, *>
                        DrawScope.`drawPath_LG529CI$default`(
                            scope, pair.second as AndroidPath,
                            Color.`copy_wmQWz5c$default`(Color.White, 0.95f), stroke, 52
                        )
                    }
                } finally {
                    // Undo the scaling applied above
                    drawContext.canvas.restore()
                    drawContext.size = previousSize
                }
                return Unit
            }
            1 -> {
                // The throwable, which may be null, is ignored. Each surface in the list has its
                // use count decremented exactly once.
                p1 as Throwable?
                for (surface in list) {
                    (surface as DeferrableSurface).decrementUseCount()
                }
                return Unit
            }
            else -> {
                // Draws a grid of modules with a four-cell quiet zone on each side
                val scope = p1 as DrawScope
                val count = list.size
                if (count != 0) {
                    // Four empty cells are reserved on each side, hence `count + 8`. With a width
                    // of 290 and 21 rows, a cell is 10 and the module at row 0, column 0 starts at
                    // (40, 40). Both axes use this one cell size.
                    val cell = Float.fromBits((scope.getSize_NH_jbRc() shr 32).toInt()) / (count + 8)
                    for (row in 0 until count) {
                        val modules = list[row] as BooleanArray
                        for (column in modules.indices) {
                            if (modules[column]) {
                                val topLeft = packFloats((column + 4) * cell, (row + 4) * cell)
                                // Each square is half a pixel wider than its cell, so neighbouring
                                // squares overlap by 0.5.
                                val side = 0.5f + cell
                                DrawScope.`drawRect_n_J9OG0$default`(
                                    scope, SpiritColors.textPrimary, topLeft, packFloats(side, side), 120
                                )
                            }
                        }
                    }
                }
                return Unit
            }
        }
    }
}
