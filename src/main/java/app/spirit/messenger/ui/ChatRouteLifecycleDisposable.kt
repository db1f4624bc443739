/*
 * Ends a chat route's Compose disposable effect in one of two ways, fixed by the constructor used.
 * One unregisters a lifecycle observer and takes the spirit driver out of the foreground. The
 * other unregisters an observer from a registry and shuts down a media player.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.spirit.messenger.spiritmode.SpiritChatDriver

// classId 0 detaches the spirit driver, any other value releases the media player.
internal class ChatRouteLifecycleDisposable private constructor(
    private val classId: Byte,
    private val owner: LifecycleOwner?,
    private val driver: SpiritChatDriver?,
    private val lifecycleOwner: LifecycleRegistry?,
    private val observer: LifecycleEventObserver,
    private val player: MediaPlayer?,
) : DisposableEffectResult {

    /**
     * Sets up the driver path; dispose dereferences owner with !!, so it must be non-null here.
     */
    constructor(
        owner: LifecycleOwner,
        observer: LifecycleEventObserver,
        driver: SpiritChatDriver?,
    ) : this(0, owner, driver, null, observer, null)

    constructor(
        lifecycleOwner: LifecycleRegistry,
        observer: LifecycleEventObserver,
        scope: DisposableEffectScope,
        player: MediaPlayer,
    ) : this(1, null, null, lifecycleOwner, observer, player)

    override fun dispose() {
        if (this.classId == 0.toByte()) {
            owner!!.lifecycle.removeObserver(observer)
            driver?.foreground(false)
        } else {
            lifecycleOwner!!.removeObserver(observer)
            // Stop and release are wrapped separately, so a stop that throws, for example on a
            // player in an invalid state, still lets release run.
            runCatching { player!!.stop() }
            runCatching { player!!.release() }
        }
    }
}
