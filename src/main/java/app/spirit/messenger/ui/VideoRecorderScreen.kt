/*
 * The in-app video recorder screen: opens the camera recorder over a preview once it has its
 * surface, records a clip of up to 30 seconds and hands it over as [output]. The recorder is
 * released when the screen leaves; back or the top bar cancels.
 */
package app.spirit.messenger.ui

import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.view.SurfaceHolder
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun VideoRecorderScreen(output: File, onRecorded: (File) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val recorder = remember(output) { CameraRecorder(context.applicationContext, output.absoluteFile.parentFile ?: context.cacheDir) }
    DisposableEffect(recorder) { onDispose { recorder.abandon(); recorder.closeCamera() } }
    val previewHolder = remember { mutableStateOf<SurfaceHolder?>(null) }
    val cameraUnavailable = remember { mutableStateOf(false) }
    val isRecording = remember { mutableStateOf(false) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val front = remember { mutableStateOf(false) }
    val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    // The camera opens on the preview once it has its surface, and again on the other lens.
    val opening = remember { mutableStateOf<Any?>(null) }
    LaunchedEffect(previewHolder.value, front.value) {
        (ScanRouteLambda(6, previewHolder, recorder, front, opening, null) as suspend CoroutineScope.() -> Unit)(this)
    }
    // The status line's timer ticks while a clip is being recorded.
    LaunchedEffect(isRecording.value) {
        while (isRecording.value) {
            elapsed.longValue = SystemClock.elapsedRealtime() - startedAt.longValue
            delay(250)
        }
    }
    BackHandler(onBack = onCancel)
    SpiritScreen(topBar = { SpiritTopBar("Record a video", onBack = onCancel) }) {
        VideoRecorderContent(this, recorder, portrait, previewHolder, cameraUnavailable, isRecording, { uri ->
            val clip = (uri as? Uri)?.path?.let(::File)
            if (clip == null || !clip.exists()) {
                cameraUnavailable.value = true
            } else {
                if (clip.absolutePath != output.absolutePath) {
                    clip.copyTo(output, overwrite = true)
                    clip.delete()
                }
                onRecorded(output)
            }
        }, elapsed, startedAt, front)
    }
}
