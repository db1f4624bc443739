/*
 * Shows the onboarding step where the user enters a phone number and asks for a code, built from a
 * PhoneNumberUiState snapshot and two callbacks. The class keeps no state. Edits go out through
 * onPhoneChange and requests through onSend, so the parent supplies new state to update the view.
 * Whether sending is allowed comes only from state.canSend, which the button and the keyboard
 * action share. ScrollContent puts FormContent in a centred scrolling container, and FormContent
 * lays out PhoneFields.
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

class VerifyPhoneLambda(
    private val state: PhoneNumberUiState,
    private val onSend: () -> Unit,
    private val onPhoneChange: (String) -> Unit,
) {

    /**
     * Needs a column receiver; it lays out the heading, privacy helper, number field, delivery
     * notice and send button in that order.
     */
    @Composable
    private fun ColumnScope.PhoneFields() {
        val title = "Your phone number"
        BasicText(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(8.dp))
        val helper = "Your number is only used to send the code, then discarded."
        BasicText(
            text = helper,
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
        )
        Spacer(Modifier.height(24.dp))

        // The field locks while sending, so the number can't change mid-request. Capitalisation
        // and autocorrect are off, so the keyboard won't alter what is typed. No validation
        // happens here; it is left to canSend and error.
        SpiritTextField(
            value = state.phone,
            onValueChange = { onPhoneChange(it) },
            placeholder = "Phone number with country code",
            leadingIcon = SpiritIconPaths.Phone,
            enabled = !state.sending,
            error = state.error,
            keyboard = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Send,
            ),
            // The keyboard's Send key sends only when the button would.
            keyboardActions = KeyboardActions(onSend = { if (state.canSend) onSend() }),
        )

        Spacer(Modifier.height(16.dp))
        // The notice's wording follows the verification method.
        if (state.method == VerifyMethod.WhatsApp) {
            // Copied to a local for the smart cast; a null sender gives the generic sentence, and
            // a sender appears in quotes.
            val sender = state.whatsappSender
            val who = if (sender != null) "The code comes on WhatsApp from \"$sender\"." else
                "The code comes on WhatsApp."
            // The fixed privacy advice is appended after the who-sentence with a single space.
            SpiritNotice(message = "$who You may want to delete that chat afterwards.")
        } else {
            // Every method other than WhatsApp falls to this text-message wording.
            SpiritNotice(
                message = "The code comes by text message. You may want to delete that message " +
                        "afterwards.",
            )
        }

        Spacer(Modifier.height(24.dp))
        // Progress shows while sending, and the button is enabled whenever canSend is true.
        SpiritPrimaryButton(
            text = "Send code",
            onClick = onSend,
            enabled = state.canSend,
            loading = state.sending,
        )
    }

    /**
     * Adds top and bottom padding around the fields; ScrollContent calls it, or a caller with a
     * BoxScope can call it directly.
     */
    @Composable
    fun BoxScope.FormContent() {
        SpiritFormColumn(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 40.dp),
        ) {
            PhoneFields()
        }
    }

    /**
     * The remembered scroll state keeps the offset across recomposition, so long forms stay
     * reachable when the keyboard is open.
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
