/*
 * Full-screen playback of a chat video from its bytes on the screenshot-protected surface, with
 * back and a Done button.
 */
package app.spirit.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar

@Composable
fun ChatVideoScreen(video: ByteArray, aspectRatio: Float, onBack: () -> Unit, onDone: () -> Unit) {
    BackHandler(onBack = onBack)
    SpiritScreen(topBar = { SpiritTopBar("Video", onBack = onBack) }) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // A non-positive ratio lets the surface take the shape the player reports.
            SecureVideoSurface(video, "chat_video", Modifier.fillMaxWidth(), aspect = aspectRatio.takeIf { it > 0f })
        }
        SpiritPrimaryButton("Done", onDone, Modifier.fillMaxWidth().padding(16.dp))
    }
}
