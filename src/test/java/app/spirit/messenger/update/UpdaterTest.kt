package app.spirit.messenger.update

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** The app update job against the local update service. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() {
            for (field in services.settings().keys) System.clearProperty("spirit.$field")
            services.stop()
        }
    }

    private fun waitFor(test: (Updater.State) -> Boolean): Updater.State {
        repeat(100) { Updater.state.value.let { if (test(it)) return it }; Thread.sleep(50) }
        return Updater.state.value
    }

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndHandedToTheInstallerAndAnotherAppsIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val apk = ByteArray(200_000) { (it * 31).toByte() }
        services.update.publish(context.packageName, 1_000, "9.1", apk)
        val offered = Updater.check(context)
        assertEquals("9.1", (offered as Updater.State.Available).versionName)
        assertEquals(200_000L, Updater.current(context)!!.size)

        WorkManager.getInstance(context).enqueueUniqueWork(
            "spirit.update.download", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(Updater.DownloadWorker::class.java).build(),
        )
        assertTrue(waitFor { it is Updater.State.Ready } is Updater.State.Ready)

        Updater.install(context)
        assertEquals(Updater.State.Installing, Updater.state.value)
        Updater.installFinished(context, true)
        assertTrue(Updater.state.value is Updater.State.UpToDate)

        // A release signed for another app is not offered and doesn't replace the one found before.
        services.update.publish("com.example.other", 2_000, "9.2", apk)
        assertTrue(Updater.check(context) is Updater.State.Failed)
        assertEquals(1_000L, Updater.current(context)!!.versionCode)
    }
}
