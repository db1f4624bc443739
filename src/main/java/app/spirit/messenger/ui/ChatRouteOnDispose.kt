/*
 * What the chat route's DisposableEffects undo when they leave the composition. Made for the
 * conversation model (the revealed message is hidden again), for a lifecycle owner with the Spirit
 * Chat observer (the observer is removed and the driver told the chat left view), or for a
 * lifecycle registry with a media player's observer (the observer is removed and the player
 * released).
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.spirit.messenger.spiritmode.SpiritChatDriver

class ChatRouteOnDispose private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : DisposableEffectResult {
    constructor(model: ConversationViewModel, kind: Int) : this(kind, model, null, null)
    constructor(owner: LifecycleOwner, observer: LifecycleObserver, driver: SpiritChatDriver?) : this(1, owner.lifecycle, observer, driver)
    constructor(lifecycle: Lifecycle, observer: LifecycleObserver, @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope, player: MediaPlayer) :
        this(2, lifecycle, observer, player)

    override fun dispose() {
        when (kind) {
            0 -> (first as ConversationViewModel).onHidden()
            1 -> {
                (first as Lifecycle).removeObserver(second as LifecycleObserver)
                (third as SpiritChatDriver?)?.foreground(false)
            }
            else -> {
                (first as Lifecycle).removeObserver(second as LifecycleObserver)
                runCatching { (third as MediaPlayer).release() }
            }
        }
    }
}
