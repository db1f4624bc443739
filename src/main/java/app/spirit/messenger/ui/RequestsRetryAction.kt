/*
 * Maps an integer action code to a single contacts-messenger call on one request id, packaged as a
 * suspend function value.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.deferRequest
import app.spirit.messenger.data.discard

/** Runs one contact-request action on [id]; [kind] selects which one. */
internal class RequestsRetryAction(
    private val model: RequestsViewModel,
    private val id: String,
    private val kind: Int,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val contacts = model.contacts
        // Codes 0 to 3 select block, accept, defer or dismiss. Any other value, negatives
        // included, discards the request.
        when (kind) {
            0 -> contacts.block(id)
            1 -> contacts.accept(id)
            2 -> contacts.deferRequest(id)
            3 -> contacts.dismiss(id)
            else -> contacts.discard(id)
        }
    }
}
