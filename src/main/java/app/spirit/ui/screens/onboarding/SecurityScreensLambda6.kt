/*
 * Shows a read-only restore progress screen with a centered heading, a progress line driven by the
 * state, and a note that messages are not restored. It has no callbacks, so the user cannot act
 * here, and the screen only changes when the caller passes a new RestoreProgressUiState.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

class SecurityScreensLambda6(
    val state: RestoreProgressUiState,
) {
    @Composable
    fun ColumnScope.Content() {
                SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
                    // Top padding of 64dp, larger than the 16dp or 48dp used by the other forms
                    // here, places the content lower on the page.
                    SpiritFormColumn(Modifier.padding(top = 64.dp, bottom = 40.dp)) {
                        // The inner Column centers each child across the full form width, and each
                        // text style adds TextAlign.Center so wrapped lines are centered too.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            BasicText(
                                text = "Restoring your account",
                                modifier = Modifier.semantics { heading() },
                                style = SpiritTypeScale.display.style(SpiritColors.textPrimary)
                                    .copy(textAlign = TextAlign.Center),
                            )
                            Spacer(Modifier.height(24.dp))
                            // state.progress is passed as active and state.slow as slow;
                            // SpiritProgressLine decides how they are drawn.
                            SpiritProgressLine(active = state.progress, slow = state.slow)
                            Spacer(Modifier.height(20.dp))
                            BasicText(
                                text = "Your contacts and settings come back. " +
                                    "Messages don't: they are never backed up.",
                                style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                                    .copy(textAlign = TextAlign.Center),
                            )
                        }
                    }
                }
            }
}
