// Stand-in for Compose UI's clipboard (androidx.compose.ui.platform): an entry wraps the platform clip,
// and the clipboard takes one (CallCoordinatorMute's copy writes the selected text through it).
package androidx.compose.ui.platform

import android.content.ClipData

class ClipEntry(val clipData: ClipData)

interface Clipboard {
    suspend fun setClipEntry(clipEntry: ClipEntry?)
}
