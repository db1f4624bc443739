/*
 * Opens a video for the chat: a recorded file (kind 0) or a picked Uri (any other kind). Its length
 * is read on the IO dispatcher; a video whose length can't be read gives null, and a recorded file
 * is then deleted.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import app.spirit.messenger.data.VideoPrep
import app.spirit.messenger.variant.ChatVideoMessagesSource
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRouteVideoPrep(
    private val context: Context,
    private val video: Any,
    private val workDir: File,
    @Suppress("unused") private val completion: Continuation<*>?,
    private val kind: Int = 1,
) : suspend () -> ChatVideoMessagesSource? {
    override suspend fun invoke(): ChatVideoMessagesSource? = withContext(Dispatchers.IO) {
        val recorded = if (kind == 0) video as File else null
        val uri = if (recorded != null) Uri.fromFile(recorded) else video as Uri
        val durationMs = VideoPrep.durationMs(context, uri)
        if (durationMs == null) {
            recorded?.delete()
            null
        } else {
            ChatVideoMessagesSource(durationMs, context, uri, workDir, recorded)
        }
    }
}
