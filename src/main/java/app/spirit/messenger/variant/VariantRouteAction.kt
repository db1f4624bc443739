/*
 * A one-argument route callback over a controller and one more capture, picked by classId: 2 opens
 * a tile of a public profile's gallery in the viewer, with pub- and the profile id as its owner.
 */
package app.spirit.messenger.variant

import androidx.navigation.NavController
import app.spirit.ui.screens.profile.GalleryTileUi

class VariantRouteAction(private val controller: NavController, private val capture: Any?, private val classId: Byte) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId.toInt()) {
            2 -> controller.navigate("gallery/view/pub-$capture/" + (p1 as GalleryTileUi).id)
            else -> throw UnsupportedOperationException("VariantRouteAction $classId has no body here")
        }
    }
}
