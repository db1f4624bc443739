/*
 * Holds one MutableState and a classId, and acts as a no-argument callback whose behavior is
 * picked by classId on each invoke. Most ids write a fixed true, false or null into the state, or
 * flip a stored Boolean. Ids 1 to 7 instead read the state as a builder lambda, a factory, a
 * Boolean or layout coordinates, and return a value derived from it. The state is typed Any?, so
 * each branch casts it, and the caller must pair each id with a state of the matching type or the
 * cast throws ClassCastException.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Single erased invoke class for many () -> Any? lambdas (SpiritAppKt). classId
 * selects the operation; captured fields become constructor args.
 */
class SpiritAppLambda0(
    val state: MutableState<Any?>,
    val classId: Byte,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Dispatch is on the Byte widened to Int. Ids 0 to 28 have their own branch, and any other
        // id falls to else, which writes false just as id 0 does.
        return when (classId.toInt()) {
            0 -> {
                // Branches that assign yield Unit as the result, so only ids 1 to 7 return a
                // meaningful value.
                state.value = false
            }

            1 -> {
                // Ids 1 and 2 wrap the stored builder lambda in a new interval content object on
                // every call. Nothing is cached, so each invoke returns a fresh instance.
                LazyListIntervalContent(
                    state.value as LazyListScope.() -> Unit,
                )
            }

            2 -> {
                LazyGridIntervalContent(
                    state.value as LazyGridScope.() -> Unit,
                )
            }

            // Runs the stored factory and returns the item provider it builds.
            3 -> {
                (state.value as () -> LazyLayoutItemProvider)()
            }

            4 -> {
                state.value as Boolean
            }

            5 -> {
                // Ids 5 to 7 return the stored coordinates, and throw IllegalStateException while
                // the state still holds null.
                checkNotNull(state.value as LayoutCoordinates?)
            }

            6 -> {
                checkNotNull(state.value as LayoutCoordinates?)
            }

            7 -> {
                checkNotNull(state.value as LayoutCoordinates?)
            }

            8 -> {
                state.value = false
            }

            9 -> {
                state.value = false
            }

            10 -> {
                state.value = false
            }

            11 -> {
                state.value = false
            }

            12 -> {
                state.value = false
            }

            13 -> {
                state.value = false
            }

            14 -> {
                state.value = false
            }

            15 -> {
                state.value = false
            }

            16 -> {
                state.value = false
            }

            17 -> {
                // Toggles the stored value: true becomes false and false becomes true. A null or
                // non-Boolean value throws at the cast instead of being read as false.
                state.value = !(state.value as Boolean)
            }

            18 -> {
                state.value = true
            }

            19 -> {
                state.value = true
            }

            20 -> {
                state.value = false
            }

            21 -> {
                state.value = !(state.value as Boolean)
            }

            22 -> {
                state.value = !(state.value as Boolean)
            }

            23 -> {
                state.value = !(state.value as Boolean)
            }

            24 -> {
                state.value = false
            }

            25 -> {
                // The only branch that clears the state to null rather than writing a Boolean.
                state.value = null
            }

            26 -> {
                state.value = true
            }

            27 -> {
                state.value = true
            }

            28 -> {
                state.value = false
            }

            else -> {
                state.value = false
            }
        }
    }
}
