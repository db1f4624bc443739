/*
 * Turns horizontal drags into trim start times and reports each one to actions.onStart on every
 * drag event.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class VideoTrimScreenPointerInputHandler(
    private val width: Float,
    private val actions: app.spirit.ui.screens.profile.TrimActions,
    private val maxStart: Long
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With width 200, x 50 and maxStart 8000, the ratio is 0.25 and the result is 2000. A
        // pointer left of the area clamps to 0, and one past width clamps to maxStart.
        detectHorizontalDragGestures(
            onHorizontalDrag = { `$this$detectHorizontalDragGestures`: PointerInputChange, dragAmount: Float ->
                // Map the horizontal pointer position to a start time within [0, maxStart]
                actions.onStart.invoke(
                    ((`$this$detectHorizontalDragGestures`.position.x / width).coerceIn(0.0f, 1.0f) * maxStart).toLong()
                )
            }
        )
    }
}
