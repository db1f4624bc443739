/*
 * Runs MarketMenuButton again for byte 0, or RequestsEntry for any other byte. It passes the
 * captured Int first, then the captured callback cast to a no-argument function, then the
 * modifier.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import app.spirit.ui.screens.contacts.RequestsEntry

// Merged restart lambdas for count-badged entries; $r8$classId selects the entry.
@Suppress("UNCHECKED_CAST")
class `MarketGridKt$$ExternalSyntheticLambda14`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Modifier,
    flags: Int,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changed: Any?): Any? {
        val composer = composerArg as GapComposer
        changed as Int
        when (`$r8$classId`.toInt()) {
            0 -> MarketMenuButton(`f$0`, `f$1` as () -> Unit, `f$2`)
            else -> RequestsEntry(`f$0`, `f$1` as () -> Unit, `f$2`)
        }
        return Unit
    }
}
