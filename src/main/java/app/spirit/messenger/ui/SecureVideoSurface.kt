/*
 * Plays a video from its bytes on a screenshot-protected surface: one MediaPlayer per composition,
 * released when it leaves; the surface keeps the clip's shape (the given aspect, else the one the
 * player reports), and a clip that can't be played shows a line saying so instead.
 */
package app.spirit.messenger.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun SecureVideoSurface(
    bytes: ByteArray,
    mark: String,
    modifier: Modifier = Modifier,
    aspect: Float? = null,
    onFirstFrame: () -> Unit = {},
) {
    val player = remember(bytes) { MediaPlayer() }
    val shape = remember(bytes) { mutableFloatStateOf(aspect ?: (16f / 9f)) }
    val failed = remember(bytes) { mutableStateOf(false) }
    DisposableEffect(player) { onDispose { player.release() } }
    if (failed.value) {
        BasicText("This video can't be played on this phone.", modifier)
        return
    }
    AndroidView(
        factory = SecureVideoSurfaceFactory(player, bytes, mark, aspect, shape, onFirstFrame, failed),
        modifier = modifier.aspectRatio(shape.floatValue),
    )
}
