package app.spirit.messenger.data

import android.os.Looper
import app.relay.storage.AppGraphSchema
import app.spirit.identity.BackupGallery
import app.spirit.identity.ListingDraft
import app.spirit.messenger.ui.CategoryRequestViewModel
import app.spirit.messenger.ui.ScanRouteAction
import app.spirit.ui.screens.services.CategoryRequestUi
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.services.LocalServices

/** The services marketplace as a phone's market sees it: opening a shop, listing, browsing the signed catalogue. */
@RunWith(RobolectricTestRunner::class)
class MarketJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = LocalServices.start() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun market(name: String, audience: String = services.market.audience) = PhoneMarket(
        BackupGallery(services.market.url, Base64.getDecoder().decode(services.market.rootKey), audience),
        AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "$name.db")), { ByteArray(32) { 7 } }, {},
    )

    @Test
    fun aShopOpenedOnThePhoneListsAServiceThatTheCatalogueThenShows() = runBlocking {
        val market = market("seller")
        assertNull(market.shop())
        market.createShop("tailor_kofi", "Kofi's Tailoring", "Suits and kaba")
        assertEquals("tailor_kofi", market.shop()!!.handle)

        val draft = ListingDraft("Kaba and slit", "tailoring", "Made to measure", 5_000, "remote", 3, null, null, emptyList(), null)
        val (id, _) = market.saveListing(draft, null, null)

        val listed = market("buyer").listing(id)!!
        assertEquals("Kaba and slit", listed.title)
        assertEquals("Kofi's Tailoring", listed.shop.name)
        assertEquals(5_000L, listed.price)
        // Tailoring sits in the "home" group, so the listing shows there.
        assertTrue(market("buyer2").listings(market.policy(false).groups.first { it.id == "home" }).any { it.id == id })
        // A catalogue checked for another app is refused, so the market counts as unavailable.
        assertTrue(runCatching { market("other", "another-app").allListings() }.exceptionOrNull() is MarketUnavailableException)
    }

    @Test
    fun aCategoryRequestSentFromItsFormReachesTheMarketForReview() {
        val model = CategoryRequestViewModel(market("asker"))
        model.state.value = CategoryRequestUi("Drone filming", "Aerial video of weddings", "", "Photographers here get asked for it", false, false, null)
        // The form's send button: the screens' action hub, id 5, bound to the view model.
        ScanRouteAction(0, model, CategoryRequestViewModel::class.java, "onSubmit", "onSubmit()V", 0, 5).invoke()
        repeat(250) { if (!model.state.value.sent) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(model.state.value.toString(), model.state.value.sent)
        assertEquals("Drone filming", services.market.categoryRequests.single()["name"])
    }
}
