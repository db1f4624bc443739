/*
 * Loads the frame at ms on the model's work context, treating any failure as no frame.
 */
package app.spirit.messenger.ui

import kotlinx.coroutines.withContext

private class ConversationViewModelVideoTrimStart(
    private val model: ConversationViewModel,
    private val source: TrimSource,
    private val ms: Long,
) {
    suspend operator fun invoke() {
        // If no frame can be loaded, the previous preview frame is kept.
        val frame = runCatching {
            withContext(model.work) { loadFrame(source, ms) }
        }.getOrNull()
        val current = model.videoTrim
        // If the trim start changed during loading, this frame is dropped.
        if (current.value?.startMs == ms) {
            current.value = current.value?.copy(frame = frame ?: current.value?.frame)
        }
    }
}
