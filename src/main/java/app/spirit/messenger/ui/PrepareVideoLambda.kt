/*
 * Picks one of two video operations by a byte flag and returns the result as an untyped value, so
 * callers must cast it to the type that branch produces.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.VideoPrep
import app.spirit.messenger.variant.ChatVideoMessagesSource
import kotlinx.coroutines.CoroutineScope

/** Prepares the chosen source for chat (kind 0) or extracts the frame at [startMs] (any other kind). */
class PrepareVideoLambda(private val source: ChatVideoMessagesSource, private val startMs: Long, private val kind: Byte) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind.toInt()) {
        // Only a kind of exactly 0 takes this branch; neither branch uses the scope argument.
        0 -> VideoPrep.prepareForChat(source.context, source.uri, startMs, source.workDir)
        else -> source.frameAt(startMs)
    }
}
