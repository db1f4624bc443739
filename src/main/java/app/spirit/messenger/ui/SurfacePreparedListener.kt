/*
 * Marks the player ready for tap toggling and starts it at once only if its surface is still
 * valid; otherwise it waits for a tap.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import android.view.SurfaceView

import kotlin.jvm.internal.Ref

class SurfacePreparedListener(
    private val prepared: Ref.BooleanRef,
    private val view: SurfaceView
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        prepared.element = true
        if (view.holder.surface?.isValid == true) player.start()
    }
}
