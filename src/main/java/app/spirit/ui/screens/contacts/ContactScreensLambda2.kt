/*
 * Builds composable content lambdas for the contact screens: a lazy-list item holding the
 * backup-password reminder card, the body of that card, and a scrolling troubleshooting panel.
 * Each function captures the callbacks it is given and returns a lambda with a receiver scope, so
 * the callbacks run only when the user taps. The troubleshooting content uses weight(1f), so it
 * must be placed inside a Column. The weight lets it take that Column's remaining height and
 * scroll within that space instead of growing past it.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.callRowContent
import app.spirit.ui.screens.conversation.deliveryRowContent
import app.spirit.ui.screens.conversation.goodToKnowContent
import app.spirit.ui.screens.conversation.notificationsRowContent
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

internal object ContactScreensLambda2 {

    /** Lazy list item holding the backup check card. */
    fun backupCheckItem(
        onForgotten: () -> Unit,
        onNotNow: () -> Unit,
        onCheck: () -> Unit,
    ): @Composable LazyItemScope.() -> Unit = {
        BackupCheckCard(
            onForgotten, onNotNow, onCheck,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }

    /** Content of the backup check card. */
    fun backupCheckCardContent(
        onForgotten: () -> Unit,
        onNotNow: () -> Unit,
        onCheck: () -> Unit,
    ): @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // Puts the lock icon and the question on one line, centred vertically so the 20dp icon
            // lines up with the text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                SpiritIcon(
                    SpiritIconPaths.Lock,
                    size = 20.dp, tint = SpiritColors.bluePrimary,
                )
                // Keeps an 8dp gap between the icon and the question.
                Spacer(Modifier.width(8.dp))
                BasicText(
                    "Do you still know your backup password?",
                    style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary)
                )
            }
            // Leaves a small 4dp gap so the explanation reads as part of the question.
            Spacer(Modifier.height(4.dp))
            BasicText(
                "You'll need it to sign in on a new phone.",
                style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
            )
            // Leaves a wider 16dp gap to separate the text from the buttons.
            Spacer(Modifier.height(16.dp))
            // Each button has weight 1f, so the two split the width left after the 12dp gap
            // equally. Top alignment keeps them level at the top if one label wraps onto more
            // lines.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SpiritSecondaryButton(
                    "Not now", onNotNow,
                    Modifier.weight(1f),
                )
                SpiritSecondaryButton(
                    "Check it", onCheck,
                    Modifier.weight(1f),
                )
            }
            // Places the forgotten-password link 8dp below the buttons.
            Spacer(Modifier.height(8.dp))
            // Centres the link horizontally in the column, so it does not follow the left edge
            // like the text above.
            SpiritTextLink("I've forgotten it", onForgotten, Modifier.align(Alignment.CenterHorizontally))
        }
    }

    /** Scrolling help content; a row is shown only for each action that is given. */
    fun troubleshootingContent(
        onNotifications: (() -> Unit)?,
        onDeliveryDiagnostics: (() -> Unit)?,
        onCallDiagnostics: (() -> Unit)?,
    ): @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // Label above the card of diagnostic rows. The label and card are shown even when all
            // three callbacks are null, and then the card is empty.
            SpiritSectionLabel("When something doesn't work")
            SpiritCard(Modifier.padding(horizontal = 16.dp)) {
                // A divider goes only between rows, never above the first one shown.
                var first = true
                // Each row appears only when its callback is non-null. For example, with only
                // delivery and call given, the delivery row has no divider above it and the call
                // row has one.
                if (onNotifications != null) {
                    SpiritListRow(
                        title = "Notifications don't arrive",
                        subtitle = "Check the settings and send a test notification.",
                        onClick = onNotifications,
                        leading = notificationsRowContent,
                    )
                    // Marks that a row is now shown, so any later row draws a divider above
                    // itself.
                    first = false
                }
                if (onDeliveryDiagnostics != null) {
                    // This check is false only when the notifications row was skipped.
                    if (!first) {
                        SpiritDivider()
                    }
                    SpiritListRow(
                        title = "Delivery diagnostics",
                        subtitle = "Counts only, to read out when something doesn't arrive.",
                        onClick = onDeliveryDiagnostics,
                        leading = deliveryRowContent,
                    )
                    // Updates the flag so the call row, if present, gets a divider after this row.
                    first = false
                }
                // This is the last row, so it leaves first unchanged because nothing after it
                // reads the flag.
                if (onCallDiagnostics != null) {
                    if (!first) {
                        SpiritDivider()
                    }
                    SpiritListRow(
                        title = "Call diagnostics",
                        subtitle = "Numbers only, to read out when a call doesn't connect or sounds poor.",
                        onClick = onCallDiagnostics,
                        leading = callRowContent,
                    )
                }
            }

            // The Good to know section does not depend on any callback and is always shown.
            SpiritSectionLabel("Good to know")
            // The card body comes from goodToKnowContent, passed as the content parameter instead
            // of a trailing lambda.
            SpiritCard(Modifier.padding(horizontal = 16.dp), content = goodToKnowContent)
            // Adds 24dp at the bottom so the last card does not sit flush against the end of the
            // scroll area.
            Spacer(Modifier.height(24.dp))
        }
    }
}
