/*
 * Calls onFirstFrame when the player reports that video rendering has started.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer

class PlaybackInfoListener(
    mark: String,
    private val onFirstFrame: () -> Unit
) : MediaPlayer.OnInfoListener {
    override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            onFirstFrame()
        }
        // False leaves the info unhandled.
        return false
    }
}
