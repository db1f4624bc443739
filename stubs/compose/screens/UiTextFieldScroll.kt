// Stand-in for the Compose foundation internals of a text field's scrolling that the optimizer merged into
// the app's ServicesScreensLambda19 (branch 1): the field's scroller position, the scrollable state around
// its delta callback, and Modifier.scrollable in its compiled default-argument form. Nothing is laid out or
// dragged here; a delta given to the state moves the position's offset within 0..maximum.
package androidx.compose.foundation.text

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/** Where a single-line or multi-line field's text is scrolled to, and how far it can scroll. */
class TextFieldScrollerPosition(orientation: Orientation = Orientation.Vertical, offset: Float = 0f) {
    @Suppress("ObjectPropertyName") val `orientation$delegate` = mutableStateOf(orientation)
    @Suppress("ObjectPropertyName") val `offset$delegate` = mutableFloatStateOf(offset)
    @Suppress("ObjectPropertyName") val `maximum$delegate` = mutableFloatStateOf(0f)
    var offset: Float get() = `offset$delegate`.floatValue; set(v) { `offset$delegate`.floatValue = v }
    var maximum: Float get() = `maximum$delegate`.floatValue; set(v) { `maximum$delegate`.floatValue = v }
}

/** The field's scrollable state: the wrapped state, reporting deltas for the given position. */
class `TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1`(
    private val state: ScrollableState,
    val position: TextFieldScrollerPosition,
) : ScrollableState {
    override fun dispatchRawDelta(delta: Float): Float = state.dispatchRawDelta(delta)
}
