/*
 * Wraps the market menu for later calls with a composer: either the panel body alone behind a skip
 * check, or the full menu with fixed flags.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

// kind 0 renders the menu panel content, kind 1 re-invokes the whole menu.
internal class MarketGridMenuHost private constructor(private val items: ArrayList<MarketMenuItem>,
                                             private val onClick: () -> Unit,
                                             private val kind: Byte) :
    Function2<GapComposer, Int, Unit> {
    constructor(items: ArrayList<MarketMenuItem>, onClick: () -> Unit) : this(items, onClick, 0.toByte())

    /**
     * The extra Int only selects this constructor and is not stored.
     */
    constructor(items: ArrayList<MarketMenuItem>, onClick: () -> Unit, changed: Int) :
        this(items, onClick, 1.toByte())

    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind) {
            // Runs only when shouldExecute agrees for the low two bits of changed: changed = 2
            // passes 0 and false, changed = 3 passes 1 and true.
            0.toByte() -> if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                MarketMenuPanel(items, onClick)
            } else {
                composer.skipToGroupEnd()
            }

            else -> MarketMenu(items, onClick)
        }
    }
}
