// Stand-in for Compose foundation's bring-into-view scrolling internals (androidx.compose.foundation.gestures)
// that the optimizer merged into the app's runnable hub WebRtcAudioEngineAction (kind 2): the scroll
// container's node with its pending requests, the animation state it drives and the spec of how far to
// scroll. Nothing is laid out here: a node sees no viewport, so every rect counts as visible and the delta
// is the spec's answer for an empty container.
package androidx.compose.foundation.gestures

import androidx.collection.MutableObjectList
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.Continuation

/** How far to scroll to bring a range of [size] at [offset] into a container of [containerSize]. */
fun interface BringIntoViewSpec {
    fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float
}

/** The value the scroll animation works toward. */
class UpdatableAnimationState {
    var value: Float = 0f
}

class ContentInViewNode {
    /** A caller waiting until [currentBounds] is in view. */
    class Request(val currentBounds: () -> Rect?, val continuation: Continuation<Unit>)

    class Requests { val beyondBoundsItems = MutableObjectList<Any?>() }

    val bringIntoViewRequests = Requests()
    var trackingFocusedChild = false
    var getFocusedRect: () -> Rect? = { null }
    var viewportSize: IntSize = IntSize.Zero

    fun isMaxVisible(rect: Rect): Boolean =
        rect.left >= 0f && rect.top >= 0f && rect.right <= viewportSize.width && rect.bottom <= viewportSize.height

    fun calculateScrollDelta(spec: BringIntoViewSpec, containerSize: IntSize): Float {
        val rect = getFocusedRect() ?: return 0f
        return spec.calculateScrollDistance(rect.top, rect.bottom - rect.top, containerSize.height.toFloat())
    }
}
