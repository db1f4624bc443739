package app.spirit.messenger.ui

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
        repeat(50) { if (context.packageManager.packageInstaller.allSessions.isEmpty()) Thread.sleep(100) }
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
        AppScreens.close(app)
    }
}
