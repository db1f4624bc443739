package app.spirit.ui

import androidx.compose.runtime.ComposeHost
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTheme
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpiritKitTest {
    @Test
    fun confirmOverlayShowsItsTextsAndRunsItsHandlers() {
        var confirmed = 0
        var dismissed = 0
        val host = ComposeHost()
        host.setContent {
            SpiritTheme { SpiritConfirmOverlay("Delete chat?", "It goes from this phone.", "Delete", { confirmed++ }, { dismissed++ }) }
        }
        assertEquals(listOf("Delete chat?", "It goes from this phone.", "Delete", "Cancel"), host.texts())
        host.click("Delete")
        host.click("Cancel")
        assertEquals(1, confirmed)
        assertEquals(1, dismissed)
    }

    @Test
    fun rememberedStateSurvivesTheNextPass() {
        val host = ComposeHost()
        host.setContent {
            var taps by remember { mutableStateOf(0) }
            SpiritPrimaryButton("Tapped $taps", { taps++ })
        }
        host.click("Tapped 0")
        host.click("Tapped 1")
        assertTrue(host.texts().contains("Tapped 2"))
        assertEquals(3, host.passes)
    }

    @Test
    fun navHostSwitchesRoutesOnNavigateAndBack() {
        val nav = NavHostController(null)
        val host = ComposeHost()
        host.setContent {
            NavHost(nav, startDestination = "chats") {
                composable("chats") { SpiritListRow("Ann", onClick = { nav.navigate("chat/ann") }) }
                composable("chat/{id}") { entry -> SpiritTopBar("Chat with ${entry.arguments?.getString("id")}", onBack = { nav.popBackStack() }) }
            }
        }
        host.click("Ann")
        assertTrue(host.texts().contains("Chat with ann"))
        assertFalse(host.texts().contains("Ann"))
        assertTrue(host.back())
        assertEquals(listOf("Ann"), host.texts())
        assertFalse(host.back())
    }

    @Test
    fun paletteColourReadsBackItsChannels() {
        // surfaceGlass is 0xDBF8FAFC: a partly see-through near-white.
        val glass = SpiritColors.surfaceGlass
        assertEquals(0xDB / 255f, glass.alpha, 0f)
        assertEquals(0xF8 / 255f, glass.red, 0f)
        assertEquals(0xFA / 255f, glass.green, 0f)
        assertEquals(0xFC / 255f, glass.blue, 0f)
        assertEquals(0xDBF8FAFC.toInt(), glass.toArgb())
        assertEquals(0xDBF8FAFCL shl 32, glass.value.toLong())
    }
}
