/*
 * Turns the end of a voice-note gesture into a callback. It stops or cancels the recorder, tells
 * the model recording has stopped, and passes any finished draft to sendAttachment as a supplier.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.VoiceRecorder

/**
 * Voice-note actions. 0 cancels the recording and sends nothing; 1 and the
 * rest stop it and send the note, 1 also reporting a recording too short to
 * keep.
 */
internal class ChatRouteRecordingAction(
    private val model: ConversationViewModel,
    private val recorder: VoiceRecorder,
    private val classId: Byte,
) : () -> Unit {
    /**
     * This secondary constructor builds the cancel action, classId 0.
     */
    constructor(recorder: VoiceRecorder, model: ConversationViewModel) : this(model, recorder, 0)

    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // Cancelling happens before onRecordingStopped here, while the stop branches
                // notify the model first and only then collect the draft.
                recorder.cancel()
                model.onRecordingStopped()
            }

            1 -> {
                model.onRecordingStopped()
                // stop() gives a draft or null. A null draft sets the model's error text in this
                // branch and is dropped silently in the else branch.
                val draft = recorder.stop()
                if (draft != null) {
                    model.sendAttachment { draft }
                } else {
                    model.error.value = "That recording was too short."
                }
            }

            else -> {
                model.onRecordingStopped()
                val draft = recorder.stop()
                if (draft != null) {
                    model.sendAttachment { draft }
                }
            }
        }
    }
}
