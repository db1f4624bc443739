// Stand-in for Jetpack Compose UI's legacy text input service (androidx.compose.ui.text.input): the
// edit commands a keyboard sends, the processor that applies them to a field's value, and the
// input session a focused field opens. There is no keyboard here, so the platform service only
// records the open session; edits arrive through the session's callback.
package androidx.compose.ui.text.input

import androidx.compose.ui.text.TextRange
import java.util.concurrent.atomic.AtomicReference

class ImeOptions(val singleLine: Boolean = false, val keyboardType: KeyboardType = KeyboardType.Text, val imeAction: ImeAction = ImeAction.Default)

/** One keyboard edit: [apply] gives the value after it. */
fun interface EditCommand {
    fun apply(value: TextFieldValue): TextFieldValue
}

/** Commits [text] over the selection, leaving the cursor after it. */
class CommitTextCommand(val text: String) : EditCommand {
    override fun apply(value: TextFieldValue): TextFieldValue {
        val start = minOf(value.selection.start, value.selection.end)
        val end = maxOf(value.selection.start, value.selection.end)
        val next = value.text.substring(0, start) + text + value.text.substring(end)
        return TextFieldValue(next, TextRange(start + text.length))
    }
}

/** Holds a field's current value and applies keyboard edits to it in order. */
class EditProcessor {
    var value: TextFieldValue = TextFieldValue()
        private set

    fun reset(value: TextFieldValue) { this.value = value }

    fun apply(commands: List<EditCommand>): TextFieldValue {
        value = commands.fold(value) { current, command -> command.apply(current) }
        return value
    }
}

open class PlatformTextInputService {
    var onEditCommand: ((List<EditCommand>) -> Unit)? = null
        private set
    var onImeActionPerformed: ((ImeAction) -> Unit)? = null
        private set

    open fun startInput(value: TextFieldValue, imeOptions: ImeOptions, onEditCommand: (List<EditCommand>) -> Unit, onImeActionPerformed: (ImeAction) -> Unit) {
        this.onEditCommand = onEditCommand
        this.onImeActionPerformed = onImeActionPerformed
    }

    open fun stopInput() {
        onEditCommand = null
        onImeActionPerformed = null
    }
}

class TextInputService(val platformTextInputService: PlatformTextInputService = PlatformTextInputService()) {
    @Suppress("PropertyName")
    val _currentInputSession = AtomicReference<TextInputSession?>(null)
}

class TextInputSession(private val textInputService: TextInputService, private val platformTextInputService: PlatformTextInputService) {
    val isOpen: Boolean get() = textInputService._currentInputSession.get() === this

    fun dispose() {
        if (textInputService._currentInputSession.compareAndSet(this, null)) platformTextInputService.stopInput()
    }
}
