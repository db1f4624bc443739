/*
 * The reads a picked gallery video needs before it is staged, run off the main thread: its length
 * in milliseconds (id 0) or its first frame as JPEG bytes (any other id); null when unreadable.
 */
package app.spirit.messenger.ui

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class AddGalleryViewModelOnVideoLambda(
    private val model: AddGalleryViewModel,
    private val uri: Uri,
    completion: Continuation<Any?>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (classId) {
        0 -> model.videoDurationMs(uri)
        else -> model.videoFrame(uri)
    }
}
