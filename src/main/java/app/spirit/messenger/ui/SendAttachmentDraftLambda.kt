/*
 * Wraps a plain function as a suspend function object, dropping its result when kind is 1.
 */
package app.spirit.messenger.ui

import kotlinx.coroutines.CoroutineScope

class SendAttachmentDraftLambda(private val prepare: () -> Any?, private val kind: Byte) : suspend (CoroutineScope) -> Any? {
    /**
     * Kind 1 still calls prepare but returns Unit.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind.toInt()) { 1 -> { prepare(); Unit } else -> prepare() }
}
