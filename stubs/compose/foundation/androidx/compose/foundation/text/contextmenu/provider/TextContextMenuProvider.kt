// Stand-in for Compose's text context menu provider
// (androidx.compose.foundation.text.contextmenu.provider): what shows a text context menu for the
// items and bounds a data provider supplies.
package androidx.compose.foundation.text.contextmenu.provider

interface TextContextMenuProvider {
    suspend fun showTextContextMenu(dataProvider: TextContextMenuDataProvider)
}
