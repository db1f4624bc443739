/*
 * Suspend block behind the services home's "Clear recent searches" link: it empties the recent
 * searches the screen keeps on this phone.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ServicesHomeViewModelSync(
    private val model: ServicesHomeViewModel,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.state.update { it.copy(recent = emptyList()) }
    }
}
