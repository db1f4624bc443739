/*
 * Spirit Mode requests as work for Messenger.work: [selector] 0 asks [contactId] to turn Spirit
 * Mode [on] or off, 4 answers the contact's own request (the received-request page's accept).
 * [completion] is the lambda shape's continuation slot; callers pass null.
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation

class MessengerRequestSpiritMode(
    private val messenger: Messenger,
    private val contactId: String,
    private val on: Boolean,
    val completion: Continuation<Any?>?,
    private val selector: Int,
) : suspend () -> Unit {
    override suspend fun invoke() = when (selector) {
        0 -> messenger.requestSpiritMode(contactId, on)
        4 -> messenger.acknowledgeSpiritModeRequest(contactId, on)
        else -> throw IllegalArgumentException("No Spirit Mode request $selector")
    }
}
