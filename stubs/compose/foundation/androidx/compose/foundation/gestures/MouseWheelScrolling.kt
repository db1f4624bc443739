// Stand-in for Compose foundation's mouse-wheel scrolling internals (androidx.compose.foundation.gestures):
// the nested-scroll scope a wheel animation scrolls through, the logic that dispatches each wheel
// step to it (returning what was consumed), and the threshold below which a delta is too small to
// matter.
package androidx.compose.foundation.gestures

import kotlin.math.abs

class `ScrollingLogic$nestedScrollScope$1`(
    private val consume: (Float) -> Float,
    /** The scrolling logic this scope belongs to, dispatching to the same consumer. */
    @JvmField val `this$0`: ScrollingLogic = ScrollingLogic(consume = consume),
) {
    fun scrollBy(delta: Float): Float = consume(delta)
}

class MouseWheelScrollingLogic {
    fun dispatchMouseWheelScroll(scope: `ScrollingLogic$nestedScrollScope$1`, delta: Float): Float = scope.scrollBy(delta)
}

fun isLowScrollingDelta(delta: Float): Boolean = delta.isNaN() || abs(delta) < 0.5f
