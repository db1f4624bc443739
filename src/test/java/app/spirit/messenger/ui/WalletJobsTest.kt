package app.spirit.messenger.ui

import android.os.Looper
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.relay.storage.PinGuard
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.PhoneWallet
import app.spirit.messenger.data.Phones
import app.spirit.ui.screens.wallet.BuyStep
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import app.spirit.messenger.AppScreens
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.services.LocalServices

/** The wallet's jobs: turning it on and redeeming from the Wallet tab, and the Buy screen's view model. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    /** Runs the main looper (where the view model's coroutines live) until [done] holds. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aCheckoutPaidInTheBrowserEndsTheBuyWithTheCreditHeldOnceTheAppIsBack() {
        run {
            val context = RuntimeEnvironment.getApplication()
            val db = AppGraphSchema.open(File(context.filesDir, "buyer.db"))
            val engine = WalletEngine(
                WalletClient(ReadCapability(services.wallet.url, 7), ReadCapability(services.payouts.url, 7)),
                PinGuard(db, 28),
                Base64.getDecoder().decode(services.walletKeylist.spkiBase64),
            )
            val wallet = PhoneWallet(db, engine)
            val vm = BuyViewModel(wallet, AppSession(context, OrderRules.fromBuild()!!)) {}
            // The operator's payment methods replace the screen's first guess once its settings load.
            await { vm.state.value.paymentChannels == listOf("mobile_money", "card") }
            assertTrue(vm.state.value.available)

            val purchase = runBlocking { wallet.buy(2_500) } as WalletClient.Purchase
            vm.purchaseId = purchase.id
            services.wallet.pay(purchase.id)
            vm.onReturned()
            await { vm.state.value.step == BuyStep.Done }
            assertEquals(2_500L, runBlocking { wallet.total() })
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
            val on = AppScreens.tap(activity, "Turn on")
            assertTrue(on.toString(), "Buy credit" in on && "Turn on wallet" !in on)

            AppScreens.tap(activity, "Redeem")
            AppScreens.type(activity, "Amount in ST", "25")
            AppScreens.type(activity, "Mobile money number", "024 123 4567")
            val refused = AppScreens.tap(activity, "Check")
            assertTrue(refused.toString(), "You can redeem up to 0.00 ST now." in refused)
        } finally {
            AppScreens.close(app)
        }
    }
}
