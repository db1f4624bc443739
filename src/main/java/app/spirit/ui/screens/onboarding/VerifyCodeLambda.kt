/*
 * Shows the onboarding step where the user types a six-digit verification code, built from a
 * CodeUiState snapshot and three callbacks. The class keeps no state of its own. Edits leave
 * through onCodeChange, so the parent must build a new instance with a fresh state before any
 * change shows. ScrollContent puts FormContent in a centred scrolling container, and FormContent
 * lays out CodeFields. Once the state says a new code is needed, the field locks and a resend
 * button replaces Verify.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

class VerifyCodeLambda(
    private val state: CodeUiState,
    private val onVerify: () -> Unit,
    private val onCodeChange: (String) -> Unit,
    private val onResend: () -> Unit,
) {

    /**
     * Needs a column receiver, which SpiritFormColumn provides; it lays out the heading, subtitle,
     * field and actions in order.
     */
    @Composable
    private fun ColumnScope.CodeFields() {
        val title = "Enter the code"
        BasicText(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(8.dp))
        // Every method other than WhatsApp, not just SMS, gets the text-message wording below.
        val manual = state.method != VerifyMethod.WhatsApp
        // The field is read-only while a check runs, so the code can't change under it, and also
        // after the code has lapsed.
        val locked = state.checking || state.needsNewCode
        val subtitle = when {
            !manual -> {
                // Copied to a local so the null check smart-casts; with a sender its name is
                // quoted, otherwise a generic WhatsApp line is used.
                val sender = state.whatsappSender
                if (sender != null) {
                    "We sent a 6-digit code on WhatsApp from \"$sender\". It works for 10 minutes."
                } else {
                    "We sent a 6-digit code on WhatsApp. It works for 10 minutes."
                }
            }
            else -> "We sent a 6-digit code by text message. It works for 10 minutes."
        }
        BasicText(
            text = subtitle,
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
        )
        Spacer(Modifier.height(24.dp))

        // Nothing here limits length or digits; a seven-character entry, for example, leaves
        // Verify disabled because every check below wants exactly six characters.
        SpiritTextField(
            value = state.code,
            onValueChange = { onCodeChange(it) },
            placeholder = "6-digit code",
            leadingIcon = SpiritIconPaths.Lock,
            enabled = !locked,
            error = state.error,
            keyboard = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            // The keyboard's Done key submits only a complete code.
            keyboardActions = KeyboardActions(onDone = {
                if (state.code.length == 6 && !state.checking) onVerify()
            }),
        )

        Spacer(Modifier.height(24.dp))
        // A lapsed code leaves resending as the only action; the Verify button and the resend link
        // are both hidden.
        if (state.needsNewCode) {
            SpiritPrimaryButton("Send a new code", onResend, Modifier, true, false, false)
        } else {
            // "12345", or any code while a check is running, keeps this disabled; the loading flag
            // shows progress during the check.
            SpiritPrimaryButton(
                text = "Verify",
                onClick = onVerify,
                enabled = state.code.length == 6 && !state.checking,
                loading = state.checking,
            )
            Spacer(Modifier.height(12.dp))
            // Calls the same onResend as the lapsed-code button, so both paths request a code the
            // same way.
            SpiritTextLink(
                text = "Didn't get it? Send a new code",
                onClick = onResend,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

    @Composable
    fun BoxScope.FormContent() {
        SpiritFormColumn(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 40.dp),
        ) { CodeFields() }
    }

    /**
     * The scroll state is remembered, so the offset survives recomposition but resets if this
     * content leaves composition.
     */
    @Composable
    fun ColumnScope.ScrollContent() {
        SpiritCentered(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
        ) {
            FormContent()
        }
    }
}
