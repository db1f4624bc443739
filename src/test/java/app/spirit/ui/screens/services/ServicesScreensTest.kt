package app.spirit.ui.screens.services

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesScreensTest {
    @Test
    fun orderAsksBeforeCancellingAndConfirms() {
        var confirmed = 0
        val ui = OrderDetailUi(
            loading = false, title = "Logo design", alias = "Seller K7", price = "120.00 ST",
            facts = listOf("Delivery" to "3 days"), confirming = OrderActionUi("cancel", "Cancel order", false),
        )
        val actions = OrderDetailActions(
            {}, {}, { confirmed++ }, {}, {}, {}, {}, {}, {}, {}, {}, null, {}, {}, {}, {}, {}, {}, {}, {},
        )
        val host = ComposeHost()
        host.setContent { SpiritTheme { OrderDetailScreen(ui, actions) } }
        val texts = host.texts()
        assertTrue(texts.contains("Logo design"))
        assertTrue(texts.contains("120.00 ST"))
        assertTrue(texts.contains("3 days"))
        assertTrue(texts.contains("Cancel order?"))
        assertTrue(texts.contains("The order is cancelled. Any Spirit Tokens paid for it come back to you."))
        host.click("Cancel order")
        assertEquals(1, confirmed)
    }
}
