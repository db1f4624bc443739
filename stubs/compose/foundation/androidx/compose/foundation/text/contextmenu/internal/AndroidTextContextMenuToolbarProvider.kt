// Stand-in for Compose's floating text toolbar provider
// (androidx.compose.foundation.text.contextmenu.internal): the view the toolbar is shown on, the
// action mode showing it, the runnables that start and finish it from another thread, and the
// session that ends when its channel is closed.
package androidx.compose.foundation.text.contextmenu.internal

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.channels.Channel

class AndroidTextContextMenuToolbarProvider(val view: View) {
    class TextContextMenuSessionImpl {
        val channel = Channel<Unit>()
        fun close() { channel.close() }
    }

    /** The toolbar's callback: it keeps the session, the menu data and the content bounds. */
    class TextActionModeCallbackImpl(
        val session: TextContextMenuSessionImpl,
        val dataProvider: () -> Any,
        val contentBounds: (LayoutCoordinates) -> Rect,
        val view: View,
    ) {
        fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
        fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
        fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
        /** The toolbar went away: the session ends. */
        fun onDestroyActionMode(mode: ActionMode) { session.close() }
    }

    val snapshotStateObserver = SnapshotStateObserver { it() }
    var callbackInjector: ((TextActionModeCallbackImpl) -> TextActionModeCallbackImpl?)? = null
    var startActionModeRunnable: Runnable? = null
    var finishActionModeRunnable: Runnable? = null
    var actionMode: ActionMode? = null
}

/** The platform's floating action mode callback, handing each call to the toolbar's callback. */
class FloatingTextActionModeCallback(
    private val callback: AndroidTextContextMenuToolbarProvider.TextActionModeCallbackImpl,
) : ActionMode.Callback2() {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = callback.onCreateActionMode(mode, menu)
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = callback.onPrepareActionMode(mode, menu)
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = callback.onActionItemClicked(mode, item)
    override fun onDestroyActionMode(mode: ActionMode) = callback.onDestroyActionMode(mode)
}
