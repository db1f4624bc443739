package app.spirit.messenger.ui

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import app.relay.storage.LocalKeyManager
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BackupStatus
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.services.LocalServices
import java.time.Duration

/** The app PIN as a person meets it: changed in Privacy & security, then asked for after a relaunch. */
@RunWith(RobolectricTestRunner::class)
class UnlockJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    /** Waits out the PIN's key derivation: a busy button reads "…". */
    private fun settled(app: ActivityController<MainActivity>): List<String> {
        repeat(100) { val t = texts(app.get()); if (t.none { it.endsWith("…") }) return t; Thread.sleep(100) }
        return texts(app.get())
    }

    private fun enter(app: ActivityController<MainActivity>, pin: String, button: String, field: String = "App PIN"): List<String> {
        type(app.get(), field, pin)
        tap(app.get(), button)
        return settled(app)
    }

    @Test
    fun aChangedPinIsTheOneThatUnlocksAfterARelaunch() {
        val first = AppScreens.signedIn(services, "ama", "+233201239101")
        tap(first.get(), "Profile")
        tap(first.get(), "More options")
        tap(first.get(), "Privacy")
        assertEquals("Enter your current PIN", tap(first.get(), "Change PIN").first())
        assertEquals("Choose an app PIN", enter(first, AppScreens.PIN, "Continue").first())
        assertEquals("Type your PIN again", enter(first, "135790", "Continue").first())
        assertEquals("Privacy & security", enter(first, "135790", "Save PIN").first())
        AppScreens.close(first)

        val app = AppScreens.launch()
        assertTrue("Enter your PIN" in texts(app.get()))
        assertTrue("Wrong PIN." in enter(app, AppScreens.PIN, "Unlock", "PIN"))
        assertFalse("Enter your PIN" in enter(app, "135790", "Unlock", "PIN"))
        AppScreens.close(app)
    }

    @Test
    fun theEraseSwitchMakesTheUnlockCountTheTriesLeft() {
        val first = AppScreens.signedIn(services, "kwesi", "+233201239102")
        tap(first.get(), "Profile")
        tap(first.get(), "More options")
        tap(first.get(), "Privacy")
        val on = AppScreens.toggle(first.get(), "Erase after 10 wrong PINs")
        assertTrue(on.toString(), "On: 10 wrong PINs destroy this phone's Spirit keys." in on)
        AppScreens.close(first)

        val app = AppScreens.launch()
        assertTrue("Wrong PIN. 9 tries left before Spirit erases this phone's data." in enter(app, "111111", "Unlock", "PIN"))
        AppScreens.close(app)
    }

    @Test
    fun leavingTheAppLocksItWithoutReadingTheClosedStoreAndThePinOpensItAgain() {
        val app = AppScreens.signedIn(services, "efua", "+233201239103")
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            app.pause().stop()
            texts(app.get())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        app.start().resume()
        assertTrue("Enter your PIN" in texts(app.get()))
        assertFalse("Enter your PIN" in enter(app, AppScreens.PIN, "Unlock", "PIN"))
        AppScreens.close(app)
    }

    @Test
    fun aMinuteWithoutUseLocksTheApp() {
        val app = AppScreens.signedIn(services, "yaa", "+233201239104")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse("Enter your PIN" in texts(app.get()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue("Enter your PIN" in texts(app.get()))
        AppScreens.close(app)
    }

    /** Leaves [name]'s account as the old version left it: its two keys in the old key file under the keystore key, and no PIN. */
    private fun oldInstall(name: String, number: String) {
        val first = AppScreens.signedIn(services, name, number)
        val keys = AppGraph.current("relay.db")!!.keys
        val manager = AppSession.instance!!.keyManager
        LocalKeyManager.writeKeyFile(manager.v1File, 1, LocalKeyManager.AAD_V1, (keys.lock as ByteArray) + (keys.awaiters as ByteArray), manager.keystoreKey())
        manager.v3File.delete()
        AppScreens.close(first)
    }

    @Test
    fun anOldInstallAddsAnAppPinThatUnlocksItAfterARelaunch() {
        oldInstall("kojo", "+233201239106")
        val first = AppScreens.launch()
        assertTrue("Add an app PIN" in texts(first.get()))
        assertTrue("Type your PIN again" in enter(first, "135790", "Continue"))
        assertFalse("Type your PIN again" in enter(first, "135790", "Save PIN"))
        AppScreens.close(first)

        val app = AppScreens.launch()
        assertTrue("Wrong PIN." in enter(app, AppScreens.PIN, "Unlock", "PIN"))
        assertFalse("Enter your PIN" in enter(app, "135790", "Unlock", "PIN"))
        AppScreens.close(app)
    }

    @Test
    fun anOldInstallIsOfferedABackupOnceItHasAPin() {
        oldInstall("esi", "+233201239107")
        val app = AppScreens.launch()
        enter(app, "135790", "Continue")
        assertTrue("Choose a backup password" in enter(app, "135790", "Save PIN"))
        type(app.get(), "Backup password", "amber river lantern")
        type(app.get(), "Type it again", "amber river lantern")
        AppScreens.flip(app.get(), "Saved")
        tap(app.get(), "Save backup password")
        AppScreens.waitFor(app.get(), "Set a chat PIN")
        assertEquals(BackupStatus.UpToDate, runBlocking { AppGraph.current("relay.db")!!.messenger.backupStatus() })
        AppScreens.close(app)
    }

    /** Runs the main looper until [done] holds, and returns the texts. */
    private fun until(app: ActivityController<MainActivity>, done: (List<String>) -> Boolean): List<String> {
        repeat(100) { val t = texts(app.get()); if (done(t)) return t; Thread.sleep(100) }
        return texts(app.get())
    }

    @Test
    fun fingerprintUnlockTurnedOnWithThePinOpensTheAppAfterARelaunch() {
        // A phone with a strong fingerprint sensor, booted once (the biometric key asks for the PIN again after a restart).
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Settings.Global.putInt(context.contentResolver, "boot_count", 1)
        val first = AppScreens.signedIn(services, "abena", "+233201239105")
        tap(first.get(), "Profile")
        tap(first.get(), "More options")
        tap(first.get(), "Privacy")
        AppScreens.toggle(first.get(), "Unlock with fingerprint or face")
        type(first.get(), "App PIN", AppScreens.PIN)
        tap(first.get(), "Confirm")
        until(first) { "Turn on" in it }
        tap(first.get(), "Turn on")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertFalse("Fingerprint or face unlock couldn't be turned on." in until(first) { "Turn on" !in it })
        AppScreens.close(first)

        val app = AppScreens.launch()
        until(app) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertFalse("Enter your PIN" in until(app) { "Enter your PIN" !in it })
        // Leaving locks the app and coming back prompts again; a cancelled prompt comes back through the screen's link.
        app.pause().stop()
        app.start().resume()
        until(app) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        until(app) { tap(app.get(), "Use fingerprint or face"); ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertFalse("Enter your PIN" in until(app) { "Enter your PIN" !in it })
        AppScreens.close(app)
    }
}
