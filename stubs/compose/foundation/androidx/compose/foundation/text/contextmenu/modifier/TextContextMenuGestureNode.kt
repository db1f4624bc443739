// Stand-in for Compose's text context menu gesture node
// (androidx.compose.foundation.text.contextmenu.modifier): the node that opens a text context menu
// on a click, with the callback run just before the menu shows.
package androidx.compose.foundation.text.contextmenu.modifier

import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

class TextContextMenuGestureNode(var onPreShowContextMenu: (() -> Unit)? = null) {
    /** The menu's items and the clicked content's bounds, as the click supplied them. */
    class ClickTextContextMenuDataProvider(private val items: Any, private val bounds: Rect) : TextContextMenuDataProvider {
        override fun data(): Any = items
        override fun contentBounds(destinationCoordinates: LayoutCoordinates): Rect = bounds
    }
}
