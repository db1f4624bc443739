// Stand-in for Compose foundation's bring-into-view responder (androidx.compose.foundation.relocation) that
// the optimizer merged into the app's hub WebRtcAudioEngineAction (kind 5): the node, its responder's
// viewport and the local rect of a child. Nothing is placed here: the rect is the one the child asks for,
// and the relocation offset is what it takes to move that rect inside the viewport.
package androidx.compose.foundation.relocation

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.unit.IntSize

class BringIntoViewResponder(var viewportSize: IntSize = IntSize(-1, -1)) {
    val viewportSizeOrZero: IntSize get() = if (viewportSize == IntSize(-1, -1)) IntSize.Zero else viewportSize

    fun relocationOffset(bounds: Rect, viewport: IntSize, containerSize: IntSize): Offset {
        fun shift(start: Float, end: Float, size: Int): Float = when {
            start < 0f -> start
            end > size -> minOf(start, end - size)
            else -> 0f
        }
        return Offset(shift(bounds.left, bounds.right, viewport.width), shift(bounds.top, bounds.bottom, viewport.height))
    }
}

class BringIntoViewResponderNode(val responder: BringIntoViewResponder = BringIntoViewResponder()) {
    companion object {
        @JvmStatic
        fun `bringIntoView$localRect`(node: BringIntoViewResponderNode, child: NodeCoordinator, rect: () -> Rect?): Rect? = rect()
    }
}
