// Stand-in for Compose foundation's basic text context-menu provider
// (androidx.compose.foundation.text.contextmenu.provider): the open menu session, closed on dispose.
package androidx.compose.foundation.text.contextmenu.provider

class BasicTextContextMenuProvider {
    class Session(private val onClose: () -> Unit) {
        fun close() = onClose()
    }

    var session: Session? = null
}
