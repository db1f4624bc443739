package app.spirit.messenger

import android.app.KeyguardManager
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.Face
import android.os.Looper
import app.relay.network.ReadCapability
import app.spirit.identity.VerifyClient
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.RegisterResult
import androidx.camera.lifecycle.ProcessCameraProvider
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowTotalCaptureResult
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The app as a person meets it: MainActivity on a phone with a screen lock, against the local services. */
object AppScreens {
    const val PIN = "246810"

    /** A phone as a fresh install finds it: a screen lock, the keystore, no session. */
    fun device() {
        AndroidKeyStoreStandIn.install()
        // An app an earlier test left open is locked, as a new process would find it.
        AppSession.instance?.lock()
        AppSession.instance = null
        app.spirit.messenger.data.AppGraph.current("relay.db")?.lock()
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
        AppSession.instance?.lock()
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

    /**
     * Runs the main looper until the screen shows [text], and returns the texts. Its clock moves on
     * with the real one, so work that waits on the main thread (a delay between steps, a poll) comes due.
     */
    fun waitFor(activity: MainActivity, text: String, substring: Boolean = false, timeoutMs: Long = 30_000): List<String> {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            val now = texts(activity)
            if (now.any { if (substring) text in it else it == text }) return now
            assertTrue("\"$text\" never came; the screen shows $now", System.currentTimeMillis() < until)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    fun tap(activity: MainActivity, text: String): List<String> {
        activity.composeHost!!.click(text)
        return texts(activity)
    }

    /** Flips the switch whose label is [label], as the start's `flip` does. */
    fun toggle(activity: MainActivity, label: String): List<String> = flip(activity, label)

    /** Long-presses the control that shows [text] (a message's options). */
    fun hold(activity: MainActivity, text: String): List<String> {
        activity.composeHost!!.longClick(text)
        return texts(activity)
    }

    /** Flips the switch that stands beside the node showing [text] (a label, or an icon's description). */
    fun flip(activity: MainActivity, text: String): List<String> {
        activity.composeHost!!.flip(text)
        return texts(activity)
    }

    fun type(activity: MainActivity, field: String, value: String): List<String> {
        activity.composeHost!!.typeText(field, value)
        return texts(activity)
    }

    /** The phone's front camera, which counts the faces it sees, as the start's front camera does. */
    fun frontCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(characteristics).set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, intArrayOf(CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE))
        shadowOf(characteristics).set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }

    /** The running camera's captures each see [faces] faces, five a second, until [seen] holds. */
    fun faces(faces: Int, seen: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!seen()) {
            assertTrue("$faces faces changed nothing", System.currentTimeMillis() < until)
            val result = ShadowTotalCaptureResult.newTotalCaptureResult()
            Shadow.extract<ShadowCaptureResult>(result).set(CaptureResult.STATISTICS_FACES, Array(faces) { Face.Builder().setBounds(Rect(0, 0, 90, 120)).setScore(100).build() })
            ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().completeCapture(
                Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession,
                Shadow.newInstanceOf(CaptureRequest::class.java), result)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }
}
