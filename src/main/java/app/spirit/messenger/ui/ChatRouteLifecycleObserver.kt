/*
 * Forwards Android lifecycle events to different owners through a single LifecycleEventObserver.
 * target is stored untyped and cast in the branch that classId picks, so the two must match or the
 * cast throws on the first event. Each branch acts only on the events it names and ignores the
 * rest. The observer keeps no state of its own besides target.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.internal.NavControllerImpl
import androidx.savedstate.internal.SavedStateRegistryImpl
import app.spirit.messenger.protectedmedia.Interruption
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.spiritmode.SpiritChatDriver

/**
 * Lifecycle observers picked by `classId`: 0 tells the chat driver it lost
 * focus on pause, 1 and 2 keep navigation and saved-state holders in step,
 * 3 and 4 pass pause (and resume) to the protected viewers, and the rest
 * pause a playing MediaPlayer on ON_STOP.
 */
internal class ChatRouteLifecycleObserver(
    private val target: Any?,
    private val classId: Byte
) : LifecycleEventObserver {
    /**
     * Built for a MediaPlayer: scope is not used, and classId is fixed at 5, which lands in the
     * final branch.
     */
    constructor(scope: DisposableEffectScope, player: MediaPlayer) : this(player, 5)

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (classId.toInt()) {
            0 -> {
                // Only this branch accepts a null target, and a null driver turns pause into a
                // no-op.
                val driver = target as SpiritChatDriver?
                if (event == Lifecycle.Event.ON_PAUSE) {
                    driver?.onFocusLost()
                }
            }

            1 -> {
                val impl = target as NavControllerImpl
                // The host state follows the event's target state; for example, ON_STOP gives
                // CREATED and ON_RESUME gives RESUMED.
                impl.hostLifecycleState = event.targetState
                // Entries are updated only once a graph is set. The loop walks a copy of
                // backQueue, so changes that updateState makes to the queue cannot disturb the
                // iteration.
                if (impl._graph != null) {
                    for (entry in impl.backQueue.toMutableList()) {
                        entry.hostLifecycleState = event.targetState
                        entry.updateState()
                    }
                }
            }

            2 -> {
                val impl = target as SavedStateRegistryImpl
                // Saving is allowed from ON_START until ON_STOP, and all other events leave the
                // flag as it is.
                if (event == Lifecycle.Event.ON_START) {
                    impl.isAllowingSavingState = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    impl.isAllowingSavingState = false
                }
            }

            3 -> {
                val controller = target as ProtectedV2ViewerController
                // Only pausing is reported here. This branch has no resume counterpart.
                if (event == Lifecycle.Event.ON_PAUSE) {
                    controller.onInterrupted(Interruption.Background)
                }
            }

            4 -> {
                val controller = target as ProtectedViewerController
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> controller.onPaused()
                    Lifecycle.Event.ON_RESUME -> controller.onResumed()
                    else -> Unit
                }
            }

            else -> {
                val player = target as MediaPlayer
                if (event == Lifecycle.Event.ON_STOP) {
                    // runCatching absorbs the IllegalStateException that MediaPlayer throws when
                    // queried or paused in a state that forbids it, so lifecycle dispatch keeps
                    // going.
                    runCatching { if (player.isPlaying) player.pause() }
                }
            }
        }
    }
}
