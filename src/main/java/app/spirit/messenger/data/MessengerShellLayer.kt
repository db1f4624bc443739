/*
 * Members the shell's data-side helpers (AppSessionRefresh) call on the app layer's classes and no
 * file declares.
 */
package app.spirit.messenger.data

import app.spirit.messenger.calls.Calls
import app.spirit.messenger.ui.ConversationViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** True while a call is on screen; voice notes in the conversation stop for it. */
internal val ConversationViewModel.active: Flow<Boolean>
    get() = Calls.coordinator?.view?.map { it != null } ?: flowOf(false)
