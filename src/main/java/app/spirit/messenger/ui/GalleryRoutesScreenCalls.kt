/*
 * The gallery routes' screens in the calling form of compiled code (a nullable modifier, then the
 * composer and its change flags), as GalleryRoutesScreenContent calls them; a null modifier is
 * the screen's default.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.services.DashboardRowUi
import app.spirit.ui.screens.services.SellerDashboardUi
import app.spirit.ui.screens.profile.GalleryScreen as GalleryScreenContent
import app.spirit.ui.screens.services.SellerDashboardScreen as SellerDashboardContent

fun GalleryScreen(ui: GalleryUi, actions: GalleryActions, modifier: Modifier?, composer: Composer, changed: Int) =
    GalleryScreenContent(ui, actions, modifier ?: Modifier)

fun SellerDashboardScreen(ui: SellerDashboardUi, onBack: () -> Unit, onOpen: (DashboardRowUi) -> Unit, modifier: Modifier?, composer: Composer, changed: Int) =
    SellerDashboardContent(ui, onBack, onOpen, modifier ?: Modifier)
