/*
 * Bundles the composer's text, its send and attach callbacks, an optional voice callback, the
 * enabled flag and the hint, then calls SpiritComposer with them in declared order on each
 * invocation.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritComposerContent(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val hint: String,
    private val onAttach: () -> Unit,
    private val onVoice: (() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The fields are vals, so showing new text needs a new instance.
        SpiritComposer(
            text,
            onTextChange,
            onSend,
            modifier,
            enabled,
            hint,
            onAttach,
            onVoice
        )
    }
}
