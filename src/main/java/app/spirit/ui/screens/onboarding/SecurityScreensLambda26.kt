/*
 * Renders the PIN unlock form: brand header, heading, an optional biometric note, a masked numeric
 * PIN field, then either the Unlock button or a wait notice, and an optional biometric text link.
 * Everything shown comes from one PinUnlockUiState snapshot. Typed digits go to onPinChange, and
 * the field only shows them once the caller's state returns them. busy and waitText together
 * decide whether input is accepted. Notices that change sit in polite live regions so screen
 * readers announce them.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritBrandHeader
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
 * Each callback is invoked only from a widget's action, never during composition.
 */
class SecurityScreensLambda26(
    val state: PinUnlockUiState,
    val onUnlock: () -> Unit,
    val onPinChange: (String) -> Unit,
    val onBiometricAction: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
            SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
                SpiritFormColumn(Modifier.padding(top = 48.dp, bottom = 40.dp)) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SpiritBrandHeader(size = 72.dp)
                        Spacer(Modifier.height(24.dp))
                        BasicText(
                            text = "Enter your PIN",
                            modifier = Modifier.semantics { heading() },
                            style = SpiritTypeScale.title.style(SpiritColors.textPrimary)
                                .copy(textAlign = TextAlign.Center),
                        )
                        // Read once per pass so the enable checks and notices agree.
                        val biometricNote = state.biometricNote
                        val pin = state.pin
                        val waitText = state.waitText
                        val busy = state.busy
                        // The note block, including its spacer, exists only while biometricNote is
                        // non-null, so the layout shifts down by 16dp plus the notice when it
                        // appears.
                        if (biometricNote != null) {
                            Spacer(Modifier.height(16.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics(mergeDescendants = false) {
                                        // Polite mode has accessibility services read new note
                                        // text after their current speech, without moving focus.
                                        liveRegion = LiveRegionMode.Polite
                                    },
                            ) {
                                SpiritNotice(biometricNote)
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                        // The PIN is always masked and has no reveal toggle; NumberPassword asks
                        // for a digit keypad, and Done on the keyboard calls onUnlock.
                        SpiritTextField(
                            value = pin,
                            onValueChange = { onPinChange(it) },
                            placeholder = "PIN",
                            leadingIcon = SpiritIconPaths.Lock,
                            modifier = Modifier.fillMaxWidth(),
                            error = state.error,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboard = KeyboardOptions(
                                imeAction = ImeAction.Done,
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                            keyboardActions = KeyboardActions(onDone = { onUnlock() }),
                            enabled = !busy && waitText == null,
                        )
                        Spacer(Modifier.height(20.dp))
                        // A non-null waitText replaces the Unlock button entirely and also
                        // disables the field above, so no unlock can start from this screen until
                        // the caller clears it.
                        if (waitText != null) {
                            Box(
                                modifier = Modifier.semantics {
                                    liveRegion = LiveRegionMode.Polite
                                },
                            ) {
                                SpiritNotice(waitText, tone = SpiritNoticeTone.Caution)
                            }
                        } else {
                            // Enabled only for at least 6 characters while idle: pin = "12345"
                            // keeps it disabled and "123456" enables it; while busy it shows
                            // loading instead.
                            SpiritPrimaryButton(
                                text = "Unlock",
                                onClick = onUnlock,
                                enabled = !busy && pin.length >= 6,
                                loading = busy,
                            )
                        }
                        // The action string is both the condition and the link label; a null value
                        // removes the link and its spacer.
                        val biometricAction = state.biometricAction
                        if (biometricAction != null) {
                            Spacer(Modifier.height(12.dp))
                            SpiritTextLink(text = biometricAction, onClick = onBiometricAction)
                        }
                    }
                }
            }
        }
}
