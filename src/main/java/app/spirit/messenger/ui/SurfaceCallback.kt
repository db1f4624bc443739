/*
 * Drives a MediaPlayer from its SurfaceView's lifecycle: the first creation loads the bytes,
 * registers listeners and starts asynchronous preparation, later creations only reattach the
 * display, and destruction pauses and detaches. The loaded and prepared flags are shared with the
 * factory's other listeners.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

class SurfaceCallback(
    private val loaded: Ref.BooleanRef,
    private val player: MediaPlayer,
    private val bytes: ByteArray,
    private val mark: String,
    private val prepared: Ref.BooleanRef,
    private val view: SurfaceView,
    private val aspect: Float?,
    private val shape: MutableFloatState,
    private val onFirstFrame: () -> Unit,
    private val failed: MutableState<Boolean>
) : SurfaceHolder.Callback {
    /** A re-created surface only swaps the display; data and listeners are set once per player. */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (loaded.element) {
            runCatching { player.setDisplay(holder) }
            return
        }
        // Set before setup, so a failed setup is not retried when the surface comes back.
        loaded.element = true
        try {
            player.setDataSource(MemorySource(bytes))
            player.setDisplay(holder)
            // Listeners are registered before prepareAsync so the prepared and error callbacks
            // cannot be missed.
            player.setOnPreparedListener(SurfacePreparedListener(prepared, view))
            player.setOnVideoSizeChangedListener(VideoSizeListener(aspect, shape))
            player.setOnInfoListener(PlaybackInfoListener(mark, onFirstFrame))
            player.setOnErrorListener(PlaybackErrorListener(mark, failed))
            player.prepareAsync()
        } catch (e: Exception) {
            // Any exception from setup is reported through failed instead of propagating.
            failed.value = true
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    /** Pauses playback and detaches the display when the surface goes away. */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        runCatching { if (player.isPlaying) player.pause() }
        runCatching { player.setDisplay(null) }
    }
}
