/*
 * Toggles playback on tap, pausing a playing player and starting a paused one.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View

import kotlin.jvm.internal.Ref

class SurfaceClickListener(
    private val prepared: Ref.BooleanRef,
    view: SurfaceView,
    private val player: MediaPlayer
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Taps before preparation finishes do nothing, and player exceptions during toggling are
        // swallowed.
        if (prepared.element) {
            runCatching {
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.start()
                }
            }
        }
    }
}
