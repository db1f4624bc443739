/*
 * Supplies the one-argument lambdas that the market, profile and listing grids hand to Compose:
 * item keys, item spans and semantics blocks. The byte given at construction fixes which branch of
 * invoke runs for the life of the instance. The caller must pass a value of the type that branch
 * casts to. Span branches return a GridItemSpan, key branches return an id or a string, and
 * semantics branches change the receiver and return Unit.
 */
package app.spirit.ui.screens.services

import androidx.camera.camera2.pipe.`CameraId$$ExternalSyntheticOutline0`
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridSpanLayoutProvider.LazyGridItemSpanScopeImpl
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

import app.spirit.ui.screens.profile.GalleryTileUi

// Merged one-argument lambdas; $r8$classId selects which body runs.
class `MarketGridKt$$ExternalSyntheticLambda0`(@JvmField val `$r8$classId`: Byte) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // Ids 0 to 28 each have a branch, and every other byte, negative ones included, falls
        // through to the last branch, which reads the id of a MyListingUi. A value of the wrong
        // type for the chosen branch makes the as-cast throw ClassCastException.
        return when (`$r8$classId`.toInt()) {
            0 -> {
                value as LazyGridItemSpanScopeImpl
                // The span is the grid's whole line (maxLineSpan). The same
                // body repeats under ids 1, 4, 8 and 9, so a change to how these items span has to
                // be made in every copy.
                GridItemSpan(LazyGridItemSpanScopeImpl.maxLineSpan)
            }
            1 -> {
                value as LazyGridItemSpanScopeImpl
                GridItemSpan(LazyGridItemSpanScopeImpl.maxLineSpan)
            }
            // Passes the Int argument and the string literal to m; id 15 repeats the same call.
            2 -> `CameraId$$ExternalSyntheticOutline0`.m(value as Int, "placeholder-")
            // Keys a gallery tile by its own id, as id 14 does for a ListingCardUi. Compose
            // requires keys to be unique within one lazy grid, so ids of items shown together must
            // not collide.
            3 -> (value as GalleryTileUi).id
            4 -> {
                value as LazyGridItemSpanScopeImpl
                GridItemSpan(LazyGridItemSpanScopeImpl.maxLineSpan)
            }
            5 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            6 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            // Sets a fixed accessibility label; ids 10 and 12 set "Loading" the same way.
            7 -> {
                (value as SemanticsPropertyReceiver).contentDescription = "Edit profile"
                Unit
            }
            8 -> {
                value as LazyGridItemSpanScopeImpl
                GridItemSpan(LazyGridItemSpanScopeImpl.maxLineSpan)
            }
            9 -> {
                value as LazyGridItemSpanScopeImpl
                GridItemSpan(LazyGridItemSpanScopeImpl.maxLineSpan)
            }
            10 -> {
                (value as SemanticsPropertyReceiver).contentDescription = "Loading"
                Unit
            }
            11 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            12 -> {
                (value as SemanticsPropertyReceiver).contentDescription = "Loading"
                Unit
            }
            13 -> {
                value as SemanticsPropertyReceiver
                Unit
            }
            14 -> (value as ListingCardUi).id
            15 -> `CameraId$$ExternalSyntheticOutline0`.m(value as Int, "placeholder-")
            // Returns "placeholder" for every Int, so unlike ids 2 and 15 the result does not
            // depend on the argument.
            16 -> {
                value as Int
                "placeholder"
            }
            // Ids 17 to 28, like 5, 6 and 11, only mark the node as a heading.
            17 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            18 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            19 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            20 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            21 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            22 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            23 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            24 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            25 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            26 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            27 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            28 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            else -> (value as MyListingUi).id
        }
    }
}
