/*
 * Ends the chat's in-app video recording, from a second tap or from the recorder's 30-second limit:
 * the recorder is stopped and released, the recording flag cleared, and the clip handed on; a
 * recording that stopped without valid data is deleted and marks the failure flag.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal fun finishVideoRecording(recorder: CameraRecorder, onFile: (File) -> Unit, recording: MutableState<Boolean>, failed: MutableState<Boolean>) {
    val media = recorder.recorder
    val file = recorder.file
    recorder.recorder = null
    recorder.file = null
    recording.value = false
    if (media == null) return
    // MediaRecorder.stop throws when nothing valid was recorded; release runs either way.
    val stopped = runCatching { media.stop() }.isSuccess
    media.release()
    if (stopped && file != null) onFile(file) else { file?.delete(); failed.value = true }
}
