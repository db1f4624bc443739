/*
 * Renders the onboarding step where the user picks how to verify, driven entirely by a
 * VerifyChoiceUiState and reporting the pick through the single onChoose callback. Three layers
 * wrap one another: a scrolling centered box, a padded form column, and the content. The content
 * shows a loading notice, a caution that nothing is offered, or a card of method rows, then adds
 * an invite hint and a test-build warning as the flags allow.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** Scrollable page that lets the user pick how to verify. */
@Composable
internal fun ColumnScope.VerifyChoicePage(state: VerifyChoiceUiState, onChoose: (VerifyMethod) -> Unit) {
    // Scrolling sits on the outer centered box, so the whole form, trailing notices included, can
    // be reached on short screens.
    SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
        VerifyChoiceForm(state, onChoose)
    }
}

@Composable
private fun BoxScope.VerifyChoiceForm(state: VerifyChoiceUiState, onChoose: (VerifyMethod) -> Unit) {
    SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
        VerifyChoiceFormContent(state, onChoose)
    }
}

@Composable
private fun ColumnScope.VerifyChoiceFormContent(state: VerifyChoiceUiState, onChoose: (VerifyMethod) -> Unit) {
    BasicText(
        "Verify to create an account",
        Modifier.semantics { heading() },
        style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
    )
    Spacer(Modifier.height(8.dp))
    BasicText(
        "This keeps out fake accounts. Your number is only used to send the code, then discarded. It is never linked to your username.",
        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
    )
    Spacer(Modifier.height(24.dp))
    val invite = state.invite
    // Loading wins over every other flag: while it is true, neither the card nor the invite hint
    // appears, even if the method flags are already set.
    if (state.loading) {
        SpiritNotice("Checking what's available\u2026")
    } else if (!state.whatsapp && !state.sms && !invite) {
        SpiritNotice(
            "Sign-up isn't available in this build right now. Please try again later.",
            tone = SpiritNoticeTone.Caution,
        )
    } else {
        SpiritCard {
            VerifyMethodRows(state, onChoose)
        }
    }
    // The hint follows the invite flag and is hidden while loading, so it is visible exactly when
    // the invite row is.
    if (!state.loading && invite) {
        Spacer(Modifier.height(16.dp))
        SpiritNotice(
            "At higher risk? Ask someone you trust on Spirit for an invite: then no phone company or WhatsApp is involved at all.",
            icon = SpiritIconPaths.ShieldCheck,
        )
    }
    // Unlike the other notices this one ignores loading, so a test build shows it from the first
    // frame.
    if (state.testBuild) {
        Spacer(Modifier.height(16.dp))
        SpiritNotice(
            "Test build: no code is really sent. Use the test code you were given.",
            tone = SpiritNoticeTone.Caution,
        )
    }
}

/** One row per verification method that is currently offered. */
@Composable
private fun ColumnScope.VerifyMethodRows(state: VerifyChoiceUiState, onChoose: (VerifyMethod) -> Unit) {
    // Rows appear in the fixed order WhatsApp, SMS, invite, and each flag adds its row
    // independently. Each click passes its own VerifyMethod to onChoose.
    if (state.whatsapp) {
        // Read into a local so that the null check and the template use one value. With sender "X"
        // the subtitle reads "From X on WhatsApp"; with null it falls back to a generic line.
        val whatsappSender = state.whatsappSender
        SpiritListRow(
            "Code by WhatsApp",
            subtitle = if (whatsappSender != null) "From $whatsappSender on WhatsApp" else "A WhatsApp message with a code",
            onClick = { onChoose(VerifyMethod.WhatsApp) },
            leading = { SpiritIcon(SpiritIconPaths.WhatsappLogo) },
        )
    }
    if (state.sms) {
        SpiritListRow(
            "Code by text message",
            subtitle = "An SMS with a code",
            onClick = { onChoose(VerifyMethod.Sms) },
            leading = { SpiritIcon(SpiritIconPaths.ChatText) },
        )
    }
    if (state.invite) {
        SpiritListRow(
            "I have an invite",
            subtitle = "From someone already on Spirit. No phone number at all.",
            onClick = { onChoose(VerifyMethod.Invite) },
            leading = { SpiritIcon(SpiritIconPaths.UserPlus) },
        )
    }
}
