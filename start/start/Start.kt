/*
 * The start: does the Android host's part and no more. It starts the local services and points
 * the build settings at them, loads the native crypto library, boots the manifest's launcher
 * activity under Robolectric, prints the screen's texts, and lets a person act on the screen from
 * the terminal. Run by start.sh through JUnit, which gives Robolectric its sandbox.
 */
package start

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val services = LocalServices.start()
        println(services.describe())
        for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        app.relay.crypto.native_.Relay_cryptoKt.uniffiEnsureInitialized()
        // The host phone has a screen lock, as the app asks of a phone before it holds an account.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)

        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        val activityClass = try {
            Class.forName(launcher).asSubclass(Activity::class.java)
        } catch (missing: ClassNotFoundException) {
            println("The launcher activity $launcher is not in the build yet (see not-built.txt).")
            services.stop()
            return
        }
        val activity = Robolectric.buildActivity(activityClass).setup().get() as ComponentActivity
        settle(activity)
        println(HELP)
        show(activity)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            try {
                when {
                    line == "quit" -> break
                    line == "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                    line.startsWith("tap ") -> host(activity).click(line.removePrefix("tap "))
                    line.startsWith("type ") && "=" in line -> line.removePrefix("type ").split("=", limit = 2)
                        .let { (field, value) -> host(activity).typeText(field.trim(), value.trim()) }
                    line.isNotEmpty() && line != "texts" -> { println(HELP); continue }
                }
            } catch (e: RuntimeException) {
                println("! ${e.message}")
            } catch (e: AssertionError) {
                println("! ${e.message}")
            }
            settle(activity)
            show(activity)
        }
        services.stop()
    }

    private fun host(activity: ComponentActivity) = activity.composeHost ?: error("nothing is on the screen")

    /** Lets the main looper and the work it waits for run until the screen stops changing. */
    private fun settle(activity: ComponentActivity) {
        var last: List<String>? = null
        var still = 0
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.composeHost?.idle()
            val now = activity.composeHost?.texts()
            if (now == last) still++ else still = 0
            if (still >= 5) return
            last = now
            Thread.sleep(20)
        }
    }

    private fun show(activity: ComponentActivity) {
        println("---- screen ----")
        activity.composeHost?.texts()?.forEach { println("  $it") }
        println("----------------")
    }

    private companion object {
        const val HELP = "Commands: tap <text> | type <field text>=<value> | back | texts | quit"
    }
}
