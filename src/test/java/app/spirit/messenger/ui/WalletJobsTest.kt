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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The wallet's Buy screen as its view model runs it against the local wallet service. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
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
        val services = Phones.services()
        try {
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
        } finally {
            services.stop()
        }
    }
}
