/*
 * Declining every pending request at once, then reading the list again, after a failure too (those
 * declined before it are gone). A failure lands in the requests view model's error.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.ui.RequestsViewModel
import app.spirit.messenger.ui.act
import kotlin.coroutines.Continuation

internal class FullFeaturesAttach5(
    private val model: RequestsViewModel,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.act { model.contacts.declineAll() }
    }
}
