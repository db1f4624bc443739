package app.spirit.messenger.ui

import app.relay.storage.AppGraphSchema
import app.spirit.identity.BackupGallery
import app.spirit.identity.ListingDraft
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.Phones
import app.spirit.messenger.data.allListings
import app.spirit.messenger.data.createShop
import app.spirit.messenger.data.saveListing
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.syncOrders
import app.spirit.messenger.data.sellerAction
import app.spirit.messenger.data.deliver
import app.spirit.messenger.data.order
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.PlaceOrderBlock
import androidx.compose.ui.node.LayoutNode
import app.spirit.messenger.MainActivity
import android.app.Activity
import android.content.Intent
import java.io.ByteArrayInputStream
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** The services marketplace walked from the Store tab: a seller's shop and listing, a buyer browsing and reporting. */
@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun has(screen: List<String>, text: String) = assertTrue(screen.toString(), text in screen)

    @Test
    fun aSellerOpensAShopPublishesAServicePausesAndResumesItAndSeesTheDashboard() {
        val app = AppScreens.signedIn(services, "kofi", "+233201239101")
        val a = app.get()
        try {
            tap(a, "Store")
            tap(a, "Services menu")
            has(tap(a, "Sell something"), "Set up your shop")
            type(a, "Shop handle", "kofistitch")
            type(a, "Shop name", "Kofi Stitch")
            tap(a, "Create shop")
            AppScreens.waitFor(a, "Store")
            // With the shop open, the menu offers its listings and selling goes straight to the editor.
            has(tap(a, "Services menu"), "My listings")
            has(tap(a, "Sell something"), "New listing")

            type(a, "Title, e.g. Logo design for small businesses", "Kente shirts")
            tap(a, "Service category")
            tap(a, "Tailoring")
            type(a, "What you offer", "Shirts sewn to your measure.")
            tap(a, "Next")
            // Back on a later step goes to the step before it, the details kept.
            a.composeHost!!.back()
            has(texts(a), "Kente shirts")
            tap(a, "Next")
            type(a, "Price in GH\u20b5, e.g. 250", "250")
            type(a, "Delivery time in days, e.g. 5", "5")
            has(tap(a, "Next"), "5 days")
            tap(a, "I confirm this service follows the Spirit Services rules")
            has(tap(a, "Publish"), "Listing sent")
            tap(a, "Done")

            tap(a, "Services menu")
            has(tap(a, "My listings"), "Live \u00b7 GH\u20b5250.00")
            tap(a, "Kente shirts")
            has(tap(a, "Pause"), "Paused \u00b7 GH\u20b5250.00")
            tap(a, "Kente shirts")
            has(tap(a, "Resume"), "Live \u00b7 GH\u20b5250.00")

            // A buyer on another phone orders the service and pays: the shop made here takes orders.
            buyerPays("ama", "+233201239115", "Kente shirts")
            // The dashboard, opened, pulls the shop's new order.
            tap(a, "Seller dashboard")
            has(AppScreens.waitFor(a, "Kente shirts"), "To release")
            // A second order: the Store home, opened again, pulls it, and My orders counts both.
            buyerPays("efo", "+233201239116", "Kente shirts")
            repeat(2) { a.composeHost!!.back() }
            tap(a, "Chats")
            tap(a, "Store")
            tap(a, "Services menu")
            AppScreens.waitFor(a, "2")
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aBuyerFindsAServiceBySearchOpensItAndReportsIt() {
        val seller = PhoneMarket(
            BackupGallery(services.market.url, Base64.getDecoder().decode(services.market.rootKey), services.market.audience),
            AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "seller.db")), { ByteArray(32) { 7 } }, {},
        )
        runBlocking {
            seller.createShop("tailor_ama", "Ama's Tailoring", "Suits and kaba")
            seller.saveListing(ListingDraft("Kaba and slit", "tailoring", "Made to measure", 5_000, "remote", 3, null, null, emptyList(), null), null, null)
        }
        val app = AppScreens.signedIn(services, "esi", "+233201239102")
        val a = app.get()
        try {
            tap(a, "Store")
            has(type(a, "Search services", "kaba"), "GH\u20b550.00")
            assertTrue("GH\u20b550.00" !in type(a, "Search services", "plumbing"))
            type(a, "Search services", "kaba")

            val detail = tap(a, "GH\u20b550.00")
            has(detail, "Kaba and slit")
            has(detail, "@tailor_ama \u00b7 No reviews yet")

            tap(a, "Report")
            tap(a, "Looks like a scam")
            has(tap(a, "Send report"), "Thank you")
            assertEquals("scam", services.market.reports.single()["reason"])
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aBuyersQuestionFromAListingOpensItsEnquiryChatAndReachesTheSeller() {
        AppScreens.device()
        val seller = Phones.phone(services, "yaw", "+233201239103")
        val orders = seller.features.orders!!
        runBlocking {
            val market = seller.features.market!!
            market.createShop("yaw_fix", "Yaw Fixes", "Phones and radios")
            market.saveListing(ListingDraft("Radio repair", "tailoring", "Old radios made to play", 7_000, "remote", 2, null, null, emptyList(), null), null, null)
            orders.ensureShopChat()
            orders.publishShopChat()
        }
        val app = AppScreens.signedIn(services, "efua", "+233201239104")
        val a = app.get()
        try {
            tap(a, "Store")
            tap(a, "GH\u20b570.00")
            tap(a, "Ask the seller")
            type(a, "", "Is the radio back in a week?")
            val chat = tap(a, "Send")
            has(chat, "Enquiry")
            has(chat, "Is the radio back in a week?")
            // The seller's phone, syncing its order inboxes, finds the question as an unread enquiry.
            val received = runBlocking { orders.syncOrders(); orders.orders() }.single()
            assertEquals("enquiry_seller", received.role)
            assertTrue(received.unread)
        } finally {
            AppScreens.close(app)
        }
    }

    /** A buyer on another phone: orders the listing titled [title] and pays for it with credit bought for it. */
    private fun buyerPays(name: String, number: String, title: String) = runBlocking {
        val buyer = Phones.phone(services, name, number)
        val listing = buyer.features.market!!.allListings().single { it.title == title }
        val wallet = buyer.features.wallet!!
        services.wallet.pay((wallet.buy(listing.price) as WalletClient.Purchase).id)
        wallet.sync()
        val orders = buyer.features.orders!!
        orders.pay(PlaceOrderBlock(listing, orders)()!!)
    }

    /** A seller's phone with a shop taking orders for one service at [price] pesewas. */
    private fun sellerWithService(name: String, number: String, handle: String, title: String, price: Long): AppGraph {
        AppScreens.device()
        val seller = Phones.phone(services, name, number)
        runBlocking {
            seller.features.market!!.createShop(handle, title, "Local work")
            seller.features.market!!.saveListing(ListingDraft(title, "tailoring", "Done by hand, to measure", price, "remote", 3, null, null, emptyList(), null), null, null)
            seller.features.orders!!.ensureShopChat()
            seller.features.orders!!.publishShopChat()
        }
        return seller
    }

    /** [name] signed in with the wallet on and 25.00 ST bought through the checkout. */
    private fun buyerWithCredit(name: String, number: String): ActivityController<MainActivity> {
        val app = AppScreens.signedIn(services, name, number)
        val a = app.get()
        tap(a, "Wallet")
        tap(a, "Turn on wallet")
        tap(a, "Turn on")
        AppScreens.waitFor(a, "Buy credit")
        tap(a, "Buy credit")
        tap(a, "25.00 ST")
        tap(a, "Continue")
        type(a, "App PIN", AppScreens.PIN)
        tap(a, "Confirm")
        AppScreens.waitFor(a, "Confirming your payment…")
        services.wallet.pay(shadowOf(a).nextStartedActivity.data!!.lastPathSegment!!)
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("spirit://wallet/return")))
        AppScreens.waitFor(a, "Done")
        tap(a, "Done")
        return app
    }

    /** From the Store tab: orders the service shown at [price] and pays it with the app PIN; the order's page follows. */
    private fun orderAndPay(a: MainActivity, price: String): List<String> {
        tap(a, "Store")
        tap(a, price)
        tap(a, "Order")
        tap(a, "Continue")
        AppScreens.waitFor(a, "App PIN")
        type(a, "App PIN", AppScreens.PIN)
        tap(a, "Confirm")
        return AppScreens.waitFor(a, "Paid: waiting for the seller")
    }

    @Test
    fun aBuyerOrdersAServiceAndPaysFromTheWalletAndTheSellerReceivesTheOrder() {
        val seller = sellerWithService("kwesi", "+233201239105", "kwesi_sews", "Wedding dress", 1_500)
        val app = buyerWithCredit("adjoa", "+233201239106")
        val a = app.get()
        try {
            // The PIN put off at the listing, the order waits for its payment; its own page pays it.
            tap(a, "Store")
            tap(a, "GH\u20b515.00")
            tap(a, "Order")
            tap(a, "Continue")
            AppScreens.waitFor(a, "App PIN")
            tap(a, "Cancel")
            tap(a, "Back")
            tap(a, "Services menu")
            tap(a, "My orders")
            tap(a, "Wedding dress")
            AppScreens.waitFor(a, "Waiting for your payment")
            tap(a, "Pay")
            tapLast(a, "Pay")
            type(a, "App PIN", AppScreens.PIN)
            tap(a, "Confirm")
            val page = AppScreens.waitFor(a, "Paid: waiting for the seller")
            has(page, "Wedding dress")
            // A line sent before the seller's phone has picked the order up.
            type(a, "Message", "The hem at ankle length, please.")
            tap(a, "Send")
            val orders = seller.features.orders!!
            val sold = runBlocking { orders.syncOrders(); orders.orders() }.single()
            assertEquals("seller" to "Wedding dress", sold.role to sold.title)
            assertEquals("FUNDS_RESERVED", sold.state)
            assertEquals(listOf("The hem at ankle length, please."), runBlocking { orders.order(sold.id) }!!.messages.map { it.text })
            // Once the buyer's phone has the seller's answer, lines go to the order's own inbox: those
            // the seller's phone pulls together keep the order they were sent in.
            appSyncs()
            val lines = (1..6).map { "Fitting on day $it?" }
            for (line in lines) {
                type(a, "Message", line)
                tap(a, "Send")
            }
            val pulled = runBlocking { orders.syncOrders(); orders.order(sold.id) }!!.messages.map { it.text }
            assertEquals(listOf("The hem at ankle length, please.") + lines, pulled)
            // The buyer finds it again under My orders, news or not.
            repeat(2) { a.composeHost!!.back() }
            tap(a, "Services menu")
            has(tap(a, "My orders"), "Wedding dress")
            // A second one costs more than the 10.00 ST left: the listing says why it isn't paid.
            a.composeHost!!.back()
            tap(a, "GH\u20b515.00")
            tap(a, "Order")
            tap(a, "Continue")
            AppScreens.waitFor(a, "App PIN")
            type(a, "App PIN", AppScreens.PIN)
            tap(a, "Confirm")
            AppScreens.waitFor(a, "Not enough Spirit Tokens. Buy credit in the wallet first.")
        } finally {
            AppScreens.close(app)
        }
    }

    /** Taps the last control showing [text]: a confirmation's button drawn over the page's own. */
    private fun tapLast(a: MainActivity, text: String): List<String> {
        fun all(n: LayoutNode): List<LayoutNode> = listOfNotNull(n.takeIf { text in it.texts }) + n.children.flatMap(::all)
        all(a.composeHost!!.root).last().performClick()
        return texts(a)
    }

    /** The app's phone syncing in the background, as its messenger does. */
    private fun appSyncs() = runBlocking { AppGraph.current("relay.db")!!.messenger.sync { true } }

    @Test
    fun aDeliveredOrderIsAcceptedByTheBuyerReleasedToTheSellerAndReviewed() {
        val seller = sellerWithService("kojo", "+233201239107", "kojo_prints", "Poster print", 1_200)
        val app = buyerWithCredit("akua", "+233201239108")
        val a = app.get()
        try {
            orderAndPay(a, "GH\u20b512.00")
            val orders = seller.features.orders!!
            runBlocking {
                orders.syncOrders()
                val id = orders.orders().single().id
                orders.sellerAction(id, "accept")
                orders.sellerAction(id, "start")
                orders.deliver(id, null)
            }
            appSyncs()
            AppScreens.waitFor(a, "Accept delivery")
            tap(a, "Accept delivery")
            tapLast(a, "Accept delivery")
            has(AppScreens.waitFor(a, "Write a review"), "Completed")
            // The seller's phone takes the released payment, less the market's fee.
            val balance = runBlocking { orders.refreshShopOrders(); orders.autoRelease(); seller.features.wallet!!.balance() } as WalletEngine.Balance
            assertEquals(1_100L, balance.total)

            tap(a, "Write a review")
            AppScreens.waitFor(a, "Post review")
            tap(a, "5 stars")
            type(a, "Your review (optional)", "Sharp colours, on time.")
            has(tap(a, "Post review"), "Thanks for your review")
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aBuyerReportsAProblemOnAnAcceptedOrderAndSendsEvidenceToSpiritSupport() {
        val seller = sellerWithService("yaa", "+233201239109", "yaa_bakes", "Birthday cake", 1_400)
        val app = buyerWithCredit("nana", "+233201239110")
        val a = app.get()
        try {
            orderAndPay(a, "GH\u20b514.00")
            val orders = seller.features.orders!!
            val id = runBlocking { orders.syncOrders(); orders.orders().single().id.also { orders.sellerAction(it, "accept") } }
            appSyncs()
            AppScreens.waitFor(a, "Accepted by the seller")
            tap(a, "Report a problem")
            tap(a, "I didn't receive it")
            has(tap(a, "Report the problem"), "Sent to Spirit Support")
            tap(a, "Done")
            tap(a, "Add evidence")
            type(a, "What happened? (optional)", "The cake never came on the day.")
            // A file picked on the form goes with the statement.
            val photo = Uri.parse("content://docs/empty-table")
            shadowOf(a.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
            tap(a, "Add a photo or file")
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
            has(texts(a), "Attached: file")
            has(tap(a, "Send to Spirit Support"), "3 sent to Spirit Support")
            assertEquals(listOf("item", "item", "manifest"), services.market.evidence.getValue(id).map { it["kind"] })
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun theStoreHomeSortsShowsAServicePublishedMeanwhileAndItsBarOpensTheOtherTabs() {
        val seller = sellerWithService("kobby", "+233201239111", "kobby_paints", "House painting", 3_300)
        val app = AppScreens.signedIn(services, "esinam", "+233201239112")
        val a = app.get()
        try {
            tap(a, "Store")
            tap(a, "Newest")
            has(tap(a, "Lowest price first"), "Lowest price")
            tap(a, "GH\u20b533.00")
            runBlocking { seller.features.market!!.saveListing(ListingDraft("Gate painting", "tailoring", "Gates and rails painted", 3_500, "remote", 2, null, null, emptyList(), null), null, null) }
            // Back on the Store home, the listings are fetched again.
            tap(a, "Back")
            has(texts(a), "GH\u20b535.00")
            has(tap(a, "Wallet"), "Turn on wallet")
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aBuyersFollowUpReachesTheSellerAndBackLeavesTheEnquiry() {
        val seller = sellerWithService("abla", "+233201239113", "abla_braids", "Braiding", 3_700)
        val app = AppScreens.signedIn(services, "fiifi", "+233201239114")
        val a = app.get()
        try {
            tap(a, "Store")
            tap(a, "GH\u20b537.00")
            tap(a, "Ask the seller")
            type(a, "", "Can you come on Saturday?")
            tap(a, "Send")
            // A second question before the seller has answered.
            type(a, "Message", "Or Sunday morning?")
            tap(a, "Send")
            val orders = seller.features.orders!!
            val enquiry = runBlocking { orders.syncOrders(); orders.orders() }.single()
            assertEquals("Braiding", enquiry.title)
            val lines = runBlocking { orders.order(enquiry.id) }!!.messages.map { it.text }
            assertEquals(listOf("Can you come on Saturday?", "Or Sunday morning?"), lines)
            // Back leaves the enquiry for the listing, and stays there.
            has(tap(a, "Back"), "Ask the seller")
            has(texts(a), "Ask the seller")
        } finally {
            AppScreens.close(app)
        }
    }
}
