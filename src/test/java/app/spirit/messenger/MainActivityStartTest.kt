package app.spirit.messenger

import android.app.KeyguardManager
import android.os.Looper
import app.relay.network.ReadCapability
import app.spirit.identity.VerifyClient
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.RegisterResult
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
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

    @Before
    fun device() {
        AndroidKeyStoreStandIn.install()
        AppSession.instance = null
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
    }

    /** Runs the main looper until the screen's texts stop changing, and returns them. */
    private fun texts(activity: MainActivity): List<String> {
        var last: List<String>? = null
        var still = 0
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.composeHost?.idle()
            val now = activity.composeHost?.texts()
            if (now == last && now != null) still++ else still = 0
            if (still >= 5) return now!!
            last = now
            Thread.sleep(20)
        }
        return last.orEmpty()
    }

    @Test
    fun aFreshInstallWelcomesAndAnAccountMadeInTheAppIsUnlockedWithItsPin() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(texts(first.get()).toString(), "Private by design" in texts(first.get()))

        // The account is made by the app's own step, with a ticket for a verified number.
        val session = AppSession.instance!!
        val config = OrderRules.fromBuild()!!
        val created = runBlocking {
            val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
            val ticket = verify.redeem(verify.requestCode("sms", "+233201239001"), services.verify.codes.getValue("+233201239001"),
                Base64.getDecoder().decode(config.phoneTicketSpki))
            session.createAccount("ama", false, ticket, "246810".toCharArray(), false, null) {}
        }
        assertEquals(RegisterResult.Created.INSTANCE, created)
        first.stop()

        // Leaving the screen locks the account; the next launch asks for the PIN.
        first.destroy()
        AppSession.instance = null
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(texts(second.get()).toString(), "Unlock Spirit" in texts(second.get()))
    }
}
