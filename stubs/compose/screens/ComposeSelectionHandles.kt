// Stand-in for Compose foundation's text-selection internals that R8 merged into the stdlib facades
// SetsKt and CloseableKt (the handle icon, the text-field handle and its selection manager). Plain: a
// handle is an empty box the caller's modifier places; no selection is drawn. The manager keeps the
// field's value, its change callback and clipboard, and whether handles and the toolbar show (the
// app's hubs CallsLambda5 and CallCoordinatorMute select, copy and cut through it).
package androidx.compose.foundation.text.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.HandleState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.ResolvedTextDirection

class TextFieldSelectionManager {
    var value: TextFieldValue = TextFieldValue()
    var onValueChange: (TextFieldValue) -> Unit = { value = it }
    var visualTransformation: VisualTransformation = VisualTransformation.None
    var clipboard: Clipboard? = null
    @set:JvmName("assignHandleState") var handleState: HandleState = HandleState.None
    var showFloatingToolbar: Boolean = false

    fun setHandleState(state: HandleState) { handleState = state }
    fun updateFloatingToolbar(show: Boolean) { showFloatingToolbar = show }
    fun hideSelectionToolbar() = updateFloatingToolbar(false)
    fun enterSelectionMode(showFloatingToolbar: Boolean = true) {
        handleState = HandleState.Selection
        updateFloatingToolbar(showFloatingToolbar)
    }
    /** Leaves selection mode: the selection collapses to its end and the handles and toolbar go. */
    fun deselect(position: androidx.compose.ui.geometry.Offset? = null) {
        if (!value.selection.collapsed) onValueChange(value.copy(selection = TextRange(value.selection.end)))
        handleState = HandleState.None
        updateFloatingToolbar(false)
    }
    fun createTextFieldValue(annotatedString: AnnotatedString, selection: TextRange) = TextFieldValue(annotatedString, selection)
}

@Composable
fun SelectionHandleIcon(modifier: Modifier, onClick: () -> Unit, isLeft: Boolean) { Box(modifier) }

@Composable
fun TextFieldSelectionHandle(isStartHandle: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager) { Box(Modifier) }
