package app.spirit.messenger.ui

import android.app.KeyguardManager
import android.os.Looper
import app.relay.network.ReadCapability
import app.spirit.identity.VerifyClient
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The own profile page, opened from the tab bar of a new account: it names the account and its menu signs out. */
@RunWith(RobolectricTestRunner::class)
class OwnProfileTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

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
    fun theProfileNamesTheAccountAndSignOutWarnsWhileBackupIsOff() {
        AndroidKeyStoreStandIn.install()
        AppSession.instance = null
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        texts(activity)
        val config = OrderRules.fromBuild()!!
        runBlocking {
            val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
            val ticket = verify.redeem(verify.requestCode("sms", "+233201239017"), services.verify.codes.getValue("+233201239017"),
                Base64.getDecoder().decode(config.phoneTicketSpki))
            AppSession.instance!!.createAccount("esi", false, ticket, "975310".toCharArray(), false, null) {}
        }
        texts(activity)
        val host = activity.composeHost!!
        host.click("Profile")
        assertTrue(texts(activity).toString(), "@esi" in texts(activity))
        host.findByText("More options").performClick()
        texts(activity)
        host.click("Sign out of this phone")
        assertTrue(texts(activity).toString(), "Turn on backup first" in texts(activity))
    }
}
