/*
 * Declining every pending request at once, then reading the list again. A failure lands in the
 * requests view model's error.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.ui.RequestsViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.update

internal class FullFeaturesAttach5(
    private val model: RequestsViewModel,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            model.contacts.declineAll()
            model.reload()
        } catch (e: UserFacingException) {
            model.error.value = e
        }
        model.state.update { it.copy(busyId = null) }
    }
}
