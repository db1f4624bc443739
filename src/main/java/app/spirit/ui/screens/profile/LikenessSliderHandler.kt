/*
 * Reports the pointer's x position on the likeness slider through onChange, as a fraction of the
 * slider's width.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handlers of the likeness slider: kind 0 reacts to taps, any other kind to horizontal drags.
internal class LikenessSliderHandler(
    private val onChange: (Float) -> Unit,
    private val kind: Byte,
) : PointerInputEventHandler {

    override suspend operator fun PointerInputScope.invoke() {
        when (kind) {
            // A tap at x = 150 on a 300-pixel-wide slider reports 0.5. Values are not clamped, so
            // a drag past an edge reports below 0 or above 1.
            0.toByte() -> detectTapGestures(
                onTap = { offset -> onChange(offset.x / size.width) },
            )
            else -> detectHorizontalDragGestures(
                onHorizontalDrag = { change, _ -> onChange(change.position.x / size.width) },
            )
        }
    }
}
