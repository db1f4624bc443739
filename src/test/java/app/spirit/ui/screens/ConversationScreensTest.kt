package app.spirit.ui.screens

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.ConversationScreen
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.MessageUi
import app.spirit.ui.screens.conversation.NotificationHealthUi
import app.spirit.ui.screens.conversation.NotificationsScreen
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.conversation.ProfileUiState
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationScreensTest {
    private val calls = ArrayList<String>()

    private fun state(optionsFor: String? = null) = ConversationUiState(
        "ama", true, true,
        listOf(MessageUi("m1", "see you at 8", false, "12:04", canReply = true, canDeleteForBoth = false, canDeleteLocally = true, deleted = false)),
        "", null, optionsFor, null, null, false, null, null, false, null, true, null, false, null, null, false, false, null, false,
        null, false, null, true, false, false, null, null, null, false, false,
    )

    private fun actions(): ConversationActions {
        val f0 = { name: String -> { calls += name; Unit } }
        val f1 = { name: String -> { v: Any? -> calls += "$name:$v"; Unit } }
        val trim = TrimActions({ _: Long -> }, {}, {}, 0.toByte())
        return ConversationActions(
            f1("draft"), f0("send"), f0("back"), f0("contact"), f1("options"), f0("optionsDismissed"), f1("reply"), f0("cancelReply"),
            f1("delete"), f1("localDelete"), f0("deleteConfirmed"), f0("deleteDismissed"), f0("attach"), f0("attachDismissed"),
            f0("pickPhoto"), f0("takePhoto"), f0("pickFile"), f0("record"), f0("recordCancel"), f0("recordSend"), f1("openAttachment"),
            f0("closeViewer"), f0("saveRequested"), f0("saveConfirmed"), f0("saveDismissed"), f1("privacyRespond"), f0("privacyCancel"),
            f1("reveal"), f0("moreAccessConfirmed"), f0("moreAccessDismissed"), f1("historyRespond"), f1("chatPinChange"), f0("chatPinConfirm"),
            f0("pickProtectedPhoto"), f1("openProtected"), trim, f0("call"), f0("pickVideo"), f0("recordVideo"), f0("videoSend"),
            f0("videoCancel"), f0("spiritVerify"), f0("spiritRequest"), f0("openPrivacy"), trim, f0("spiritRecover"), f1("privacyRequest"),
            f0("lockChat"), f0("unlockChat"), f0("openPrivacyPage"), f0("blockRequested"), f0("blockConfirmed"), f0("blockDismissed"),
        )
    }

    @Test
    fun conversationShowsItsMessagesAndPassesTheUsersActionsOn() {
        val host = ComposeHost()
        val actions = actions()
        host.setContent { SpiritTheme { ConversationScreen(state(), actions) } }
        assertTrue(host.texts().containsAll(listOf("@ama", "Verified", "see you at 8", "12:04", "Call")))
        host.typeText("Message", "on my way")
        host.click("Call")
        host.longClick("see you at 8")
        assertEquals(listOf("draft:on my way", "call", "options:m1"), calls)

        calls.clear()
        host.setContent { SpiritTheme { ConversationScreen(state(optionsFor = "m1"), actions) } }
        assertTrue(host.texts().containsAll(listOf("Reply", "Delete on this phone")))
        host.click("Reply")
        assertEquals(listOf("reply:m1"), calls)
    }

    @Test
    fun notificationsPageShowsItsSettingsAndSendsATestNotification() {
        val state = ProfileUiState(
            "ama", "1234", true, null, null, false, null, false, "", false, null, null, null, null, null, null, true, false, false,
            NotificationHealthUi("09:40", "Battery saving may delay messages.", null, false), false, null, true, null, false, null,
            null, false, emptyList(), null, false, false, false, false, false, null, null, false,
        )
        val f0 = { name: String -> { calls += name; Unit } }
        val f1 = { name: String -> { v: Any? -> calls += "$name:$v"; Unit } }
        val actions = PrivacySecurityActions(
            f0("back"), null, null, null, null, null, f1("notifications"), f1("stayConnected"), f1("discreet"), f0("test"),
            f0("appSettings"), f1("pushWakeups"), null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, 536866878,
        )
        val host = ComposeHost()
        host.setContent { SpiritTheme { NotificationsScreen(state, actions) } }
        assertTrue(host.texts().containsAll(listOf("Notifications", "Stay connected", "Discreet notifications", "Last background check: 09:40", "Battery saving may delay messages.")))
        host.click("Send a test notification")
        host.click("Open Spirit's Android settings")
        assertEquals(listOf("test", "appSettings"), calls)
    }
}
