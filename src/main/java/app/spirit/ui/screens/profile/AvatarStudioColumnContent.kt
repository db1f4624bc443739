/*
 * Builds the avatar studio's column body, choosing one of two layouts by `kind`. Kind 0 is a
 * scrolling, weighted column. It shows any error notice first, then exactly one step view picked
 * from the `ui` state, then an optional support code. Any other kind shows the photo-source
 * choices, and each row sends an `AvatarSource` to `actions.onSource`. The class is a
 * `ColumnScope` lambda because `weight(1f)` can only be used inside a parent `Column`.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

internal class AvatarStudioColumnContent(
    private val ui: AvatarStudioUi,
    private val actions: AvatarStudioActions,
    private val kind: Byte,
) : (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) = with(scope) {
        // Only 0 selects the scrolling step layout; every other byte value falls through to the
        // source picker.
        when (kind.toInt()) {
            0 -> Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The error notice is not part of the `when` below, so it can appear above any step,
            // including results or the flow.
            ui.error?.let {
                SpiritNotice(
                    it,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    tone = SpiritNoticeTone.Caution,
                )
            }
            when {
                // The first matching branch wins, so the order sets priority. For example, if
                // `loading` and `failure` are both set, only "Loading…" is shown. If nothing
                // matches, `Flow` is shown.
                ui.loading -> BasicText(
                    "Loading…",
                    Modifier.padding(24.dp),
                    style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                )
                ui.unavailable != null -> SpiritNotice(ui.unavailable, Modifier.padding(16.dp))
                ui.done -> Done()
                ui.generating -> Generating(ui)
                ui.failure != null -> Failure(ui.failure, actions)
                ui.results.isNotEmpty() -> Results(ui, actions)
                else -> Flow(ui, actions)
            }
            // The support code is drawn after whichever step was chosen, whatever that step is.
            ui.supportCode?.let { code ->
                BasicText(
                    "Support code: $code",
                    Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                )
            }
        }
            else -> {
                // The photo and no-photo flags are checked separately, so one group, both groups
                // or neither can appear.
                if (ui.photoAllowed) {
                    SpiritListRow("Take a selfie", onClick = { actions.onSource(AvatarSource.Selfie) }, leading = {})
                    SpiritDivider()
                    SpiritListRow("Upload a photo", onClick = { actions.onSource(AvatarSource.Upload) }, leading = {})
                }
                if (ui.noPhotoAllowed) {
                    // A divider goes between the groups only when the photo rows are already above
                    // it.
                    if (ui.photoAllowed) SpiritDivider()
                    SpiritListRow("Create without a photo", onClick = { actions.onSource(AvatarSource.None) }, leading = {})
                }
            }
        }
    }
}
