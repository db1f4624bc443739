/*
 * Two launched bodies under one name, chosen by kind. Kind 21 opens the turn-off-backup
 * confirmation on the profile, saying whether Spirit Mode is set up (its recovery rides on the
 * backup). Kind 12 sends a contact request to the person the find screen found under the token.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatsViewModel31 private constructor(
    private val model: Any,
    private val token: String?,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(model: ProfileViewModel, completion: Continuation<Any?>?, kind: Int) : this(model, null, completion, kind)

    constructor(model: FindContactViewModel, token: String, completion: Continuation<Any?>?, kind: Int) : this(model as Any, token, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 12) {
            val find = model as FindContactViewModel
            try {
                find.contacts.requestFound(token!!)
                find.state.update { it.copy(sending = false, result = it.result?.copy(requestSent = true)) }
            } catch (e: UserFacingException) {
                find.state.update { it.copy(sending = false, error = e.message) }
            }
        } else {
            val profile = model as ProfileViewModel
            val spirit = (profile.privacy ?: profile.messenger).spiritAccess != null
            profile.state.update { it.copy(confirmingBackupOff = true, backupOffSpirit = spirit) }
        }
    }
}
