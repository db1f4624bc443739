// Stand-in for Jetpack Compose gesture detectors (androidx.compose.foundation.gestures): a detector
// hands its callbacks to the pointer scope it runs in (see PointerInputScope), which delivers the
// taps and drags a test or the start injects; then it waits until the pointer input is cancelled.
package androidx.compose.foundation.gestures

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.awaitCancellation

interface FlingBehavior

enum class Orientation { Vertical, Horizontal }

suspend fun PointerInputScope.detectTapGestures(
    onDoubleTap: ((Offset) -> Unit)? = null,
    onLongPress: ((Offset) -> Unit)? = null,
    onPress: suspend (Offset) -> Unit = {},
    onTap: ((Offset) -> Unit)? = null,
): Unit {
    onTap?.let { handlers["tap"] = it }
    onLongPress?.let { handlers["longPress"] = it }
    onDoubleTap?.let { handlers["doubleTap"] = it }
    awaitCancellation()
}

suspend fun PointerInputScope.detectHorizontalDragGestures(
    onDragStart: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onDragCancel: () -> Unit = {},
    onHorizontalDrag: (change: PointerInputChange, dragAmount: Float) -> Unit,
): Unit {
    handlers["horizontalDrag"] = onHorizontalDrag
    awaitCancellation()
}
