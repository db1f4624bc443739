/*
 * Runs MarketRows again for byte 0, or SimpleLayout for any other byte, with the captured modifier
 * and content lambda; SimpleLayout also receives the composer passed to invoke and the flags from
 * Updater.updateChangedFlags(49), and invoke returns Unit.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.spirit.hubs.ExceptionsHub.Companion.SimpleLayout

// Merged restart lambdas for layouts with slot content; $r8$classId selects the layout.
class `MarketGridKt$$ExternalSyntheticLambda17`(
    @JvmField val `f$0`: Modifier,
    @JvmField val `f$1`: ComposableLambdaImpl,
    flags: Int,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changed: Any?): Any? {
        val composer = composerArg as GapComposer
        changed as Int
        when (`$r8$classId`.toInt()) {
            0 -> MarketRows(`f$0`, `f$1` as @Composable ColumnScope.() -> Unit)
            else -> SimpleLayout(`f$0`, `f$1`, composer, Updater.updateChangedFlags(49))
        }
        return Unit
    }
}
