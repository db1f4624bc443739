/*
 * Renders the onboarding step where the user pastes an invite, showing the text and error from
 * InviteUiState. Edits are reported through onTextChange and submission through onContinue. The
 * layout layers match the verify-choice page: a scrolling centered box, a padded form column, then
 * the content. No state is held here, so the field shows only what the caller feeds back after
 * each onTextChange.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.BoxScope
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

/** Scrollable page where the user pastes an invite. */
@Composable
internal fun ColumnScope.InvitePage(state: InviteUiState, onTextChange: (String) -> Unit, onContinue: () -> Unit) {
    SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
        InviteForm(state, onTextChange, onContinue)
    }
}

@Composable
private fun BoxScope.InviteForm(state: InviteUiState, onTextChange: (String) -> Unit, onContinue: () -> Unit) {
    SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
        InviteFormContent(state, onTextChange, onContinue)
    }
}

@Composable
private fun ColumnScope.InviteFormContent(state: InviteUiState, onTextChange: (String) -> Unit, onContinue: () -> Unit) {
    BasicText(
        "Your invite",
        Modifier.semantics { heading() },
        style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
    )
    Spacer(Modifier.height(8.dp))
    BasicText(
        "Paste the invite someone on Spirit shared with you. No phone number is needed, and Spirit can't tell who invited you.",
        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
    )
    Spacer(Modifier.height(24.dp))
    // The field is controlled: it shows state.text, so typed or pasted input appears only after
    // the caller stores it from onTextChange. Capitalization and autocorrect are off and the
    // keyboard is ASCII, so the keyboard does not rewrite invite text as it is typed. The Done key
    // calls onContinue directly.
    SpiritTextField(
        state.text,
        { onTextChange(it) },
        "Invite",
        SpiritIconPaths.ShieldCheck,
        keyboard = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onContinue() }),
        error = state.error,
    )
    Spacer(Modifier.height(16.dp))
    SpiritNotice("Each invite works once. Anyone who has it can use it, so keep it private until you use it.")
    Spacer(Modifier.height(24.dp))
    // Continue is enabled only for non-blank text, so "   " keeps it disabled; the keyboard Done
    // action above has no such check.
    Column(Modifier.fillMaxWidth()) {
        SpiritPrimaryButton("Continue", onContinue, enabled = state.text.isNotBlank())
    }
}
