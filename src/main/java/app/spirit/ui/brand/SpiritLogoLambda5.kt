/*
 * Replays the brand header composable during recomposition with the captured modifier, scale,
 * subtitle flag and the original changed and defaults bits.
 */
package app.spirit.ui.brand

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import androidx.compose.ui.unit.Dp
import app.spirit.ui.components.SpiritBrandHeader

/** Recomposition callback for the brand header. */
class SpiritLogoLambda5(
    val modifier: Modifier,
    val animationScale: Float,
    val showSubtitle: Boolean,
    changed: Int,
    defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the low 16 bits of `changed` and the low 8 bits of `defaults` are kept. For example, a
     * `defaults` of 0x101 is stored as 1.
     */
    val changed: Short = changed.toShort()
    val defaults: Byte = defaults.toByte()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        p2 as Int
        // `toInt` sign-extends the stored short, then 1 is ORed in before `updateChangedFlags`
        // runs.
        val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
        SpiritBrandHeader(modifier, Dp(animationScale), showSubtitle)
        return Unit
    }
}
