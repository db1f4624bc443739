/*
 * The details a contact's profile page shows under its menu: the safety number to compare in
 * person, whether it is verified, and a caution once it has changed.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.screens.conversation.ContactProfileUiState
import app.spirit.ui.screens.conversation.DigitGroups
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
fun ContactProfileDetails(ui: ContactProfileUiState) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        if (ui.keyChanged) SpiritNotice("Their safety number changed. Compare it again in person.", tone = SpiritNoticeTone.Caution)
        SpiritSectionLabel("Safety number")
        SpiritCard {
            DigitGroups(ui.safetyNumber)
            Spacer(Modifier.height(8.dp))
            BasicText(if (ui.verified) "Verified" else "Not verified", style = style(SpiritTypeScale.caption, SpiritColors.textSecondary))
        }
    }
}
