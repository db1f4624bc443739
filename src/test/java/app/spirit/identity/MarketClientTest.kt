package app.spirit.identity

import app.relay.crypto.ShopKey
import app.relay.crypto.native_.CryptoAccount
import app.relay.network.ReadCapability
import app.spirit.messenger.data.PhoneMarket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.LocalServices

/** A shop made through the market client reads its listings back, each listing's video as the market keeps it. */
@RunWith(RobolectricTestRunner::class)
class MarketClientTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = LocalServices.start() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Test
    fun myShopReadsEachListingsVideoAndDropsOnlyABadVideo() = runBlocking {
        var last = 0L
        val client = MarketClient(ReadCapability(services.market.url, 8), { last }, { last = it })
        val key = ShopKey(CryptoAccount.generate())
        val id = client.createShop("tailor_ama", "Ama's Tailoring", "", PhoneMarket.Stored("", "tailor_ama", key), System.currentTimeMillis())
        val shop = PhoneMarket.Stored(id, "tailor_ama", key)
        val video = ListingVideo(0, "a".repeat(64), "b".repeat(64))
        fun draft(title: String, video: ListingVideo) = ListingDraft(title, "tailoring", "Made to measure", 5_000, "remote", 3, null, null, emptyList(), video)
        val good = client.createListing(id, shop, draft("Kaba and slit", video)).first
        val bad = client.createListing(id, shop, draft("Agbada", ListingVideo(0, "not-a-hash", "b".repeat(64)))).first

        val listings = client.myShop(id, shop).listings.map { it as MyListing }.associateBy { it.id }
        assertEquals(video, listings.getValue(good).live!!.video)
        assertEquals("Agbada", listings.getValue(bad).live!!.title)
        assertNull(listings.getValue(bad).live!!.video)
    }
}
