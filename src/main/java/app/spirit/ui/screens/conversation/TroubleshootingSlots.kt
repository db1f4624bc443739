/*
 * The one-off slots of the troubleshooting page (ContactScreensLambda2): the leading icons of its
 * notifications, delivery and call rows, and the body of its "Good to know" card.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

val notificationsRowContent: @Composable () -> Unit = { SpiritIcon(SpiritIconPaths.Bell, Modifier, 22.dp, SpiritColors.bluePrimary) }

val deliveryRowContent: @Composable () -> Unit = { SpiritIcon(SpiritIconPaths.Send, Modifier, 22.dp, SpiritColors.bluePrimary) }

val callRowContent: @Composable () -> Unit = { SpiritIcon(SpiritIconPaths.Phone, Modifier, 22.dp, SpiritColors.bluePrimary) }

val goodToKnowContent: @Composable ColumnScope.() -> Unit = {
    BasicText("A backup brings back your contacts and settings. Messages don't: they are never backed up.", Modifier.padding(16.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
    Spacer(Modifier.height(4.dp))
    BasicText("After 5 wrong app PINs, Spirit clears its local session on this phone and asks you to sign in again.", Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
}
