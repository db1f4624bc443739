package app.spirit.messenger

import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.data.AppSession
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.LocalServices

/** MainActivity as Android starts it: the welcome on a fresh install, the unlock screen once an account exists. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Test
    fun aFreshInstallWelcomesAndAnAccountMadeInTheAppIsUnlockedWithItsPin() {
        AppScreens.device()
        val first = AppScreens.launch()
        assertTrue(texts(first.get()).toString(), "Private by design" in texts(first.get()))

        // The account is made by the app's own step; the chats list follows.
        AppScreens.createAccount(services, "ama", "+233201239001")
        assertTrue(texts(first.get()).toString(), "No conversations yet" in texts(first.get()))

        // Leaving the screen locks the account; the next launch asks for the PIN.
        first.stop()
        first.destroy()
        AppSession.instance = null
        val second = AppScreens.launch()
        assertTrue(texts(second.get()).toString(), "Enter your PIN" in texts(second.get()))
    }
}
