/*
 * Holds the verification wizard's state as one flow per screen, plus a step flow that says which
 * screen is shown. Creation at once loads the available methods through reloadChoices, and the
 * choice screen stays busy until a result or an error arrives. Back moves Phone and Invite to
 * Choice, and moves Code to Phone while dropping the pending verification id and the entered code.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.VerificationChannels
import kotlinx.coroutines.CancellationException
import app.spirit.ui.screens.onboarding.CodeUiState
import app.spirit.ui.screens.onboarding.InviteUiState
import app.spirit.ui.screens.onboarding.PhoneNumberUiState
import app.spirit.ui.screens.onboarding.VerifyChoiceUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the verification wizard: choosing a method, then phone number and
 * code, or an invite.
 */
class VerifyViewModel(internal val setup: AppSession) : ViewModel() {
    enum class Step {
        Choice,
        Phone,
        Code,
        Invite,
        Done,
    }

    internal val scope = viewModelScope
    val step = MutableStateFlow(Step.Choice)
    val choice = MutableStateFlow(VerifyChoiceUiState())
    val phone = MutableStateFlow(PhoneNumberUiState())
    val code = MutableStateFlow(CodeUiState())
    val invite = MutableStateFlow(InviteUiState())
    internal var ticket: String? = null
    /**
     * Set back to null whenever the user leaves the code screen, so the next code request starts
     * without the old id.
     */
    internal var verificationId: String? = null

    init {
        reload()
    }

    /** Goes one screen back; returns false when there is nothing to go back to. */
    fun onBack(): Boolean {
        return when (step.value) {
            Step.Phone, Step.Invite -> {
                step.value = Step.Choice
                true
            }
            Step.Code -> {
                // Going back from Code means asking for a new code, so it uses the same reset as
                // onNewCode.
                onNewCode()
                true
            }
            else -> false
        }
    }

    fun onNewCode() {
        verificationId = null
        code.value = CodeUiState()
        // Clearing sending makes the phone screen's send action usable again.
        phone.update { it.copy(sending = false, error = null) }
        step.value = Step.Phone
    }

    fun reload() {
        // Replacing the whole state clears earlier choices while loading. On an error, choices stay
        // empty and the reason waits on the phone step.
        choice.value = VerifyChoiceUiState(loading = true)
        scope.launch {
            reloadChoices(
                onChoices = { choices ->
                    choice.update {
                        it.copy(
                            loading = false, whatsapp = choices.whatsapp, whatsappSender = choices.whatsappSender,
                            sms = choices.sms, invite = choices.invite, testBuild = choices.test,
                        )
                    }
                },
                onError = { error ->
                    choice.update { it.copy(loading = false) }
                    phone.update { it.copy(error = error) }
                },
            )
        }
    }

    /** Reads the verification channels the service offers; a failure gives its message instead. */
    private suspend fun reloadChoices(onChoices: (VerificationChannels) -> Unit, onError: (String) -> Unit) {
        val channels = try {
            setup.resolveVerification()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return onError("Couldn't reach the server. Check your connection and try again.")
        }
        onChoices(channels)
    }

    /** Leaving the verification forgets what it earned. */
    fun onForget() {
        ticket = null
        verificationId = null
        code.value = CodeUiState()
        invite.value = InviteUiState()
        step.value = Step.Choice
    }

    /** The directory refused the ticket: back to the choice; the reason shows on the phone step. */
    fun fail(e: UserFacingException) {
        onForget()
        phone.update { it.copy(error = e.message) }
    }

    override fun onCleared() {
        ticket = null
        phone.value = PhoneNumberUiState()
    }
}
