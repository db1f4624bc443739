/*
 * Replays the breathing mark composable during recomposition with the captured modifier and
 * animation scale.
 */
package app.spirit.ui.brand

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import androidx.compose.ui.unit.Dp
import app.spirit.ui.components.SpiritBreathingMark

/** Recomposition callback for the breathing mark. */
class SpiritLogoLambda6(
    val modifier: Modifier,
    val animationScale: Float,
    @Suppress("UNUSED_PARAMETER") changed: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        p2 as Int
        // The captured changed value is ignored and a constant 1 is used instead. No defaults mask
        // is passed to the target.
        val updateChangedFlags = Updater.updateChangedFlags(1)
        SpiritBreathingMark(modifier, Dp(animationScale))
        return Unit
    }
}
