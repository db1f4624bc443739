/*
 * Holds fixed shadow specs; panels and fields share one dark blue tint at low alpha, while buttons
 * use a brighter blue.
 */
package app.spirit.ui.theme

import androidx.compose.ui.graphics.Color

object SpiritShadow {
    // Panels and buttons use stronger shadows, while input fields remain subtle.
    val panel = SpiritShadowSpec(48f, 18f, Color(0xFF1E3C6E).copy(alpha = 0.10f).value.toLong())
    val field = SpiritShadowSpec(12f, 3f, Color(0xFF1E3C6E).copy(alpha = 0.05f).value.toLong())
    val button = SpiritShadowSpec(24f, 10f, Color(0xFF1A7AF4).copy(alpha = 0.32f).value.toLong())
}
