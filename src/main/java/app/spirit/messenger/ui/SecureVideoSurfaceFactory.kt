/*
 * Builds a screenshot-protected SurfaceView for a MediaPlayer and wires it to a surface callback
 * and a tap listener. Two shared flags link them: loaded limits data setup to the first surface
 * creation, and prepared, set once the player is ready, gates tap toggling.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

class SecureVideoSurfaceFactory(
    private val player: MediaPlayer,
    private val bytes: ByteArray,
    private val mark: String,
    private val aspect: Float?,
    private val shape: MutableFloatState,
    private val onFirstFrame: () -> Unit,
    private val failed: MutableState<Boolean>
) : (Context) -> View {
    /** Builds the secure surface view that hosts the player. */
    override fun invoke(context: Context): View {
        val surface = SurfaceView(context)
        // Secure surfaces keep the video out of screenshots and off non-secure displays.
        surface.setSecure(true)
        val loaded = Ref.BooleanRef()
        val prepared = Ref.BooleanRef()
        // Create registers the display, attach (re-layout) only swaps it.
        surface.holder.addCallback(
            SurfaceCallback(loaded, player, bytes, mark, prepared, surface, aspect, shape, onFirstFrame, failed)
        )
        surface.setOnClickListener(SurfaceClickListener(prepared, surface, player))
        surface.contentDescription = "Video. Tap to pause or play."
        return surface
    }
}
