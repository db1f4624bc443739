/*
 * Draws PinSetupScreen with the stored state and modifier and the four PIN callbacks, all passed
 * through unchanged by name; nothing is computed or remembered here.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class SecurityScreensLambda25(
    val state: PinSetupUiState,
    val onPinChange: (String) -> Unit,
    val onConfirm: () -> Unit,
    val onConfirmChange: (Boolean) -> Unit,
    val onBack: () -> Unit,
    val modifier: Modifier,
) {
    @Composable
    fun Content() {
        app.spirit.ui.screens.onboarding.PinSetupScreen(
            state = state,
            onPinChange = onPinChange,
            onConfirm = onConfirm,
            onConfirmChange = onConfirmChange,
            onBack = onBack,
            modifier = modifier,
        )
            }
}
