/*
 * Suspend block for a switch flip, chosen by classId: 0 hides or shows the locked chats through
 * the chat lock, any other id turns the services home's recent searches on or off (turning them
 * off forgets the ones kept).
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatLockViewModelOnHiddenChange(
    private val model: Any,
    private val checked: Boolean,
    completion: Continuation<*>?,
    private val classId: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId.toInt()) {
            0 -> {
                val vm = model as ChatLockViewModel
                vm.state.update { it.copy(hidden = checked) }
                vm.lock.setHidden(checked)
            }
            else -> (model as ServicesHomeViewModel).state.update {
                it.copy(recentOn = checked, recent = if (checked) it.recent else emptyList())
            }
        }
    }
}
