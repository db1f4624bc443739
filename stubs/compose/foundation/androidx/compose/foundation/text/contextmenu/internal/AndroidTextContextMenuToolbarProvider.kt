// Stand-in for Compose foundation's text toolbar provider (androidx.compose.foundation.text.contextmenu
// .internal): the platform ActionMode it shows and the snapshot observer that keeps it current.
package androidx.compose.foundation.text.contextmenu.internal

import android.view.ActionMode
import androidx.compose.runtime.snapshots.SnapshotStateObserver

class AndroidTextContextMenuToolbarProvider {
    val snapshotStateObserver = SnapshotStateObserver()
    var actionMode: ActionMode? = null
}
