/*
 * Builds the backup password form inside a scrolling, centered column, and takes every label,
 * field, enabled flag and visible link from one BackupPasswordUiState snapshot. Typing and taps
 * are not applied here: each field forwards its text to its own callback, and the screen only
 * changes once the caller supplies a new state. The current-password field appears only when
 * askCurrent is set, which turns the form into a change-password flow with a "New backup password"
 * label. While submitting is true every input is disabled and the optional links disappear. The
 * shared passwordVisible state controls masking of all password fields at once.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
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
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Holds only inputs: the state snapshot, one callback per user action, and passwordVisible, which
 * the caller owns; reading its value here makes this content recompose when it flips.
 */
class SecurityScreensLambda21(
    val state: BackupPasswordUiState,
    val onCurrentChange: (String) -> Unit,
    val onForgotClick: (() -> Unit)?,
    val onPasswordChange: (String) -> Unit,
    val onContinue: () -> Unit,
    val onConfirmChange: (String) -> Unit,
    val onSavedChange: (Boolean) -> Unit,
    val onSkip: () -> Unit,
    val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
            SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
                SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                    // Read once, so every widget in this pass sees the same values.
                    val saved = state.saved
                    val askCurrent = state.askCurrent
                    val submitting = state.submitting
                    // A non-null state.title always wins; otherwise askCurrent picks the text, so
                    // title = null with askCurrent = true shows "Change backup password".
                    BasicText(
                        text = state.title ?: if (askCurrent) {
                            "Change backup password"
                        } else {
                            "Back up your account"
                        },
                        modifier = Modifier.semantics { heading() },
                        style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
                    )
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        "Your backup is encrypted on this phone with a password " +
                            "only you know. It lets you sign in again on a new " +
                            "phone. Messages are never backed up.",
                        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                    )
                    Spacer(Modifier.height(24.dp))

                    // One transform serves all fields, so flipping passwordVisible through the
                    // toggle on the new-password field also unmasks the current and confirm
                    // fields.
                    val passwordTransform: VisualTransformation = if (passwordVisible.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    }
                    // Wrapped as a composable lambda so it can be handed to trailingIcon and drawn
                    // by the text field rather than here.
                    val visibilityToggle = @Composable {
                        PasswordVisibilityToggle(passwordVisible)
                    }

                    // Change mode asks for the current password first, and Next on the keyboard
                    // moves on to the new password.
                    if (askCurrent) {
                        SpiritTextField(
                            value = state.current,
                            onValueChange = onCurrentChange,
                            placeholder = "Current backup password",
                            leadingIcon = SpiritIconPaths.Lock,
                            visualTransformation = passwordTransform,
                            keyboard = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Next,
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                            ),
                            enabled = !submitting,
                        )
                        // The link is hidden while submitting and whenever no handler was given,
                        // so a caller opts out just by passing null.
                        if (onForgotClick != null && !submitting) {
                            Spacer(Modifier.height(8.dp))
                            SpiritTextLink(
                                text = "Forgot your backup password?",
                                onClick = onForgotClick,
                                modifier = Modifier.align(Alignment.End),
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                    }

                    // Only this field carries the visibility toggle; autocorrect and
                    // capitalization are off so the keyboard does not alter the typed password.
                    SpiritTextField(
                        value = state.password,
                        onValueChange = onPasswordChange,
                        placeholder = if (askCurrent) "New backup password" else "Backup password",
                        leadingIcon = SpiritIconPaths.Lock,
                        visualTransformation = passwordTransform,
                        trailing = visibilityToggle,
                        keyboard = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                        ),
                        enabled = !submitting,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Shows state.strength as supplied by the caller; nothing here scores the
                    // password.
                    StrengthMeter(state.strength)
                    Spacer(Modifier.height(12.dp))
                    // state.error is attached to the confirmation field, so errors from the caller
                    // appear under it; Done on the keyboard calls onContinue.
                    SpiritTextField(
                        value = state.confirm,
                        onValueChange = onConfirmChange,
                        placeholder = "Type it again",
                        leadingIcon = SpiritIconPaths.Lock,
                        error = state.error,
                        visualTransformation = passwordTransform,
                        keyboard = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                        ),
                        keyboardActions = KeyboardActions(onDone = { onContinue() }),
                        enabled = !submitting,
                    )
                    Spacer(Modifier.height(12.dp))
                    BasicText(
                        "At least 12 characters, or 4 or more words. A few " +
                            "unrelated words are easy to remember and hard to " +
                            "guess.",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                    )
                    Spacer(Modifier.height(16.dp))

                    SpiritNotice(
                        "Spirit can never recover this password. Not us, not " +
                            "anyone. Write it down or save it in a password manager.",
                        tone = SpiritNoticeTone.Caution,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Disabled while submitting so the saved flag cannot change during a running
                    // submit.
                    SavedTick(saved, onSavedChange, enabled = !submitting)
                    Spacer(Modifier.height(24.dp))

                    // Continue stays disabled until saved is true and no submit is running: saved
                    // = false with submitting = false leaves it disabled, and submitting = true
                    // shows the loading state instead.
                    SpiritPrimaryButton(
                        text = "Continue",
                        onClick = onContinue,
                        loading = submitting,
                        enabled = !submitting && saved,
                    )
                    // Skip is offered only outside the profile entry point and never during a
                    // submit.
                    if (!state.fromProfile && !submitting) {
                        Spacer(Modifier.height(12.dp))
                        SpiritTextLink(
                            text = "Skip backup",
                            onClick = onSkip,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                }
            }
        }
}
