/*
 * An onGloballyPositioned callback that writes the laid-out node's height, in pixels, into the
 * state it holds, so the content around it can size itself to that node.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

class MutableStateCallback(private val state: MutableState<*>, private val kind: Byte) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(coordinates: Any?) {
        (state as MutableState<Any?>).value = (coordinates as LayoutCoordinates).size.height
    }
}
