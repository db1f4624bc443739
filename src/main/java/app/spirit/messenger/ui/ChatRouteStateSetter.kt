/*
 * Fits many Compose state writes into one `(Any?) -> Any?` callback shape. The argument is cast to
 * the type that each classId expects, so a wrong type throws ClassCastException rather than
 * storing a bad value.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import app.spirit.ui.screens.profile.ProfileSection

/**
 * One-line `MutableState` writers. Most store the value passed in; 0, 6 and 7
 * latch `true` on a `true` argument, 8 and 9 on the shop section, and 1 and 2
 * call the function held in the state.
 */
internal class ChatRouteStateSetter(
    private val state: MutableState<Any?>,
    private val classId: Byte,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        val shop = ProfileSection.Shop
        when (classId.toInt()) {
            // A false argument leaves the state unchanged, so once true it stays true until
            // something else resets it.
            0 -> {
                if (p1 as Boolean) state.value = true
            }

            // Only this branch returns a value, the Float that the stored function gives for p1.
            // Every other branch returns Unit.
            1 -> return (state.value as (Float) -> Float)(p1 as Float)
            2 -> (state.value as (Offset) -> Unit)(p1 as Offset)
            3 -> state.value = p1 as LayoutCoordinates
            4 -> state.value = p1 as LayoutCoordinates
            5 -> state.value = p1 as LayoutCoordinates
            6 -> if (p1 as Boolean) state.value = true
            7 -> if (p1 as Boolean) state.value = true
            // Any section other than Shop leaves the state as it is.
            8 -> if ((p1 as ProfileSection) == shop) state.value = true
            9 -> if ((p1 as ProfileSection) == shop) state.value = true
            10 -> state.value = p1 as String
            // Ids 10 and 11 store a String. Every id above 11 falls to the last branch and stores
            // the argument as a ProfileSection.
            11 -> state.value = p1 as String
            else -> state.value = p1 as ProfileSection
        }
        return Unit
    }
}
