/*
 * Feeds the video's reported aspect ratio into shape, but only when no fixed aspect was supplied.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer

import androidx.compose.runtime.MutableFloatState

class VideoSizeListener(
    private val aspect: Float?,
    private val shape: MutableFloatState
) : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(player: MediaPlayer, width: Int, height: Int) {
        // Zero sizes are skipped; 1920 by 1080 gives about 1.78.
        if (aspect == null && width > 0 && height > 0) {
            shape.floatValue = width.toFloat() / height.toFloat()
        }
    }
}
