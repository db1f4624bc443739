/*
 * The account work the profile's resumable blocks hand to Messenger.work: [selector] picks it.
 * 0 creates a Directory invite (an InviteInfo), 1 a signup invite (a SignupInvite), 5 stores
 * whether read receipts are shown and 7 whether delivered receipts are sent, both to [on].
 * [completion] is the continuation slot of the lambda shape its callers build; they pass null.
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation

class MessengerCreateInvite(
    private val messenger: Messenger,
    private val on: Boolean,
    val completion: Continuation<Any?>?,
    private val selector: Int,
) : suspend () -> Any? {
    constructor(messenger: Messenger, completion: Continuation<Any?>?, selector: Int) : this(messenger, false, completion, selector)

    override suspend fun invoke(): Any? = when (selector) {
        0 -> messenger.invite()
        1 -> messenger.signupInvite()
        5 -> messenger.setReadReceipts(on)
        7 -> messenger.setSendReadReceipts(on)
        else -> throw IllegalArgumentException("No account work $selector")
    }
}
