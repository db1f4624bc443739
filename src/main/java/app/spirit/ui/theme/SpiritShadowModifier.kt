/*
 * Paints a shape in a colour with a drop shadow behind the content, through ShadowDrawer.
 */
package app.spirit.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws [shape] filled with [color] and casting [spec]'s shadow, under what follows. */
@Suppress("UNCHECKED_CAST")
fun Modifier.spiritShadow(spec: SpiritShadowSpec, shape: Shape, color: Color): Modifier =
    drawBehind(ShadowDrawer(shape, color.value.toLong(), spec) as DrawScope.() -> Unit)
