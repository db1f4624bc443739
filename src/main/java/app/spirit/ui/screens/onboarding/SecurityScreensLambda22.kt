/*
 * Draws BackupPasswordScreen with every stored value forwarded unchanged under the same parameter
 * name, so the class is a fixed bundle of the screen's state, modifier and thirteen callbacks.
 * Named arguments keep the mapping correct even though their order differs from the constructor's.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class SecurityScreensLambda22(
    val state: BackupPasswordUiState,
    val onCurrentChange: (String) -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onForgotClick: () -> Unit,
    val onContinue: () -> Unit,
    val onSkip: () -> Unit,
    val onBack: () -> Unit,
    val onCancel: () -> Unit,
    val modifier: Modifier,
    val onConfirmChange: (String) -> Unit,
    val onSavedChange: (Boolean) -> Unit,
    val onDoneClick: () -> Unit,
    val onRetry: () -> Unit,
    val onWaitChange: (String) -> Unit,
    val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        // Named arguments bind each value by parameter name, so renaming a parameter of this
        // function means renaming it here too.
        app.spirit.ui.screens.onboarding.BackupPasswordScreen(
            state = state,
            onCurrentChange = onCurrentChange,
            onPasswordChange = onPasswordChange,
            onForgotClick = onForgotClick,
            onContinue = onContinue,
            onSkip = onSkip,
            onBack = onBack,
            onCancel = onCancel,
            modifier = modifier,
            onConfirmChange = onConfirmChange,
            onSavedChange = onSavedChange,
            onDoneClick = onDoneClick,
            onRetry = onRetry,
            onWaitChange = onWaitChange,
            onClose = onClose,
        )
            }
}
