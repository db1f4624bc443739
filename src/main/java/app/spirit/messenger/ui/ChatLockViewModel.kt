/*
 * The chat lock's settings and setup: whether a chat PIN exists, how many chats it locks and
 * whether they are hidden; the forms that set or change the chat PIN (the app PIN confirms who
 * asks) and the removal of the lock. A finished step is reported in `done`.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PinCheckResult
import app.spirit.ui.screens.conversation.ChatLockForm
import app.spirit.ui.screens.conversation.ChatLockUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatLockViewModel(
    val lock: NodeChain,
    val session: AppSession,
) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow(ChatLockUiState(false, false, 0, null, "", "", "", "", false, null, null, false))

    init {
        scope.launch { collectChatLock(this@ChatLockViewModel) }
    }

    fun load() {
        scope.launch {
            val status = lock.status()
            state.update { it.copy(hasPin = status.hasPin, hidden = status.hidden, lockedCount = status.lockedCount) }
        }
    }

    fun onOpenForm(form: ChatLockForm) = state.update { it.copy(form = form, oldPin = "", newPin = "", confirmPin = "", appPin = "", error = null) }

    fun onCloseForm() = state.update { it.copy(form = null, oldPin = "", newPin = "", confirmPin = "", appPin = "", error = null) }

    fun onOldPin(pin: String) = state.update { it.copy(oldPin = pin.filter(Char::isDigit).take(12), error = null) }

    fun onAppPin(pin: String) = state.update { it.copy(appPin = pin.filter(Char::isDigit).take(12), error = null) }

    fun onNewPin(pin: String) = state.update { it.copy(newPin = pin.filter(Char::isDigit).take(12), error = null) }

    fun onConfirmPin(pin: String) = state.update { it.copy(confirmPin = pin.filter(Char::isDigit).take(12), error = null) }

    /** Sets the chat PIN (or changes it, with the old one) once the app PIN confirms the owner. */
    fun onSubmit() {
        val current = state.value
        if (current.busy) return
        val error = when {
            current.appPin.length < 6 -> "Enter your app PIN."
            current.form == ChatLockForm.Change && current.oldPin.length < 6 -> "Enter your current chat PIN."
            current.newPin.length < 6 -> "Use at least 6 digits."
            current.newPin != current.confirmPin -> "The PINs don't match."
            current.newPin == current.appPin -> "Use a chat PIN that differs from your app PIN."
            else -> null
        }
        if (error != null) {
            state.update { it.copy(error = error) }
            return
        }
        state.update { it.copy(busy = true, error = null) }
        scope.launch {
            val appPin = current.appPin.toCharArray()
            val checked = try { session.confirmPin(appPin) } finally { appPin.fill('\u0000') }
            when (checked) {
                PinCheckResult.Ok -> try {
                    val newPin = current.newPin.toCharArray()
                    val oldPin = if (current.form == ChatLockForm.Change) current.oldPin.toCharArray() else null
                    try { lock.setPin(oldPin, newPin) } finally { newPin.fill('\u0000'); oldPin?.fill('\u0000') }
                    state.update { it.copy(busy = false, form = null, oldPin = "", newPin = "", confirmPin = "", appPin = "", hasPin = true, done = "Chat PIN set.") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    state.update { it.copy(busy = false, error = e.message ?: "The chat PIN couldn't be set.") }
                }
                is PinCheckResult.Wait -> state.update { it.copy(busy = false, appPin = "", error = "Too many wrong PINs. Try again later.") }
                is PinCheckResult.Wrong -> state.update { it.copy(busy = false, appPin = "", error = "That isn't your app PIN.") }
                PinCheckResult.Wiped -> state.update { it.copy(busy = false) }
            }
        }
    }

    fun onHiddenChange(hidden: Boolean) {
        state.update { it.copy(hidden = hidden) }
        scope.launch { lock.setHidden(hidden) }
    }

    fun onRemoveRequested() = state.update { it.copy(confirmingRemove = true) }

    fun onRemoveDismissed() = state.update { it.copy(confirmingRemove = false) }

    fun onRemoveConfirmed() {
        state.update { it.copy(busy = true, confirmingRemove = false) }
        scope.launch {
            try {
                lock.remove()
                state.update { it.copy(busy = false, hasPin = false, lockedCount = 0, done = "Chat lock removed.") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(busy = false, error = e.message ?: "The chat lock couldn't be removed.") }
            }
        }
    }
}
