/*
 * Sets one semantics property from a menu item each time Compose applies it, reading the item's
 * fields at that moment.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

// kind 0 marks the selection state, any other kind describes the pending count.
internal class MarketGridMenuItemSemantics(private val item: MarketMenuItem,
                                  private val kind: Byte) :
    Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (kind) {
            0.toByte() -> receiver.selected = item.selected
            else -> receiver.contentDescription = "${item.count} need you"
        }
    }
}
