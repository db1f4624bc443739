/*
 * Plays in-memory video bytes on a SurfaceHolder's surface and survives that surface being
 * destroyed and recreated. The shared loaded flag decides whether surfaceCreated must load and
 * prepare the player or only reattach it and resume. surfaceDestroyed pauses the player and
 * detaches it, so the next creation can carry on.
 */
package app.spirit.messenger.protectedmedia

import android.media.MediaPlayer
import android.util.Log
import android.view.SurfaceHolder

import app.spirit.messenger.ui.MemorySource

import kotlin.jvm.internal.Ref

/**
 * Binds playback to the holder's surface, loading [bytes] into the player only on the first creation.
 */
internal class ProtectedVideoSurfaceCallback(
  private val loaded: Ref.BooleanRef,
  private val player: MediaPlayer,
  private val bytes: ByteArray,
) : SurfaceHolder.Callback {
  override fun surfaceCreated(holder: SurfaceHolder) {
    if (loaded.element) {
      runCatching {
        player.setDisplay(holder)
        player.start()
      }
    } else {
      // The flag is set only after the load succeeds, so a load that throws inside runCatching is
      // tried again on the next surface.
      runCatching {
        player.setDataSource(MemorySource(bytes))
        player.setDisplay(holder)
        // Playback begins only once asynchronous preparation finishes.
        player.setOnPreparedListener { it.start() }
        player.prepareAsync()
      }.onSuccess {
        loaded.element = true
      }.onFailure { error ->
        Log.w("ProtectedVideo", "Failed to load video", error)
        runCatching { player.reset() }
      }
    }
  }

  override fun surfaceChanged(
    holder: SurfaceHolder,
    format: Int,
    width: Int,
    height: Int,
  ) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    // Pausing and detaching are caught separately, so a failed pause still clears the display.
    runCatching { if (player.isPlaying) player.pause() }
    runCatching { player.setDisplay(null) }
  }
}
