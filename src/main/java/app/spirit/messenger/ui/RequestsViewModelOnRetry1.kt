/*
 * Reporting a request as spam: the sender is blocked, so later intros and messages from it are
 * dropped, and the list is read again. A failure lands in the view model's error.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.update

internal class RequestsViewModelOnRetry1(
    private val model: RequestsViewModel,
    private val requestId: String,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            model.contacts.block(requestId)
            model.reload()
        } catch (e: UserFacingException) {
            model.error.value = e
        }
        model.state.update { it.copy(busyId = null) }
    }
}
