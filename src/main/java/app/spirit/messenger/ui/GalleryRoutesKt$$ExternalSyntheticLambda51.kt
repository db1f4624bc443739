/*
 * The top bar of the protected item's set-up prompt: names the page and goes back on the nav
 * controller.
 */
@file:JvmName("GalleryRoutesExternalSyntheticLambda51Kt")

package app.spirit.messenger.ui

import androidx.navigation.NavHostController
import app.spirit.ui.components.SpiritTopBar

class `GalleryRoutesKt$$ExternalSyntheticLambda51`(private val controller: NavHostController, private val kind: Byte) : () -> Unit {
    override fun invoke() {
        SpiritTopBar("Protected item", onBack = { controller.popBackStack() })
    }
}
