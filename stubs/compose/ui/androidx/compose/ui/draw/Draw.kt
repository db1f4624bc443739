// Stand-in for Jetpack Compose UI draw modifiers (androidx.compose.ui.draw): recorded, not run.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.element
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope

fun Modifier.clip(shape: Shape): Modifier = element("clip", shape)
fun Modifier.drawBehind(onDraw: DrawScope.() -> Unit): Modifier = element("drawBehind", onDraw)
fun Modifier.alpha(alpha: Float): Modifier = element("alpha", alpha)
fun Modifier.rotate(degrees: Float): Modifier = element("rotate", degrees)
fun Modifier.scale(scale: Float): Modifier = element("scale", scale)
