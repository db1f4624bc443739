/*
 * Sign-in to an existing account from its backup: username and backup password, with per-field
 * errors, a form error and the build's version under the form. It holds no state: typing and the
 * sign-in go out through the callbacks, and what is shown changes only with a new state.
 */
package app.spirit.ui.screens.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritErrorSlot
import app.spirit.ui.components.SpiritField
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** The sign-in form; the password's Done key signs in like the button. */
@Composable
fun LoginScreen(
    state: LoginUiState,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSignIn: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    version: String,
) {
    SpiritScreen(modifier, { SpiritTopBar(title = "Welcome back", onBack = onBack) }) {
        SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
            SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                SpiritField(
                    label = "Username",
                    value = state.username,
                    onValueChange = onUsernameChange,
                    enabled = !state.isSubmitting,
                    error = state.usernameError,
                    imeAction = ImeAction.Next,
                )
                Spacer(Modifier.height(12.dp))
                SpiritField(
                    label = "Backup password",
                    value = state.password,
                    onValueChange = onPasswordChange,
                    enabled = !state.isSubmitting,
                    error = state.passwordError,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    onImeAction = onSignIn,
                    visualTransformation = PasswordVisualTransformation(),
                )
                SpiritErrorSlot(state.formError)
                Spacer(Modifier.height(24.dp))
                SpiritPrimaryButton(
                    "Sign in",
                    onSignIn,
                    enabled = state.username.isNotBlank() && state.password.isNotEmpty(),
                    loading = state.isSubmitting,
                )
                Spacer(Modifier.height(16.dp))
                BasicText(
                    version,
                    Modifier.fillMaxWidth(),
                    style = style(SpiritTypeScale.caption, SpiritColors.textTertiary).copy(textAlign = TextAlign.Center),
                )
            }
        }
    }
}
