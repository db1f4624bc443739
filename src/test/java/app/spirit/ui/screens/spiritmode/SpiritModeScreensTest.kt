package app.spirit.ui.screens.spiritmode

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpiritModeScreensTest {
    @Test
    fun viewerRemovedForAnExtraViewerSaysWhyAndCloses() {
        var closed = 0
        val ui = ProtectedV2ViewerUi(ProtectedV2Phase.Removed, removed = RemovedReason.ExtraViewer)
        val actions = ProtectedViewerActions({}, { closed++ }, {}, {}, {}, {})
        val host = ComposeHost()
        host.setContent { SpiritTheme { ProtectedV2ViewerScreen(ui, actions) {} } }
        val texts = host.texts()
        assertTrue(texts.contains("Privacy protection activated"))
        assertTrue(texts.contains("More viewers were detected than the sender allowed. This protected media has been removed."))
        host.click("Close")
        assertEquals(1, closed)
    }

    @Test
    fun recoveryAsksBeforeSettingUpAgain() {
        var again = 0
        val ui = SpiritRecoveryUi(SpiritRecoveryStep.AgainPassword, confirmingAgain = true)
        val actions = SpiritRecoveryActions({}, {}, {}, {}, {}, {}, {}, {}, { again++ }, {})
        val host = ComposeHost()
        host.setContent { SpiritTheme { SpiritRecoveryScreen(ui, actions) } }
        val texts = host.texts()
        assertTrue(texts.contains("Set up Spirit Mode again"))
        assertTrue(texts.contains("Set up Spirit Mode again?"))
        host.click("Set up again")
        assertEquals(1, again)
    }

    @Test
    fun activeScreenSaysSpiritModeIsOnAndIsDone() {
        var done = 0
        val host = ComposeHost()
        host.setContent { SpiritTheme { SpiritActiveScreen({ done++ }) } }
        assertTrue(host.texts().containsAll(listOf("Spirit Mode is active", "You both agreed to use Spirit Mode in this chat. You'll verify before this chat is shown.")))
        host.click("Done")
        assertEquals(1, done)
    }
}
