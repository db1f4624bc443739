/*
 * Acts as a no-argument callback that navigates to the public page held by FindContactViewModel.
 * classId 0 opens the profile gallery, and any other value opens the shop's provider page.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.variant.VariantPublicProfiles

import kotlin.jvm.functions.Function0

internal class PublicProfileNavigation(
    private val model: FindContactViewModel,
    private val publicProfiles: VariantPublicProfiles,
    private val classId: Byte
) : Function0<Unit> {
    override fun invoke() {
        when (classId.toInt()) {
            //To Profile
            0 -> {
                // A null profile id skips navigation; an id of 42 gives the route
                // "gallery/public/42".
                model.publicProfileId?.let { publicProfiles.host.nav.navigate("gallery/public/$it") }
            }
            //To Shop
            else -> {
                // A null shop id also does nothing; an id of 7 gives "services/provider/7".
                model.publicShopId?.let { publicProfiles.host.nav.navigate("services/provider/$it") }
            }
        }

    }

}
