/*
 * Combines two helpers: one copies a text field's selection to the clipboard, and one mutes
 * contact requests through a Messenger (the mute change moved to CallCoordinatorHangup.kt). The copy helper
 * reads the current selection and keeps its clipboard write until the end, so any value change
 * happens first.
 */
package app.spirit.messenger.calls

import androidx.compose.foundation.internal.toClipEntry
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.text.input.getTextAfterSelection
import androidx.compose.ui.text.input.getTextBeforeSelection

/**
 * Copies the selected text range to clipboard. When isCut is true, it also
 * removes the selected text from the editor's backing text field.
 *
 * @param isCut whether the selected text is also removed
 */
internal suspend fun TextFieldSelectionManager.copy(isCut: Boolean) {
    val selection = value.selection
    var copiedText: AnnotatedString? = null
    // A collapsed selection copies nothing, so the clipboard is left untouched.
    if (!selection.collapsed) {
        // if password field is selected, don't copy or cut
        if (visualTransformation is PasswordVisualTransformation) {
        } else {
            copiedText = value.getSelectedText()
            if (isCut) {
                val newSelection = TextRange(selection.min)
                onValueChange(
                    createTextFieldValue(
                        annotatedString = value.getTextBeforeSelection(value.text.length) +
                            value.getTextAfterSelection(value.text.length),
                        selection = newSelection
                    )
                )
                // The selection handles are hidden once the selection has collapsed to a cursor.
                handleState = HandleState.None
            }
        }
    }

    // Text reaches the clipboard only if it was copied, and a null clipboard skips the write.
    copiedText?.let {
        clipboard?.setClipEntry(it.toClipEntry())
    }
}

/** Mutes or unmutes contact requests (the intro inbox the messenger watches), then marks the chain changed. */
private suspend fun NodeChain.muteInvite(muted: Boolean) {
    messenger.work { messenger.store.saveSetting("requests.muted", if (muted) "1" else "0") }
    // changed() runs only after the messenger's work has returned.
    changed()
}
