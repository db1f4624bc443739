/*
 * The chat's voice-message start (the chat route's startRecording, which the microphone permission
 * paths call once the permission is held): the recorder starts and the conversation shows a recording
 * from 0 s; when the recorder's five-minute cap stops it, the clip is sent as it stands (a clip too
 * short or silent is none) and the recording ends.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.VoiceRecorder
import kotlinx.coroutines.flow.update

internal fun startRecording(recorder: VoiceRecorder, model: ConversationViewModel) {
    recorder.start {
        recorder.stop()?.let { clip -> model.sendAttachment { clip } }
        model.onRecordingStopped()
    }
    model.state.update { it.copy(recordingSeconds = 0) }
}
