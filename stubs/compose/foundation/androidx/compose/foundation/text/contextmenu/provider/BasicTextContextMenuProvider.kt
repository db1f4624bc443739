// Stand-in for Compose's basic text context menu provider
// (androidx.compose.foundation.text.contextmenu.provider): the menu session showing now, which ends
// when its channel is closed.
package androidx.compose.foundation.text.contextmenu.provider

import kotlinx.coroutines.channels.Channel

class BasicTextContextMenuProvider {
    class SessionImpl {
        val channel = Channel<Unit>()
        fun close() { channel.close() }
    }

    var session: SessionImpl? = null
}
