package app.spirit.messenger.ui

import android.provider.Settings
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.update.Updater
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.services.LocalServices

/** An update offered on the chats list, downloaded and handed to the installer from there. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun until(app: org.robolectric.android.controller.ActivityController<app.spirit.messenger.MainActivity>, text: String): List<String> {
        repeat(50) { val t = texts(app.get()); if (text in t) return t; Thread.sleep(100) }
        return texts(app.get())
    }

    @Test
    fun aNewReleaseIsOfferedOnTheChatsListDownloadedAndHandedToTheInstaller() {
        val context = RuntimeEnvironment.getApplication()
        services.update.publish(context.packageName, 1_000, "9.1", ByteArray(300_000) { it.toByte() })
        val app = AppScreens.signedIn(services, "yaw", "+233201239301")
        assertTrue("Version 9.1 · 0.3 MB" in until(app, "Update available"))

        tap(app.get(), "Update")
        assertTrue("Version 9.1 is downloaded." in until(app, "Update ready"))

        // This app may ask to install packages (the person allowed it in the phone's settings); the release goes to the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        tap(app.get(), "Install")
        repeat(50) { if (context.packageManager.packageInstaller.allSessions.isEmpty()) texts(app.get()) }
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
        // The installer's answer is awaited here, so that it can't reach the next test's screen.
        repeat(50) { Updater.state.value.let { if (it is Updater.State.Ready || it is Updater.State.Installing) { texts(app.get()); Thread.sleep(100) } } }
        AppScreens.close(app)
    }

    @Test
    fun installingWithoutThePermissionAsksForItAndOpensTheSettingForThisApp() {
        val context = RuntimeEnvironment.getApplication()
        services.update.publish(context.packageName, 1_001, "9.2", ByteArray(1_000) { it.toByte() })
        // This app may not ask to install packages yet.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val app = AppScreens.signedIn(services, "esi", "+233201239302")
        until(app, "Update available")
        tap(app.get(), "Update")
        until(app, "Update ready")
        val asked = tap(app.get(), "Install")
        assertTrue(asked.toString(), "Spirit needs your permission to install its updates." in asked)
        tap(app.get(), "Allow")
        val settings = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)

        // The account page's update button asks in place, and its Allow opens the same setting.
        tap(app.get(), "Profile")
        tap(app.get(), "More options")
        tap(app.get(), "Account")
        assertTrue("Spirit needs your permission to install its updates." in tap(app.get(), "Update"))
        tap(app.get(), "Allow")
        assertEquals("package:${context.packageName}", shadowOf(context).nextStartedActivity.dataString)
        AppScreens.close(app)
    }
}
