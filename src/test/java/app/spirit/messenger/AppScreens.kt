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
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The app as a person meets it: MainActivity on a phone with a screen lock, against the local services. */
object AppScreens {
    const val PIN = "246810"

    /** A phone as a fresh install finds it: a screen lock, the keystore, no session. */
    fun device() {
        AndroidKeyStoreStandIn.install()
        AppSession.instance = null
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Makes [name]'s account through the app's own step, with a ticket for a verified [number]. */
    fun createAccount(services: LocalServices, name: String, number: String) {
        val config = OrderRules.fromBuild()!!
        val created = runBlocking {
            val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
            val ticket = verify.redeem(verify.requestCode("sms", number), services.verify.codes.getValue(number),
                Base64.getDecoder().decode(config.phoneTicketSpki))
            AppSession.instance!!.createAccount(name, false, ticket, PIN.toCharArray(), false, null) {}
        }
        assertEquals(RegisterResult.Created.INSTANCE, created)
    }

    /** A launched app with [name]'s account made in it, on the screen that follows. */
    fun signedIn(services: LocalServices, name: String, number: String): ActivityController<MainActivity> {
        device()
        val app = launch()
        texts(app.get())
        createAccount(services, name, number)
        texts(app.get())
        return app
    }

    /** Leaves the app as Android ends it, so the next test starts with no session open. */
    fun close(app: ActivityController<MainActivity>) {
        app.pause().stop().destroy()
        AppSession.instance = null
    }

    /** Runs the main looper until the screen's texts stop changing, and returns them. */
    fun texts(activity: MainActivity): List<String> {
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

    /** Runs the app until [text] shows (work off the main thread, such as a network step, included). */
    fun showing(activity: MainActivity, text: String, seconds: Int = 30): List<String> {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            val now = texts(activity)
            if (text in now) return now
            check(System.currentTimeMillis() < until) { "\"$text\" never showed; the screen shows $now" }
        }
    }

    fun tap(activity: MainActivity, text: String): List<String> {
        activity.composeHost!!.click(text)
        return texts(activity)
    }

    /** Flips the switch that stands beside the node showing [text] (a label, or an icon's description). */
    fun flip(activity: MainActivity, text: String): List<String> {
        val shown = activity.composeHost!!.findByText(text)
        generateSequence(shown) { it.parent }.firstNotNullOf { row -> row.find { it.kind == "Switch" } }.performClick()
        return texts(activity)
    }

    fun type(activity: MainActivity, field: String, value: String): List<String> {
        activity.composeHost!!.typeText(field, value)
        return texts(activity)
    }
}
