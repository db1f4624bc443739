// Stand-in for Jetpack Compose foundation (androidx.compose.foundation): clickables (kept for the
// finder), backgrounds and borders (recorded), Image and Canvas nodes.
package androidx.compose.foundation

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.element
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

/** A clickable element: what the finder invokes. */
class ClickableElement(
    val enabled: Boolean, val onClickLabel: String?, val role: Role?, val onClick: () -> Unit,
    val onLongClickLabel: String? = null, val onLongClick: (() -> Unit)? = null,
) : Modifier.Element

interface Indication

fun Modifier.clickable(enabled: Boolean = true, onClickLabel: String? = null, role: Role? = null, onClick: () -> Unit): Modifier =
    then(ClickableElement(enabled, onClickLabel, role, onClick))
fun Modifier.clickable(interactionSource: MutableInteractionSource?, indication: Indication?, enabled: Boolean = true, onClickLabel: String? = null, role: Role? = null, onClick: () -> Unit): Modifier =
    then(ClickableElement(enabled, onClickLabel, role, onClick))
fun Modifier.combinedClickable(enabled: Boolean = true, onClickLabel: String? = null, role: Role? = null, onLongClickLabel: String? = null, onLongClick: (() -> Unit)? = null, onDoubleClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier =
    then(ClickableElement(enabled, onClickLabel, role, onClick, onLongClickLabel, onLongClick))

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier = element("background", color, shape)
fun Modifier.background(brush: Brush, shape: Shape = RectangleShape, alpha: Float = 1f): Modifier = element("background", brush, shape)
fun Modifier.border(width: Dp, color: Color, shape: Shape = RectangleShape): Modifier = element("border", width, color, shape)
fun Modifier.border(width: Dp, brush: Brush, shape: Shape): Modifier = element("border", width, brush, shape)

/** An image node; the description is recorded as its text for the finder. */
@Composable fun Image(bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit, alpha: Float = 1f) {
    Composer.current.emit("Image", modifier, null) { n -> n.extras["bitmap"] = bitmap; if (contentDescription != null) n.extras["contentDescription"] = contentDescription }
}

/** A canvas node; its draw block is recorded, not run. */
@Composable fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
    Composer.current.emit("Canvas", modifier, null) { n -> n.extras["onDraw"] = onDraw }
}

class ScrollState(initial: Int) { var value: Int = initial }
@Composable fun rememberScrollState(initial: Int = 0): ScrollState = androidx.compose.runtime.remember { ScrollState(initial) }
fun Modifier.verticalScroll(state: ScrollState, enabled: Boolean = true): Modifier = element("verticalScroll", state)
fun Modifier.horizontalScroll(state: ScrollState, enabled: Boolean = true): Modifier = element("horizontalScroll", state)
