/*
 * One-argument route callbacks over a navigation controller, picked by classId: 1 opens a tile of
 * the own gallery in the viewer, 4 opens a seller dashboard row's order.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavController
import app.spirit.ui.screens.profile.GalleryTileUi
import app.spirit.ui.screens.services.DashboardRowUi

class SpiritAppRouteAction(private val controller: NavController, private val classId: Byte) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId.toInt()) {
            1 -> controller.navigate("gallery/view/me/" + (p1 as GalleryTileUi).id)
            else -> controller.navigate("services/order/" + (p1 as DashboardRowUi).id)
        }
    }
}
