package app.spirit.ui.screens.services

import androidx.compose.runtime.ComposeHost
import androidx.compose.runtime.currentComposer
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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

    @Test
    fun myListingSheetPausesTheChosenListing() {
        val paused = mutableListOf<String>()
        val listing = MyListingUi("L1", "Logo design", "Live", ListingTone.Positive, null, false, true, false, false, null, "120.00 ST", null, false)
        val ui = MyListingsUi(loading = false, shopHandle = "kofi", listings = listOf(listing))
        val none = { _: String -> }
        val actions = MyListingsActions({}, {}, none, { id: String -> paused += id }, none, none, {}, {}, {})
        val host = ComposeHost()
        host.setContent { SpiritTheme { MyListingsScreen(ui, actions) } }
        host.click("Logo design")
        assertTrue(host.texts().contains("Pause"))
        host.click("Pause")
        assertEquals(listOf("L1"), paused)
    }

    @Test
    fun categoryChooserReportsTheChosenCategoryAndSkipsDisabledOnes() {
        val chosen = mutableListOf<String>()
        val ui = ListingEditorUi(
            EditorStep.Details, false, "", null,
            listOf(CategoryOptionUi("design", "Design", true, null), CategoryOptionUi("legal", "Legal", false, "Not offered yet")),
            true, "", emptyList(), 4, false, null, emptyList(), false, null, emptyList(), "", "", false, false, false, null, null, 60, 500,
            null, null, false,
        )
        val none = {}
        val actions = ListingEditorActions(
            none, {}, none, { chosen += it }, none, none, {}, none, {}, {}, none, {}, {}, {}, {}, {}, none, none, none, none, none, none,
        )
        val host = ComposeHost()
        host.setContent { SpiritTheme { ServicesScreensKtExternalSyntheticLambda21(ui, actions, 1)(currentComposer, 0) } }
        assertTrue(host.texts().contains("Other / Request a category"))
        assertThrows(AssertionError::class.java) { host.click("Legal") }
        host.click("Design")
        assertEquals(listOf("design"), chosen)
    }
}
