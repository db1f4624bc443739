/*
 * The slots a message bubble draws inside itself when a chat's messages are laid out as lazy list
 * items: the quoted message above the text, a protected-media card, and an attachment. Like the rest
 * of the package they show what the message's UI state holds and report taps through the
 * conversation's actions, by message id.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** The quoted message: its author over its text. */
@Composable
fun QuotePreview(quote: QuoteUi) {
    Column {
        BasicText(quote.author, style = style(SpiritTypeScale.caption, SpiritColors.textSecondary))
        BasicText(quote.text, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary), maxLines = 2)
    }
}

/** A protected photo or video: title, details, footer, any notice, and Open while it can be opened. */
@Composable
fun ProtectedCardContent(card: ProtectedCardUi, actions: ConversationActions, message: MessageUi) {
    Column {
        BasicText(card.title, style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
        BasicText(card.details, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        card.notice?.let { notice ->
            Spacer(Modifier.height(8.dp))
            SpiritNotice(card.noticeTitle?.let { "$it: $notice" } ?: notice, tone = SpiritNoticeTone.Caution)
        }
        if (card.openable) SpiritTextButton("Open", { actions.onOpenProtected.invoke(message.id) })
        BasicText(card.footer, style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
    }
}

/** An attachment: its label, opened by a tap (a received one not fetched yet is fetched then); a failed one says so. */
@Composable
fun AttachmentContent(attachment: AttachmentUi, message: MessageUi, actions: ConversationActions) {
    when {
        attachment.failed -> BasicText("${attachment.label} · couldn't be loaded", style = style(SpiritTypeScale.bodySmall, SpiritColors.danger))
        else -> SpiritTextButton(attachment.label, { actions.onOpenAttachment.invoke(message.id) })
    }
}
