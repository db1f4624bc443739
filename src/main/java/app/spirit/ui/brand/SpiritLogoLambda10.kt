/*
 * Replays the `SpiritMark` composable during recomposition with the modifier and scale it
 * captured. The Compose runtime calls it with a composer and an ignored int.
 */
package app.spirit.ui.brand

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import androidx.compose.ui.unit.Dp
import app.spirit.ui.components.SpiritMark

/** Recomposition callback for the Spirit mark. */
class SpiritLogoLambda10(
    val modifier: Modifier,
    val animationScale: Float,
    val changed: Int,
    defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Any nonzero `defaults` becomes true here, so a `defaults` of 5 is passed on as 1.
     */
    val hasDefaults: Boolean = defaults != 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        p2 as Int
        // ORing 1 into the captured changed flags before `updateChangedFlags` means the replayed
        // call always gets that low bit set.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        SpiritMark(modifier, Dp(animationScale))
        return Unit
    }
}
