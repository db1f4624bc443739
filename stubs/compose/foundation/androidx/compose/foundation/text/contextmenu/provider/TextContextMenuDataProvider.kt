// Stand-in for Compose's text context menu data provider
// (androidx.compose.foundation.text.contextmenu.provider): what supplies a text context menu's items
// and the bounds of the content it is shown for.
package androidx.compose.foundation.text.contextmenu.provider

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

interface TextContextMenuDataProvider {
    fun data(): Any
    fun contentBounds(destinationCoordinates: LayoutCoordinates): Rect
}
