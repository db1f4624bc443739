/*
 * The discoverability switch as work for Messenger.work: lets others find this account by its
 * username, or stops it. [completion] is the lambda shape's continuation slot; callers pass null.
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation

class MessengerSetDiscoverable(
    private val messenger: Messenger,
    private val on: Boolean,
    val completion: Continuation<Any?>?,
) : suspend () -> Unit {
    override suspend fun invoke() = messenger.setDiscoverable(on)
}
