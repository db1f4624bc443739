/*
 * The sign-up's username and discoverability steps. The typed name is checked as it changes
 * (VariantRouteHandler 10) and the discoverable switch flips its state (11); Next carries a valid
 * name over to the discoverability step. A name the directory rejected comes back through
 * onRejected, which shows the reason and keeps the later step to a plain Continue.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.onboarding.CreateUsernameUiState
import app.spirit.ui.screens.onboarding.DiscoverabilityUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class OnboardingViewModel : ViewModel() {
    val username = MutableStateFlow(CreateUsernameUiState("", null, null))
    val discoverability = MutableStateFlow(DiscoverabilityUiState("", false, null))

    fun onRejected(e: UserFacingException) {
        username.update { it.copy(submitError = e.message) }
        discoverability.update { it.copy(usernameTaken = true, continueOnly = true) }
    }

    /** Moves on only with a name that passed the format check. */
    fun onDone(controller: NavHostController) {
        val current = username.value
        if (current.input.isEmpty() || current.formatError != null) return
        username.update { it.copy(submitError = null) }
        discoverability.update { it.copy(username = current.input, error = null, usernameTaken = false) }
        controller.navigate("signup/discoverability")
    }
}
