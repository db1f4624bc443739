/*
 * Reporting a request as spam: the sender is blocked, so later intros and messages from it are
 * dropped, and the list is read again. A failure lands in the view model's error.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation

internal class RequestsViewModelOnRetry1(
    private val model: RequestsViewModel,
    private val requestId: String,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.act { model.contacts.block(requestId) }
    }
}
