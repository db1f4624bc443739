// Stand-in for Compose UI's dialog and popup hosts (androidx.compose.ui.window): the dialog
// wrapper with its content layout, and the popup's own view in the window manager, each disposing
// its composition when it goes.
package androidx.compose.ui.window

import android.content.Context
import android.view.View
import android.view.WindowManager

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

class PopupLayout(context: Context) : View(context) {
    val windowManager: WindowManager = context.getSystemService(WindowManager::class.java)!!
    var composed: Boolean = true
        private set

    fun disposeComposition() { composed = false }
}
