package app.spirit.ui.screens

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.screens.contacts.ChatRowUi
import app.spirit.ui.screens.contacts.ChatsScreen
import app.spirit.ui.screens.contacts.ChatsUiState
import app.spirit.ui.screens.contacts.FindContactScreen
import app.spirit.ui.screens.contacts.FindContactUiState
import app.spirit.ui.screens.contacts.FoundContactUi
import app.spirit.ui.screens.contacts.RequestKind
import app.spirit.ui.screens.contacts.RequestUi
import app.spirit.ui.screens.contacts.RequestsScreen
import app.spirit.ui.screens.contacts.RequestsUiState
import app.spirit.ui.screens.contacts.UpdateCardUi
import app.spirit.ui.screens.profile.ContactGalleryActions
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsScreensTest {
    private fun row(id: String, name: String) = ChatRowUi(id, name, "see you at 8", "12:04", 2, false, null, false)

    @Test
    fun chatsShowTheirRowsFilterBySearchAndOpenTheTappedChat() {
        val opened = ArrayList<String>()
        val host = ComposeHost()
        host.setContent {
            SpiritTheme {
                ChatsScreen(
                    ChatsUiState(listOf(row("c1", "ama"), row("c2", "kofi")), 1, 4, 0, false),
                    { opened += it }, {}, {}, {}, onInvite = {}, updateCard = null, onInstallUpdate = {}, onDismissUpdate = {},
                    onCheckBackup = {}, onBackupLater = {}, onDismissBackup = {},
                )
            }
        }
        val texts = host.texts()
        assertTrue(texts.containsAll(listOf("Chats", "Requests (1)", "@ama", "@kofi", "see you at 8")))
        host.click("@kofi")
        assertEquals(listOf("c2"), opened)
        host.typeText("Search by username", "am")
        assertTrue(host.texts().contains("@ama"))
        assertFalse(host.texts().contains("@kofi"))
    }

    @Test
    fun requestsAnswerTheRequestTheyShow() {
        val accepted = ArrayList<String>()
        var askedDeclineAll = 0
        val state = RequestsUiState(
            listOf(RequestUi("r1", "esi", RequestKind.IncomingVerified), RequestUi("r2", "yaw", RequestKind.IncomingDeferred), RequestUi("r3", "abena", RequestKind.OutgoingWaiting)),
            null, null, false, null,
        )
        val host = ComposeHost()
        host.setContent {
            SpiritTheme {
                RequestsScreen(state, { accepted += it }, {}, {}, {}, onDeclineAll = { askedDeclineAll++ }, onOpenChat = {}, onBack = {}, onConfirmDeclineAll = {},
                    onCancelDeclineAll = {}, onSetMuted = {}, onConfirmSpam = {}, onCancelSpam = {})
            }
        }
        assertTrue(host.texts().containsAll(listOf("@esi", "@yaw", "Sent · waiting for them", "Decline all (2)")))
        host.click("Accept")
        host.click("Decline all (2)")
        assertEquals(listOf("r1"), accepted)
        assertEquals(1, askedDeclineAll)
    }

    @Test
    fun findContactSearchesTheTypedUsernameAndAddsWhoWasFound() {
        val calls = ArrayList<String>()
        val gallery = ContactGalleryActions({}, {}, {})
        fun screen(state: FindContactUiState) = @androidx.compose.runtime.Composable {
            SpiritTheme {
                FindContactScreen(
                    state, { calls += "username:$it" }, { calls += "invite:$it" }, { calls += "search" }, { calls += "add" },
                    { calls += "back" }, onScanQr = { calls += "scan" }, actions = gallery,
                )
            }
        }
        val host = ComposeHost()
        host.setContent(screen(FindContactUiState("kofi", "", false, false, null, false, null)))
        assertTrue(host.texts().containsAll(listOf("Find a contact", "Scan QR code", "Search by exact username. Spirit never reads your address book.")))
        host.typeText("username", "kofi2")
        host.click("Search")
        assertEquals(listOf("username:kofi2", "search"), calls)

        calls.clear()
        host.setContent(screen(FindContactUiState("kofi", "", false, false, FoundContactUi("kofi", false, false, null), false, null)))
        assertTrue(host.texts().contains("@kofi"))
        host.click("Add")
        assertEquals(listOf("add"), calls)
    }

    @Test
    fun updateCardShowsTheUpdateAndItsButtonsReachTheirActions() {
        val calls = ArrayList<String>()
        val host = ComposeHost()
        host.setContent {
            SpiritTheme {
                ChatsScreen(
                    ChatsUiState(emptyList(), 0, 0, 0, false), {}, {}, {}, {}, onInvite = {},
                    updateCard = UpdateCardUi("Spirit 2.4 is ready", "Fixes delivery on some phones.", "Install"),
                    onInstallUpdate = { calls += "install" }, onDismissUpdate = { calls += "later" },
                    onCheckBackup = {}, onBackupLater = {}, onDismissBackup = {},
                )
            }
        }
        assertTrue(host.texts().containsAll(listOf("Spirit 2.4 is ready", "Fixes delivery on some phones.", "Later", "Install")))
        host.click("Install")
        host.click("Later")
        assertEquals(listOf("install", "later"), calls)
    }
}
