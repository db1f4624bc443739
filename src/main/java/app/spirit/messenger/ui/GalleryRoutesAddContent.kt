/*
 * Supplies the destination content for adding or opening a gallery item by forwarding the
 * controller, the gallery and the callback to AddRoute. Branch 0 always passes a null id, while
 * the other branch passes the entry's "id" argument.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.PhoneGallery

// dummy selects the route: 0 adds a new item, otherwise the item named by the "id" argument is used.
class GalleryRoutesAddContent(
    private val controller: NavHostController,
    private val gallery: PhoneGallery,
    private val callback: Function0<Unit>,
    private val dummy: Byte
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScopeImpl, entry: NavBackStackEntry, composer: GapComposer, changed: Int) {
        when (dummy.toInt()) {
            0 -> {
                AddRoute(this.controller, this.gallery, null, this.callback)
            }

            else -> {
                // If the entry has no arguments or no "id" string, nothing is composed for this
                // destination.
                val arguments = entry.arguments
                var id: String?
                if (arguments != null) {
                    id = arguments.getString("id")
                } else {
                    id = null
                }
                if (id != null) {
                    AddRoute(this.controller, this.gallery, id, this.callback)
                }
            }
        }
    }
}
