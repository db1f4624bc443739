/*
 * The soft glow the vault ring draws along a circle: a ring of [width] at [radius], its colour at
 * [alpha], spread over [blur] on both sides by fainter rings, so the edge fades instead of
 * stopping.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal fun DrawScope.vaultRingGlow(center: Offset, radius: Float, width: Float, color: Color, alpha: Float, blur: Float) {
    // Four fading steps out to the blur distance, then the ring itself at full alpha.
    val steps = 4
    for (i in steps downTo 1) {
        val spread = blur * i / steps
        drawCircle(color.copy(alpha = alpha * (steps - i + 1) / (steps + 1)), radius = radius, center = center, style = Stroke(width + 2 * spread))
    }
    drawCircle(color.copy(alpha = alpha), radius = radius, center = center, style = Stroke(width))
}
