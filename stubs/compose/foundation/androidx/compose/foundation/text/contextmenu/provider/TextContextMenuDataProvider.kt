// Stand-in for Compose's text context menu data provider
// (androidx.compose.foundation.text.contextmenu.provider): what supplies a text context menu's items.
package androidx.compose.foundation.text.contextmenu.provider

interface TextContextMenuDataProvider {
    fun data(): Any
}
