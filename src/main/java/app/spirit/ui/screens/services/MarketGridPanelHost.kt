/*
 * Holds the arguments for calling MarketMenuPanel again with a composer, keeping the change and
 * default flags it was built with.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

internal class MarketGridPanelHost(private val items: ArrayList<MarketMenuItem>,
                          private val onClick: () -> Unit,
                          private val modifier: Modifier,
                          changedBits: Int,
                          defaultBits: Int) :
    Function2<GapComposer, Int, Unit> {
    /**
     * Only the low eight bits of each value are kept, so 0x105 becomes 5.
     */
    private val changed = changedBits.toByte()
    private val defaults = defaultBits.toByte()

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // The flags given to invoke are not used.
        MarketMenuPanel(items, onClick, modifier)
    }
}
