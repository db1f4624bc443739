package app.spirit.messenger.ui

import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.PIN
import app.spirit.messenger.AppScreens.waitFor
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** Signing out of this phone and deleting the account, from the profile menu; both leave no account data here. */
@RunWith(RobolectricTestRunner::class)
class AccountEndJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun localDataGone() =
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath(AppSession.instance!!.databaseName).exists())

    @Test
    fun signingOutWithTheAppPinLeavesTheWelcome() {
        val app = AppScreens.signedIn(services, "yaw", "+233201239201")
        val a = app.get()
        // Sign-out asks for a backup first; this account has one.
        runBlocking { AppGraph.current(AppSession.instance!!.databaseName)!!.messenger.enableBackup("amber river lantern".toCharArray()) }
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Sign out of this phone")
        tap(a, "Continue")
        type(a, "App PIN", PIN)
        val before = services.backup.backups.values.map { it.blob }.toSet()
        tap(a, "Confirm")
        waitFor(a, "Private by design")
        localDataGone()
        // The backup was brought up to date first.
        assertTrue(services.backup.backups.values.any { it.blob !in before })
        AppScreens.close(app)
    }

    @Test
    fun deletingTheAccountAfterTypingDeleteLeavesTheWelcome() {
        val app = AppScreens.signedIn(services, "abena", "+233201239202")
        val a = app.get()
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Account")
        tap(a, "Delete account")
        type(a, "Confirmation", "DELETE")
        tap(a, "Delete")
        waitFor(a, "Private by design")
        localDataGone()
        AppScreens.close(app)
    }
}
