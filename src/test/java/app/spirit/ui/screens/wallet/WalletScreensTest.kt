package app.spirit.ui.screens.wallet

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {
    @Test
    fun homeShowsTheBalanceAndConfirmsTurningOn() {
        var confirmed = 0
        val state = WalletUiState(
            false, false, 123_456L, 100_000L, 23_456L, 48L, true, false,
            listOf(WalletActivityUi("a1", "Bought credit", "Done")), null, true, false,
        )
        val actions = WalletActions({}, { confirmed++ }, {}, {}, {}, {}, 0.toByte())
        val host = ComposeHost()
        host.setContent { SpiritTheme { WalletHomeScreen(state, actions, {}, selectedTab = 0, badgeCount = 0) } }
        val texts = host.texts()
        assertTrue(texts.contains("1234.56 ST"))
        assertTrue(texts.contains("≈ GH₵1234.56"))
        assertTrue(texts.contains("Bought credit"))
        assertTrue(texts.any { it.startsWith("In the waiting period: 234.56 ST (redeemable 48–72 hours") })
        host.click("Turn on")
        assertEquals(1, confirmed)
    }

    @Test
    fun redeemPinStepShowsTheQuoteAndConfirms() {
        var confirmed = 0
        val state = RedeemUiState(
            5_000L, 0L, "50", "0240000000", "MTN", QuoteUi(5_000L, 100L, 50L, 4_850L), null,
            RedeemStep.Pin, "123456", null, false, true, null,
        )
        val actions = RedeemActions({}, {}, {}, {}, {}, {}, {}, { confirmed++ }, {}, {})
        val host = ComposeHost()
        host.setContent { SpiritTheme { RedeemScreen(state, actions) } }
        val texts = host.texts()
        assertTrue(texts.contains("You receive GH₵48.50"))
        assertTrue(texts.contains("Redeem 50.00 ST; you receive GH₵48.50."))
        host.click("Confirm")
        assertEquals(1, confirmed)
    }
}
