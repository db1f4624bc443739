// Stand-in for Compose UI's dialog host (androidx.compose.ui.window): the dialog wrapper with its
// content layout, which disposes its composition when the dialog goes.
package androidx.compose.ui.window

import android.content.Context
import android.view.View

class DialogLayout(context: Context) : View(context) {
    var composed: Boolean = true
        private set

    fun disposeComposition() { composed = false }
}

class DialogWrapper(context: Context) {
    val dialogLayout = DialogLayout(context)
    var showing: Boolean = true
        private set

    fun dismiss() { showing = false }
}
