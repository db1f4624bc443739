/*
 * Stores the arguments of one of two composables so they can be called again later with a
 * composer; the constructor used fixes which one runs.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import app.spirit.ui.screens.onboarding.SpiritProgressLine

// Re-invokes either a tile pill (kind 0) or a progress line (kind 1) with fixed change flags.
class MarketGridPillLine private constructor(private val text: String,
                                             private val modifier: Modifier,
                                             private val enabled: Boolean,
                                             private val kind: Byte) :
    Function2<GapComposer, Int, Unit> {
    /**
     * Taking the modifier before the enabled flag selects the tile pill; the changed argument is
     * dropped.
     */
    constructor(text: String, modifier: Modifier, enabled: Boolean, changed: Int) :
        this(text, modifier, enabled, 0.toByte())

    /**
     * The same argument types in a different order select the progress line instead.
     */
    constructor(text: String, enabled: Boolean, modifier: Modifier, changed: Int) :
        this(text, modifier, enabled, 1.toByte())

    /** The incoming changed value is ignored. */
    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind) {
            0.toByte() -> TilePill(text, modifier, enabled)
            else -> SpiritProgressLine(text, enabled, modifier)
        }
    }
}
