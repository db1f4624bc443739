package app.spirit.messenger

import android.app.KeyguardManager
import android.os.Looper
import app.relay.network.ReadCapability
import app.spirit.identity.VerifyClient
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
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

/** The own gallery route, reached from the profile as a person reaches it: its screen, filters and add action. */
@RunWith(RobolectricTestRunner::class)
class GalleryRouteTest {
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
    fun theOwnGalleryOpensFromTheProfileAndItsAddActionOpensTheAddScreen() {
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = launched.get()
        texts(activity)
        val session = AppSession.instance!!
        val config = OrderRules.fromBuild()!!
        runBlocking {
            val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
            val ticket = verify.redeem(verify.requestCode("sms", "+233201239002"), services.verify.codes.getValue("+233201239002"),
                Base64.getDecoder().decode(config.phoneTicketSpki))
            session.createAccount("kofi", false, ticket, "246810".toCharArray(), false, null) {}
        }
        texts(activity)
        val host = activity.composeHost!!
        host.click("Profile")
        // The profile's own gallery block shows once the page has loaded.
        texts(activity)
        host.click("Add a photo")
        assertTrue(texts(activity).toString(), "0/20 photos · 0/6 videos" in texts(activity))
        host.click("Photos")
        host.click("Add to gallery")
        assertTrue(texts(activity).toString(), "20 photos and 6 videos left" in texts(activity))
        host.back()
        assertTrue(texts(activity).toString(), "0/20 photos · 0/6 videos" in texts(activity))
        launched.stop().destroy()
    }
}
