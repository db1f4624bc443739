// Stand-in for Compose foundation's scrollable state and Modifier.scrollable (androidx.compose.foundation.gestures)
// as the app's merged text-field scroll branch calls them, and the interaction source implementation
// (androidx.compose.foundation.interaction) the app's merged classes name. Nothing is dragged by the stand-in:
// a delta is handed to the state by whoever dispatches it.
package androidx.compose.foundation.gestures

import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.element

interface ScrollableState {
    /** Offers [delta] to the state; returns the part it consumed. */
    fun dispatchRawDelta(delta: Float): Float
}

/** A scrollable state that hands each delta to [onDelta]. */
class DefaultScrollableState(private val onDelta: (Float) -> Float) : ScrollableState {
    override fun dispatchRawDelta(delta: Float): Float = onDelta(delta)
}

object ScrollableKt {
    /** Modifier.scrollable under its compiled default-argument name, with the arguments the callers pass. */
    @JvmStatic fun `scrollable$default`(
        state: ScrollableState, orientation: Orientation, enabled: Boolean, reverseDirection: Boolean,
        interactionSource: MutableInteractionSourceImpl?,
    ): Modifier = Modifier.element("scrollable", state, orientation, enabled, reverseDirection, interactionSource)
}
