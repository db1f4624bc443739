/*
 * Loads the frame at ms on the model's work context, treating any failure as no frame.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.AndroidImageBitmap
import app.spirit.messenger.variant.ChatVideoMessagesSource
import app.spirit.ui.screens.profile.TrimUi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The trimmer's start moved to [ms]: the start shows at once and its frame follows. */
fun ConversationViewModel.onVideoTrimStart(ms: Long) {
    val source = videoSource ?: return
    videoTrim.value = (videoTrim.value as TrimUi?)?.copy(startMs = ms)
    scope.launch { ConversationViewModelVideoTrimStart(this@onVideoTrimStart, source, ms)() }
}

private class ConversationViewModelVideoTrimStart(
    private val model: ConversationViewModel,
    private val source: ChatVideoMessagesSource,
    private val ms: Long,
) {
    suspend operator fun invoke() {
        // If no frame can be loaded, the previous preview frame is kept.
        val frame = runCatching {
            withContext(model.work, PrepareVideoLambda(source, ms, 1)) as AndroidImageBitmap?
        }.getOrNull()
        val current = model.videoTrim
        val trim = current.value as TrimUi?
        // If the trim start changed during loading, this frame is dropped.
        if (trim?.startMs == ms) {
            current.value = trim.copy(frame = frame ?: trim.frame)
        }
    }
}
