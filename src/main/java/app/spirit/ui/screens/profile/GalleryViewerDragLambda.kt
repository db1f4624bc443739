/*
 * Writes horizontal drag amounts into a FloatRef that the caller reads back. classId 0 sums the
 * amounts, and any other value keeps only the latest one.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

// classId 0 accumulates the drag amount, any other value consumes the change and stores the amount.
class GalleryViewerDragLambda(
    private val labels: Ref.FloatRef,
    private val classId: Byte
): Function2<PointerInputChange, Float, Unit> {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float
    ) {
        when (classId) {
            // Amounts 3 then -1 leave element 2 higher than it started.
            0.toByte() -> labels.element += dragAmount
            else -> {
                // The change is marked consumed before the amount is stored.
                change.consume()
                labels.element = dragAmount
            }
        }
    }
}
