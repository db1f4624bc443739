package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

class SecurityScreensLambda3(
    val state: BackupCheckUiState,
    val onDone: () -> Unit,
    val onCheck: () -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onForgot: () -> Unit,
    val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
            SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
                SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                    BasicText(
                        text = "Check your backup password",
                        modifier = Modifier.semantics { heading() },
                        style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The claim that nothing is sent is only text here; this content does no
                    // checking itself.
                    BasicText(
                        "Type it below. It's checked on this phone only: " +
                            "nothing is sent. This can take a few seconds.",
                        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                    )
                    Spacer(Modifier.height(24.dp))
                    // A snapshot of the fields used in several places below, so they agree within
                    // one pass.
                    val result = state.result
                    val password = state.password
                    val wait = state.wait
                    val checking = state.checking
                    // Only an explicit true counts as success; null means not checked yet and is
                    // drawn like false, except that no error is shown.
                    if (result == true) {
                        SpiritNotice("That's the one.")
                        Spacer(Modifier.height(24.dp))
                        // Done is the only action left after success; onCheck and onForgot cannot
                        // be reached until state.result changes.
                        SpiritPrimaryButton(text = "Done", onClick = onDone)
                    } else {
                        // Error line examples: wait = null with result = false shows "That isn't
                        // it."; a non-null wait shows the wait text whatever result holds.
                        SpiritTextField(
                            value = password,
                            onValueChange = onPasswordChange,
                            placeholder = "Backup password",
                            leadingIcon = SpiritIconPaths.Lock,
                            // A pending wait message takes precedence over the mismatch message.
                            error = wait ?: if (result == false) {
                                "That isn't it."
                            } else {
                                // With no wait and result == null, for example before the first
                                // check, nothing is shown under the field.
                                null
                            },
                            visualTransformation = if (passwordVisible.value) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                            keyboard = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                if (!checking && password.isNotEmpty() && wait == null) onCheck()
                            }),
                            enabled = !checking,
                            trailing = {
                                PasswordVisibilityToggle(passwordVisible)
                            },
                        )
                        Spacer(Modifier.height(24.dp))
                        // Check needs three things: no check running, a non-empty password and no
                        // wait; with password = "" it stays disabled even when idle.
                        SpiritPrimaryButton(
                            text = "Check",
                            onClick = onCheck,
                            enabled = !checking &&
                                password.isNotEmpty() &&
                                wait == null,
                            loading = checking,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Stays enabled while checking, so onForgot can be called during a running
                        // check.
                        SpiritSecondaryButton(
                            text = "I've forgotten it",
                            onClick = onForgot,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
}
