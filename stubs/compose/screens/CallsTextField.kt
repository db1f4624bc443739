// Stand-in for Compose foundation's text-field internals (androidx.compose.foundation.text) that the app's
// hubs CallsLambda5, CallCoordinatorMute and ChatRouteLambda21 use: which selection handles show, the
// legacy field state (change callback, focus, edit processor, input session) and its dispose result,
// and R8's lambda that starts a long-press drag on its selection observer.
package androidx.compose.foundation.text

import androidx.compose.foundation.text.selection.MouseSelectionObserver
import androidx.compose.ui.text.input.TextFieldValue

enum class HandleState { None, Selection, Cursor }

class LegacyTextFieldState(var onValueChange: (TextFieldValue) -> Unit = {}) {
    var hasFocus: Boolean = false
    val processor = androidx.compose.ui.text.input.EditProcessor()
    var onImeActionPerformed: (androidx.compose.ui.text.input.ImeAction) -> Unit = {}
    var inputSession: androidx.compose.ui.text.input.TextInputSession? = null
    var keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController? = null
    var handleState: HandleState = HandleState.None
    /** The field's laid-out text, once a layout pass gave one (none here: nothing is measured). */
    var layoutResult: TextLayoutResultProxy? = null
}

/** A field's layout result: maps a position in the field to the character offset under it. */
class TextLayoutResultProxy(val value: androidx.compose.ui.text.TextLayoutResult, private val offsetAt: (androidx.compose.ui.geometry.Offset) -> Int) {
    fun getOffsetForPosition(position: androidx.compose.ui.geometry.Offset, coerceInVisibleBounds: Boolean = true): Int = offsetAt(position)
}

/** R8's name for the field's DisposableEffect result: closes the field's input session. */
@Suppress("ClassName")
class `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`(private val state: LegacyTextFieldState? = null) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        state?.inputSession?.dispose()
        state?.inputSession = null
    }
}

@Suppress("ClassName")
class `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`(@JvmField val `f$0`: MouseSelectionObserver)
