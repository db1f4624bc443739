/*
 * One callback class serves two roles, chosen by `flag`: 0 handles the microphone-permission
 * result by starting an audio call to the conversation's contact, and any other flag acts as a
 * DisposableEffect body returning a `ChatRouteOnDispose` for the model.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.DisposableEffectScope

import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.Calls

import kotlinx.coroutines.launch

// flag 0: microphone permission result; otherwise: DisposableEffect cleanup.
class ChatRouteLambda2(
    val model: ConversationViewModel,
    val flag: Byte,
) : Function1<Any?, Any?> {
    override fun invoke(permitted: Any?): Any? =
        when (flag.toInt()) {
            0 -> {
                // The argument must be a Boolean here; any other type throws ClassCastException.
                if (permitted as Boolean) {
                    val peer = model.contactId
                    val coordinator: CallCoordinator? = Calls.coordinator
                    // With no coordinator, a granted permission silently does nothing and no error
                    // is shown.
                    if (coordinator != null) {
                        coordinator.scope.launch {
                            coordinator.startCall(
                                peer = peer,
                                video = false,
                            )
                        }
                    }
                } else {
                    // A denial only sets the error text; no call is attempted.
                    model.error.value = "Microphone access is needed for Spirit audio calls."
                }
                Unit
            }
            else -> {
                // The cast only checks the argument's type; the scope is not otherwise used.
                permitted as DisposableEffectScope
                ChatRouteOnDispose(model, 0)
            }
        }
}
