/*
 * Fills in an accessibility description when Compose applies it to a semantics receiver; the text
 * depends only on the three values captured at construction.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// kind 0 describes a photo position (index is zero-based), any other kind an interruption count.
class MarketGridDescription(private val index: Int,
                            private val total: Int,
                            private val kind: Byte) :
    Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (kind) {
            // Shifts the zero-based index by one, so index 0 with total 5 reads "Photo 1 of 5".
            0.toByte() -> receiver.contentDescription = "Photo ${index + 1} of $total"
            else -> receiver.contentDescription = "Interruptions: $index of $total"
        }
    }
}
