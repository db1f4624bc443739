// Stand-in for Compose foundation's text drag observer (androidx.compose.foundation.text.TextDragObserver):
// told where a press on the text went down.
package androidx.compose.foundation.text

import androidx.compose.ui.geometry.Offset

interface TextDragObserver {
    fun onDown(point: Offset)
}
