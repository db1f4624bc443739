/*
 * Turns each change signal into a ChatsViewModel.reload call and ignores the emitted value. It
 * catches UserFacingException so that flow collection keeps running.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException

import kotlinx.coroutines.flow.FlowCollector

internal class ReloadCollector(private val model: ChatsViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        try {
            model.reload()
        } catch (e: UserFacingException) {
            // A failed reload keeps the previous state.
        }
    }
}
