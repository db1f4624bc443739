/*
 * The privacy hub's "new address": rotates the intro mailbox (the address people reach this phone
 * at) and marks the change done in the profile state. Run through ProfileViewModel.busy, which
 * shows a failure and reloads.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.rotateIntroMailbox
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.update

class ProfileViewModelOnCreateInvite1(
    private val model: ProfileViewModel,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.accounts.rotateIntroMailbox()
        model.state.update { it.copy(newAddressDone = true) }
    }
}
