// Stand-in for Compose foundation's text-selection internals that R8 merged into the stdlib facades
// SetsKt and CloseableKt (the handle icon, the text-field handle and its selection manager). Plain: a
// handle is an empty box the caller's modifier places; no selection is drawn.
package androidx.compose.foundation.text.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection

class TextFieldSelectionManager {
    /** Hides the floating text toolbar; no toolbar is shown by this stand-in. */
    fun hideSelectionToolbar() {}
}

@Composable
fun SelectionHandleIcon(modifier: Modifier, onClick: () -> Unit, isLeft: Boolean) { Box(modifier) }

@Composable
fun TextFieldSelectionHandle(isStartHandle: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager) { Box(Modifier) }
