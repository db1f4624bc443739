/*
 * Renders the request at the given index of `items` as a padded SpiritCard whose body is
 * RequestCardContent drawn from that request, the five callbacks and the shared
 * `state`. Each lazy-list item calls it with its scope, index, composer and change flags. It first
 * records whether scope and index changed, then either composes the card or skips the group.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCard

/** Draws one entry of the requests list as a card. */
class RequestsItemContent(
    val items: List<RequestUi>,
    val onSpamRequested: (RequestUi) -> Unit,
    val onRetry: (RequestUi) -> Unit,
    val onDismiss: (RequestUi) -> Unit,
    val onDecline: (RequestUi) -> Unit,
    val onAccept: (RequestUi) -> Unit,
    val state: RequestsUiState,
) : Function4<LazyItemScope, Int, GapComposer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        var dirty = changedFlags
        // If the caller left bits 1–2 unset, compare `scope` with the composer and mark it changed
        // (0b0100) or unchanged (0b0010).
        if (dirty and 0b0110 == 0) {
            dirty = dirty or
                if (composer.changed(scope)) {
                    0b0100
                } else {
                    0b0010
                }
        }
        // Bits 4–5 carry the same changed or unchanged mark for `index`.
        if (dirty and 0b00110000 == 0) {
            dirty = dirty or
                if (composer.changed(index)) {
                    0b00100000
                } else {
                    0b00010000
                }
        }
        // With scope and index both unchanged, dirty is 0b00010010. Masked by 0b10010011 that
        // stays 0b00010010, which differs from 0b10010010, so the second argument is true.
        if (composer.shouldExecute(
                dirty and 0b00000001,
                dirty and 0b10010011 != 0b10010010
            )
        ) {
            // Throws if `index` is outside `items`, so the list and the lazy item count must
            // agree.
            val request = items[index]
            // This group must be closed by endReplaceGroup on the same branch. The else branch
            // skips to the group end instead.
            composer.startReplaceGroup(1134615729)
            SpiritCard(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                    RequestCardContent(
                        request,
                        onSpamRequested,
                        onRetry,
                        onDismiss,
                        onDecline,
                        onAccept,
                        state,
                    )
            }
            composer.endReplaceGroup()
        } else composer.skipToGroupEnd()
    }
}
