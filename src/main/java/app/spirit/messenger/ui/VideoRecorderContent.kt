/*
 * Shows a camera recorder screen: a preview surface shaped to the recorder's frame ratio, a status
 * line, a record/stop button and a camera toggle. Every piece of state is a MutableState or
 * MutableLongState that the caller owns, and this composable both reads and writes it. The surface
 * callback fills previewHolder, and the record button stays disabled until that happens. The first
 * tap calls recorder.start(), and the second calls complete() and passes the result to
 * onVideoReady. A null from either call sets cameraUnavailable, which disables the button and
 * shows a notice over the preview.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.screens.conversation.duration
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
internal fun VideoRecorderContent(
    scope: ColumnScope,
    recorder: CameraRecorder,
    portrait: Boolean,
    previewHolder: MutableState<SurfaceHolder?>,
    cameraUnavailable: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    onVideoReady: (uri: Any?) -> Unit,
    elapsedMillis: androidx.compose.runtime.MutableLongState,
    startedAt: androidx.compose.runtime.MutableLongState,
    selectedUseFrontCamera: MutableState<Boolean>,
) {
    val previewSize = recorder.size
    // The long side is divided by the short side, so the result does not depend on orientation;
    // for example, 1280x720 and 720x1280 both give about 1.78.
    val ratio = maxOf(previewSize.width, previewSize.height).toFloat() /
        minOf(previewSize.width, previewSize.height).toFloat()
    // The lambda is remembered against recorder and onVideoReady only; the state holders are read
    // when the click happens, so it always sees their current values.
    val onRecordClick: () -> Unit = remember(recorder, onVideoReady) {
        {
            if (isRecording.value) {
                val recording = recorder.complete()
                // isRecording is cleared whatever complete() returns, so a failed stop leaves the
                // screen idle with the camera marked unavailable.
                isRecording.value = false
                if (recording != null) onVideoReady(recording) else cameraUnavailable.value = true
            } else {
                val sessionHolder = recorder.start()
                if (sessionHolder == null) {
                    cameraUnavailable.value = true
                } else {
                    // elapsedRealtime is monotonic, so wall-clock changes do not distort the
                    // timer; elapsedMillis is reset so the status line starts from zero.
                    startedAt.longValue = SystemClock.elapsedRealtime()
                    elapsedMillis.longValue = 0L
                    isRecording.value = true
                }
            }
        }
    }
    Box(modifier = with(scope) { Modifier.fillMaxWidth().weight(1f) }, contentAlignment = Alignment.Center) {
        // In portrait the ratio is inverted so the view is taller than wide, e.g. 1280x720 gives
        // an aspect ratio of 0.5625.
        AndroidView(
            factory = remember(previewSize, recorder) {
                { ctx: Context ->
                    SurfaceView(ctx).apply {
                        // The surface buffer is fixed to the recorder's frame size rather than
                        // following the view's laid-out size.
                        holder.setFixedSize(previewSize.width, previewSize.height)
                        holder.addCallback(
                            PreviewSurfaceCallback(
                                previewHolder = previewHolder,
                                camera = recorder,
                                recording = isRecording,
                            )
                        )
                    }
                }
            },
            modifier = Modifier.aspectRatio(if (portrait) 1f / ratio else ratio),
        )
        // The notice is drawn inside the same Box, on top of the preview.
        if (cameraUnavailable.value) SpiritNotice("The camera isn't available.")
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The polite live region lets accessibility services announce the changing elapsed time
        // without interrupting other speech.
        BasicText(
            text = if (isRecording.value) {
                "Recording ${duration(elapsedMillis.longValue)} · up to ${duration(30_000L)}"
            } else {
                "Up to 30 seconds. Location and camera details are removed."
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
        )
        SpiritPrimaryButton(
            text = if (isRecording.value) "Stop and send" else "Record",
            onClick = onRecordClick,
            enabled = !cameraUnavailable.value && previewHolder.value != null,
        )
        // The toggle is hidden while recording and when the recorder reports no front camera;
        // tapping it only flips selectedUseFrontCamera.
        if (!isRecording.value && recorder.hasFront) {
            SpiritSecondaryButton(
                text = if (selectedUseFrontCamera.value) "Use the back camera" else "Use the front camera",
                onClick = { selectedUseFrontCamera.value = !selectedUseFrontCamera.value },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
    }
}
