package app.spirit.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * The profile picture page's body: the current picture (or the initial), then choose, take,
 * create with the Avatar studio where offered, and remove when there is a picture.
 */
@Composable
fun ColumnScope.ProfilePictureBody(ui: ProfilePictureUi, actions: ProfilePictureActions) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SpiritAvatar(ui.username, size = 120.dp, bitmap = ui.photo)
        Spacer(Modifier.height(8.dp))
        BasicText("@${ui.username}", style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
        if (ui.fromAvatarStudio) BasicText("Made in the Avatar studio", style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
    }
    ui.error?.let { SpiritNotice(it, Modifier.padding(horizontal = 16.dp), SpiritNoticeTone.Danger) }
    SpiritListRow("Choose a photo", onClick = if (ui.busy) null else actions.onChoose)
    SpiritListRow("Take a photo", onClick = if (ui.busy) null else actions.onTake)
    if (ui.avatarStudio) SpiritListRow("Create with AI", subtitle = "Avatar studio", onClick = if (ui.busy) null else actions.onCreateWithAi)
    if (ui.photo != null) SpiritListRow("Remove photo", onClick = if (ui.busy) null else actions.onRemove)
}
