package app.spirit.ui.screens

import androidx.compose.runtime.ComposeHost
import app.spirit.ui.screens.login.LoginScreen
import app.spirit.ui.screens.login.LoginUiState
import app.spirit.ui.theme.SpiritTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @Test
    fun loginShowsItsErrorsAndSignsIn() {
        val typed = ArrayList<String>()
        var signIns = 0
        val host = ComposeHost()
        host.setContent {
            SpiritTheme {
                LoginScreen(LoginUiState("ama", "secret", false, null, null, "Wrong password"), { typed += it }, {}, { signIns++ }, {}, version = "0.1.0")
            }
        }
        assertTrue(host.texts().containsAll(listOf("Welcome back", "Username", "Backup password", "Wrong password", "0.1.0")))
        host.typeText("ama", "kofi")
        host.click("Sign in")
        assertEquals(listOf("kofi"), typed)
        assertEquals(1, signIns)
    }
}
