// Stand-in for Jetpack Compose focus (androidx.compose.ui.focus): a requester records the requests
// made to it; the modifier ties it to a node.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.ui.element

class FocusRequester {
    var requests = 0
        private set
    fun requestFocus() { requests++ }
    fun freeFocus(): Boolean = true
}

fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = element("focusRequester", focusRequester)
