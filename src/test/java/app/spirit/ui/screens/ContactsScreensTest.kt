package app.spirit.ui.screens

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.screens.contacts.ChatRowUi
import app.spirit.ui.screens.contacts.ChatsScreen
import app.spirit.ui.screens.contacts.ChatsUiState
import app.spirit.ui.screens.contacts.RequestKind
import app.spirit.ui.screens.contacts.RequestUi
import app.spirit.ui.screens.contacts.RequestsScreen
import app.spirit.ui.screens.contacts.RequestsUiState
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
                RequestsScreen(state, { accepted += it }, {}, {}, {}, {}, onOpenProfile = {}, onAskDeclineAll = { askedDeclineAll++ }, onConfirmDeclineAll = {},
                    onCancelDeclineAll = {}, onReportSpam = {}, onConfirmSpam = {}, onCancelSpam = {})
            }
        }
        assertTrue(host.texts().containsAll(listOf("@esi", "@yaw", "Sent · waiting for them", "Decline all (2)")))
        host.click("Accept")
        host.click("Decline all (2)")
        assertEquals(listOf("r1"), accepted)
        assertEquals(1, askedDeclineAll)
    }
}
