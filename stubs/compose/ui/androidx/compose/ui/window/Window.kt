// Stand-in for Jetpack Compose UI windows (androidx.compose.ui.window): a popup or dialog composes its
// content inline under a node flagged as a window, keeping its dismiss handler.
package androidx.compose.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection

interface PopupPositionProvider {
    /** calculatePosition under its compiled name: sizes and the result are packed IntSize/IntOffset. */
    fun calculatePosition_llwVHH4(anchorBounds: IntRect, windowSize: Long, layoutDirection: LayoutDirection, popupContentSize: Long): Long
}

class PopupProperties(val focusable: Boolean = false, val dismissOnBackPress: Boolean = true, val dismissOnClickOutside: Boolean = true)
class DialogProperties(val dismissOnBackPress: Boolean = true, val dismissOnClickOutside: Boolean = true, val usePlatformDefaultWidth: Boolean = true)

@Composable fun Popup(popupPositionProvider: PopupPositionProvider, onDismissRequest: (() -> Unit)? = null, properties: PopupProperties = PopupProperties(), content: @Composable () -> Unit) {
    Composer.current.emit("Popup", Modifier, content.javaClass) { it.extras["window"] = true; it.extras["onDismissRequest"] = onDismissRequest; content() }
}

@Composable fun Popup(alignment: Alignment = Alignment.TopStart, offset: androidx.compose.ui.unit.IntOffset = androidx.compose.ui.unit.IntOffset(0, 0), onDismissRequest: (() -> Unit)? = null, properties: PopupProperties = PopupProperties(), content: @Composable () -> Unit) {
    Composer.current.emit("Popup", Modifier, content.javaClass) { it.extras["window"] = true; it.extras["onDismissRequest"] = onDismissRequest; content() }
}

@Composable fun Dialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), content: @Composable () -> Unit) {
    Composer.current.emit("Dialog", Modifier, content.javaClass) { it.extras["window"] = true; it.extras["onDismissRequest"] = onDismissRequest; content() }
}
