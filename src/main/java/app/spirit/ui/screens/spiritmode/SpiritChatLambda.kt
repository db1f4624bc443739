package app.spirit.ui.screens.spiritmode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * A request from [peer] to use Spirit in this chat; approving turns it on.
 */
@Composable
internal fun SpiritRequestCard(
    peer: String,
    onApprove: () -> Unit,
    modifier: Modifier = Modifier,
    recoveryNeeded: Boolean = false,
) {
    // Body text switches to a sign-in prompt when recovery is needed.
    SpiritCard(
        modifier = modifier,
        eyebrow = "Spirit request",
        title = "$peer asked to use Spirit for this chat.",
        body = if (recoveryNeeded) {
            "Sign in again to restore Spirit before changing this chat."
        } else {
            "After you approve, both of you can send files that aren't kept and are harder to save."
        },
    ) {
        // Leaving the action slot empty removes the approve button, so a user who has to sign in
        // again cannot turn Spirit on from this card.
        if (recoveryNeeded) return@SpiritCard
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandPillButton(
                onClick = onApprove,
                modifier = Modifier.testTag(SpiritRequestApprove),
            ) { Text("Turn on Spirit", style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/**
 * Shows a Spirit camera intro as a row with an optional Start action and a "Not now" dismiss
 * action, reporting taps only through onStart and onClose.
 */
@Composable
internal fun SpiritCameraIntroScreen(
    onStart: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When not enabled, Start is left out and only "Not now" remains.
            if (enabled) {
                BrandPillButton(onClick = onStart) {
                    Text("Start", style = MaterialTheme.typography.labelLarge)
                }
            }
            // The weighted spacer takes the remaining width, keeping "Not now" at the row's end
            // whether or not Start is shown.
            Box(Modifier.weight(1f))
            ToolbarSecondaryAction(onClick = onClose, label = "Not now")
        }
    }
}
