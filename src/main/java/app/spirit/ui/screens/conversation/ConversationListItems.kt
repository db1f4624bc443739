/*
 * The items of the conversation's lazy message list (PinChooserLambda6 lays them out): the start
 * and end spacers, the notice while the session isn't established, one row per message, and the
 * cards for the contact's privacy, Spirit and history requests and our own waiting request.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.screens.services.ListingTilesItemContent
import app.spirit.ui.components.SpiritMessageBubble
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Suppress("UNCHECKED_CAST")
private fun <T> Function1<*, *>.send(value: T) { (this as (T) -> Any?)(value) }

/** The list's key for a message row: its id, unique within a conversation. */
val MessageUi.key: String get() = id

/** Space above the first message. */
val conversationListStart: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

/** Space below the last message and the request cards. */
val conversationListEnd: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

/** Shown until the contact accepts and the session is established. */
@Composable
fun SessionPendingNotice(state: ConversationUiState) {
    SpiritNotice("You can send messages once @${state.username} accepts.", Modifier.padding(16.dp))
}

/**
 * One message, as the message item draws it: a note, a concealed bubble (locked, needing permission,
 * or revealed by a tap), or the bubble with its quote, protected card or attachment and options.
 */
@Composable
fun ConversationRow(message: MessageUi, actions: ConversationActions) {
    ListingTilesItemContent(listOf(message), actions, 1).Content(0)
}

/** The contact's privacy mode request, answered through the conversation's actions. */
@Composable
fun PrivacyRequestCard(state: ConversationUiState, request: PrivacyRequestUi, actions: ConversationActions) {
    PrivacyRequestCard(state.username, request, { accept -> actions.onPrivacyRespond.send(accept) })
}

/** Our privacy mode request waiting for the contact; Cancel withdraws it. */
@Composable
fun PrivacyWaiting(state: ConversationUiState, waiting: PrivacyRequestUi, actions: ConversationActions) {
    PrivacyWaitingNote(state.username, waiting, { actions.onPrivacyCancel.invoke() })
}

/** The contact asks to turn Spirit on ([wantOn]) or off for this chat; Review opens the request page. */
@Composable
fun SpiritRequestCard(state: ConversationUiState, actions: ConversationActions, wantOn: Boolean) {
    SpiritCard(Modifier.padding(16.dp)) {
        BasicText(
            if (wantOn) "@${state.username} asked to use Spirit for this chat." else "@${state.username} asked to stop using Spirit for this chat.",
            style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(12.dp))
        SpiritPrimaryButton("Review", { actions.onSpiritRequest.invoke() })
    }
}

/** The contact asks to see the messages from before; Allow and Don't allow answer. */
@Composable
fun HistoryRequestCard(state: ConversationUiState, actions: ConversationActions) {
    SpiritCard(Modifier.padding(16.dp)) {
        BasicText(
            "@${state.username} asks to see the earlier messages of this chat.",
            style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary),
        )
        Spacer(Modifier.height(12.dp))
        SpiritPrimaryButton("Allow", { actions.onHistoryRespond.send(true) })
        Spacer(Modifier.height(8.dp))
        SpiritSecondaryButton("Don't allow", { actions.onHistoryRespond.send(false) }, Modifier.fillMaxWidth())
    }
}
