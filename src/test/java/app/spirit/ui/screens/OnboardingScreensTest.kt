package app.spirit.ui.screens

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.ComposeHost
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.spirit.ui.screens.onboarding.BackupCheckUiState
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.BackupPasswordUiState
import app.spirit.ui.screens.onboarding.CreateUsernameUiState
import app.spirit.ui.screens.onboarding.OnboardingScreensLambda1
import app.spirit.ui.screens.onboarding.ScreenLockRequiredScreen
import app.spirit.ui.screens.onboarding.PasswordStrength
import app.spirit.ui.screens.onboarding.IntroScreen
import app.spirit.ui.screens.onboarding.SecurityScreensLambda3
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreensTest {
    @Test
    fun introShowsItsPageAndMovesOn() {
        var next = 0
        var skipped = 0
        val host = ComposeHost()
        host.setContent { SpiritTheme { IntroScreen(0, { next++ }, { skipped++ }, {}) } }
        assertTrue(host.texts().containsAll(listOf("Private by design", "Skip", "Next")))
        host.click("Next")
        host.click("Skip")
        assertEquals(1, next)
        assertEquals(1, skipped)
        host.setContent { SpiritTheme { IntroScreen(2, { next++ }, {}, {}) } }
        assertFalse(host.texts().contains("Skip"))
        host.click("Create my account")
        assertEquals(2, next)
    }

    @Test
    fun backupCheckShowsTheMismatchAndChecks() {
        val typed = ArrayList<String>()
        var checks = 0
        val host = ComposeHost()
        host.setContent {
            SpiritTheme {
                val visible = remember { mutableStateOf(false) }
                with(SecurityScreensLambda3(BackupCheckUiState("hunter22", false, false, null), {}, { checks++ }, { typed += it }, {}, visible)) {
                    ColumnScopeInstance.Content()
                }
            }
        }
        assertTrue(host.texts().containsAll(listOf("Check your backup password", "That isn't it.", "Check", "I've forgotten it")))
        assertFalse(host.texts().contains("hunter22"))
        host.click("Show password")
        assertTrue(host.texts().contains("hunter22"))
        host.typeText("hunter22", "hunter23")
        host.click("Check")
        assertEquals(listOf("hunter23"), typed)
        assertEquals(1, checks)
    }

    @Test
    fun backupPasswordSavesOnlyOnceTheSavedSwitchIsOn() {
        var saves = 0
        val host = ComposeHost()
        fun show(state: BackupPasswordUiState) = host.setContent {
            SpiritTheme {
                BackupPasswordScreen(state, {}, {}, {}, { saves++ }, {}, {}, {}, onConfirmChange = {}, onSavedChange = {},
                    onDoneClick = {}, onRetry = {}, onWaitChange = {}, onClose = {})
            }
        }
        show(BackupPasswordUiState(password = "blue", strength = PasswordStrength.TooShort))
        assertTrue(host.texts().containsAll(listOf("Choose a backup password", "Too short", "Save backup password", "Skip backup")))
        assertThrows(IllegalStateException::class.java) { host.click("Save backup password") }
        show(BackupPasswordUiState(password = "blue whale", confirm = "blue whale", saved = true))
        host.click("Save backup password")
        assertEquals(1, saves)
    }

    @Test
    fun usernameStepShowsTheFormatErrorAndContinuesOnlyWithAValidName() {
        val calls = ArrayList<String>()
        val host = ComposeHost()
        fun show(state: CreateUsernameUiState) = host.setContent {
            SpiritTheme { OnboardingScreensLambda1(state, { calls += "continue" }, { calls += "input:$it" }, 1)(ColumnScopeInstance, currentComposer, 0) }
        }
        show(CreateUsernameUiState("1a", "Start with a letter.", "taken"))
        assertTrue(host.texts().containsAll(listOf("Choose your username", "Start with a letter.")))
        assertFalse(host.texts().contains("taken"))
        // Continue is disabled while the name has a format error.
        assertThrows(IllegalStateException::class.java) { host.click("Continue") }

        show(CreateUsernameUiState("ama", null, null))
        host.typeText("username", "ama_1")
        host.click("Continue")
        assertEquals(listOf("input:ama_1", "continue"), calls)
    }

    @Test
    fun screenLockPromptOpensTheSecuritySettings() {
        var opened = 0
        val host = ComposeHost()
        host.setContent { SpiritTheme { ScreenLockRequiredScreen({ opened++ }) } }
        assertTrue(host.texts().containsAll(listOf("Add a screen lock", "Spirit continues automatically once it's set.")))
        host.click("Open security settings")
        assertEquals(1, opened)
    }
}
