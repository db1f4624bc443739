package app.spirit.messenger.ui

import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.PIN
import app.spirit.messenger.AppScreens.waitFor
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Phones
import app.spirit.messenger.data.SendState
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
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

    private fun localDataGone() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(context.getDatabasePath(AppSession.instance!!.databaseName).exists())
        // The fingerprint copy of the keys and its guard record go with the keys.
        assertFalse(File(context.noBackupFilesDir, "keys.bio.bin").exists())
        assertFalse(File(context.noBackupFilesDir, "bio.guard").exists())
    }

    @Test
    fun signingOutWithTheAppPinLeavesTheWelcome() {
        // A phone with a strong fingerprint sensor, booted once.
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Settings.Global.putInt(context.contentResolver, "boot_count", 1)
        val app = AppScreens.signedIn(services, "yaw", "+233201239201")
        val a = app.get()
        // Sign-out asks for a backup first; this account has one.
        runBlocking { AppGraph.current(AppSession.instance!!.databaseName)!!.messenger.enableBackup("amber river lantern".toCharArray()) }
        // Fingerprint unlock is on: the keys have a fingerprint copy.
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        AppScreens.toggle(a, "Unlock with fingerprint or face")
        type(a, "App PIN", PIN)
        tap(a, "Confirm")
        waitFor(a, "Turn on")
        tap(a, "Turn on")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val bio = File(context.noBackupFilesDir, "keys.bio.bin")
        var tries = 0
        while (!bio.exists() && tries++ < 100) texts(a)
        assertTrue(bio.exists())
        tap(a, "Back")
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
        val me = AppGraph.current(AppSession.instance!!.databaseName)!!.messenger
        runBlocking { me.enableBackup("amber river lantern".toCharArray()) }
        // Kwame, on a second phone, is a contact.
        val kwame = Phones.phone(services, "kwame", "+233201239204").messenger
        runBlocking {
            kwame.requestFound((kwame.find("abena", me.createInvite()) as FindResult.Found).token)
            repeat(100) { if (me.store.requests().isEmpty()) { me.sync { true }; Thread.sleep(50) } }
            me.accept(me.store.requests().single().requestId)
            kwame.sync { true }
        }
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Account")
        tap(a, "Delete account")
        type(a, "Confirmation", "DELETE")
        tap(a, "Delete")
        waitFor(a, "Private by design")
        localDataGone()
        // Its mailboxes are gone from the relay: Kwame's message is refused and stays sending.
        val abena = runBlocking { kwame.chats().single().contactId }
        runBlocking { kwame.send(abena, "still there?", "") }
        assertEquals(SendState.Sending, runBlocking { kwame.conversation(abena)!!.messages.last().sendState })
        // The account is gone for good: signing in with its name and backup password finds no backup.
        tap(a, "Skip")
        tap(a, "Back")
        type(a, "Username", "abena")
        type(a, "Backup password", "amber river lantern")
        tap(a, "Sign in")
        waitFor(a, "No backup was found for that username and password.")
        AppScreens.close(app)
    }
}
