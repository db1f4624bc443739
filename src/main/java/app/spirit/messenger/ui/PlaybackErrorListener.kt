/*
 * Flags playback as failed on any player error.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

class PlaybackErrorListener(
    mark: String,
    private val failed: MutableState<Boolean>
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        failed.value = true
        // Returning true marks the error handled, so the player's completion listener is not
        // called.
        return true
    }
}
