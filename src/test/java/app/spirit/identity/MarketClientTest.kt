package app.spirit.identity

import app.relay.crypto.ShopKey
import app.relay.crypto.native_.CryptoAccount
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.spirit.messenger.data.MarketUnavailableException
import app.spirit.messenger.data.PhoneMarket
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
import stubs.services.LocalServices

/** The market client and the phone's market against the local market service. */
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

    @Test
    fun thePolicyIsTakenOnlyAsTheRootSignedItForThisApp() = runBlocking {
        val db = AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "market.db"))
        fun phone(audience: String) = PhoneMarket(
            BackupGallery(services.market.url, Base64.getDecoder().decode(services.market.rootKey), audience), db, { null }, {},
        )
        val market = phone(services.market.audience)
        val policy = market.policy(false)
        assertEquals("tailoring", policy.category("hair")!!.parent)
        assertEquals(32, policy.dispute.supportPublicKey.size)

        assertTrue(runCatching { phone("another-app").policy(true) }.exceptionOrNull() is MarketUnavailableException)
        val envelope = market.client.policyEnvelope()
        assertTrue(market.check(envelope, "policy", "policy") is MarketBundles.Verdict.Ok)
        val forged = envelope.replace("Tailoring", "Tailorinj")
        assertEquals(MarketBundles.Verdict.Refused("bad_signature"), market.check(forged, "policy", "policy"))
        assertEquals(MarketBundles.Verdict.Refused("wrong_bundle"), market.check(envelope, "catalog", "policy"))
    }
}
