/*
 * A one-argument route callback over a controller and one more capture, picked by classId: 2 opens
 * a tile of a public profile's gallery in the viewer, with the profile id as its owner.
 */
package app.spirit.messenger.variant

import androidx.navigation.NavController

class VariantRouteAction(private val controller: NavController, private val capture: Any?, private val classId: Byte) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId.toInt()) {
            2 -> controller.navigate("gallery/view/$capture/$p1")
            else -> throw UnsupportedOperationException("VariantRouteAction $classId has no body here")
        }
    }
}
