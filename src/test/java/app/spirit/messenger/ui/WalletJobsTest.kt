package app.spirit.messenger.ui

import android.content.Intent
import android.net.Uri
import app.spirit.messenger.AppScreens
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.Phones
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.services.LocalServices

/** The wallet's jobs from the Wallet tab: buying credit through the checkout, turning the wallet on, redeeming. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Test
    fun creditBoughtFromTheWalletTabIsHeldOnceTheCheckoutIsPaidAndTheAppIsBack() {
        val app = AppScreens.signedIn(services, "yaw", "+233201230032")
        val activity = app.get()
        val phone = AppGraph.current("relay.db")!!
        runBlocking { phone.messenger.enableBackup("amber river lantern".toCharArray()) }
        try {
            AppScreens.tap(activity, "Wallet")
            AppScreens.tap(activity, "Turn on wallet")
            AppScreens.tap(activity, "Turn on")
            AppScreens.waitFor(activity, "Buy credit")
            AppScreens.tap(activity, "Buy credit")
            // The price shown is the operator's: 25.00 ST and its 1.5% fee.
            assertTrue("You'll pay GH₵25.38" in AppScreens.tap(activity, "25.00 ST"))
            AppScreens.tap(activity, "Continue")
            AppScreens.type(activity, "App PIN", AppScreens.PIN)
            AppScreens.tap(activity, "Confirm")
            AppScreens.waitFor(activity, "Confirming your payment…")
            // The checkout page opened in the browser; it is paid there, and the deep link brings the app back.
            val checkout = shadowOf(activity).nextStartedActivity.data!!
            services.wallet.pay(checkout.lastPathSegment!!)
            app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("spirit://wallet/return")))
            AppScreens.waitFor(activity, "Ready to spend now; can be redeemed to mobile money after 72 hours.", substring = true)
            val home = AppScreens.tap(activity, "Done")
            assertTrue(home.toString(), "25.00 ST" in home && "Buy credit" in home)

            // The credit is backed up by a sync round once the wallet's wait before a backup (2 to 10 minutes) has passed.
            val before = services.backup.backups.values.map { it.blob }.toSet()
            phone.features.wallet!!.db.saveSetting("wallet_backup_not_before", (System.currentTimeMillis() - 1).toString())
            val sync = thread { runBlocking { phone.messenger.sync { true } } }
            while (sync.isAlive) AppScreens.texts(activity)
            assertTrue(services.backup.backups.values.any { it.blob !in before })
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun theWalletTurnsOnFromItsTabAndRedeemRefusesMoreThanIsRedeemable() {
        val app = AppScreens.signedIn(services, "abena", "+233201230031")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Wallet")
            val confirm = AppScreens.tap(activity, "Turn on wallet")
            assertTrue(confirm.toString(), "Turn on the wallet?" in confirm)
            AppScreens.tap(activity, "Turn on")
            val on = AppScreens.waitFor(activity, "Buy credit")
            assertTrue(on.toString(), "Turn on wallet" !in on)
            // The open page reads the wallet without changing it (each change reloads the page).
            val changes = AppGraph.current("relay.db")!!.features.wallet!!.changes.value
            repeat(5) { AppScreens.texts(activity) }
            assertEquals(changes, AppGraph.current("relay.db")!!.features.wallet!!.changes.value)

            AppScreens.tap(activity, "Redeem")
            AppScreens.type(activity, "Amount in ST", "25")
            AppScreens.type(activity, "Mobile money number", "024 123 4567")
            AppScreens.tap(activity, "Check")
            AppScreens.waitFor(activity, "You can redeem up to 0.00 ST now.")
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun creditRedeemsToMobileMoneyOnceItsWaitHasPassed() {
        val app = AppScreens.signedIn(services, "kwabena", "+233201230033")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Wallet")
            AppScreens.tap(activity, "Turn on wallet")
            AppScreens.tap(activity, "Turn on")
            AppScreens.waitFor(activity, "Buy credit")
            AppScreens.tap(activity, "Buy credit")
            AppScreens.tap(activity, "25.00 ST")
            AppScreens.tap(activity, "Continue")
            AppScreens.type(activity, "App PIN", AppScreens.PIN)
            AppScreens.tap(activity, "Confirm")
            AppScreens.waitFor(activity, "Confirming your payment…")
            services.wallet.pay(shadowOf(activity).nextStartedActivity.data!!.lastPathSegment!!)
            app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("spirit://wallet/return")))
            AppScreens.waitFor(activity, "Done")
            AppScreens.tap(activity, "Done")

            // Four days on, for the operator and the phone alike: the credit has matured.
            val later = { System.currentTimeMillis() + 4 * 86_400_000L }
            services.wallet.clock = later
            val phone = AppGraph.current("relay.db")!!
            phone.features.wallet!!.engine.clock = later
            // The phone's next sync, in the background, takes its vouchers through their upkeep.
            val sync = thread { runBlocking { phone.messenger.sync { true } } }
            while (sync.isAlive) AppScreens.texts(activity)
            AppScreens.tap(activity, "Redeem")
            AppScreens.waitFor(activity, "Redeemable now: 25.00 ST")
            AppScreens.type(activity, "Amount in ST", "20")
            AppScreens.type(activity, "Mobile money number", "024 123 4567")
            AppScreens.tap(activity, "Check")
            // The payout service names the recipient it resolved the number to.
            assertTrue("To MTN 024****567" in AppScreens.waitFor(activity, "You receive GH\u20b518.80"))
            AppScreens.tap(activity, "Redeem")
            AppScreens.type(activity, "App PIN", AppScreens.PIN)
            AppScreens.tap(activity, "Confirm")
            AppScreens.waitFor(activity, "Sent. The money is on its way.")
            AppScreens.tap(activity, "Back")
            AppScreens.waitFor(activity, "Being sent to MTN 024****567")
            // The wallet page, opened again, syncs the wallet: the operator has paid the redemption out.
            AppScreens.tap(activity, "Chats")
            AppScreens.tap(activity, "Wallet")
            AppScreens.waitFor(activity, "Sent: GH\u20b518.80 received")
        } finally {
            services.wallet.clock = System::currentTimeMillis
            AppScreens.close(app)
        }
    }
}
