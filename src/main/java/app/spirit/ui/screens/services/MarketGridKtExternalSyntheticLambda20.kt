/*
 * Runs MarketDots again with two captured Ints and the captured modifier, using the composer
 * passed to invoke, and returns Unit.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Merged restart lambdas for the page dots; both ids run the same body.
class `MarketGridKt$$ExternalSyntheticLambda20`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Modifier,
    flags: Int,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changed: Any?): Any? {
        val composer = composerArg as GapComposer
        changed as Int
        when (`$r8$classId`.toInt()) {
            0 -> MarketDots(`f$0`, `f$1`, `f$2`)
            else -> MarketDots(`f$0`, `f$1`, `f$2`)
        }
        return Unit
    }
}
