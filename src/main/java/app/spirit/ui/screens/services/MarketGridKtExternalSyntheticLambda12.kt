/*
 * Runs ListingTileGrid again for byte 0, or GalleryGrid for any other byte, with a captured list,
 * a one-argument callback and a modifier.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import app.spirit.ui.screens.profile.GalleryGrid

// Hands a captured value to a callee typed by the callee's own parameter.
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.uncheckedCast(): T = this as T

// Merged restart lambdas for the grid composables; $r8$classId selects the grid.
class `MarketGridKt$$ExternalSyntheticLambda12`(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Function1<*, *>,
    @JvmField val `f$2`: Modifier,
    flags: Int,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    /**
     * The composer and the Int are cast before the branch, so a wrong type throws before either
     * grid runs. The list and the callback pass through uncheckedCast, and because generic types
     * are erased, their element types are not checked at that point.
     */
    override fun invoke(composerArg: Any?, changed: Any?): Any? {
        val composer = composerArg as GapComposer
        changed as Int
        when (`$r8$classId`.toInt()) {
            0 -> ListingTileGrid(`f$0`.uncheckedCast(), `f$1`.uncheckedCast(), `f$2`)
            else -> GalleryGrid(`f$0`.uncheckedCast(), `f$1`.uncheckedCast(), `f$2`)
        }
        return Unit
    }
}
