package app.spirit.messenger.ui

import android.content.pm.PackageManager
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BackupStatus
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.Phones
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import app.relay.storage.SpiritKeystore
import androidx.biometric.BiometricPrompt
import app.spirit.messenger.data.spiritModeStatus
import app.spirit.ui.screens.spiritmode.SpiritSetUpStep
import android.os.Looper
import app.spirit.messenger.data.protectThemByDefault
import app.spirit.messenger.data.spiritModeEnabled
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.services.LocalServices

/** The privacy hub, Spirit Mode and backup jobs, walked from the screens MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class PrivacyJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private var app: ActivityController<MainActivity>? = null

    /** A phone that checked for updates just now: its launches leave no update check for later tests' services to answer. */
    @Before fun updatesChecked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("spirit_update", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit()
    }

    @After fun close() { app?.let(AppScreens::close) }

    /** [name]'s account made in a launched app; closed after the test. */
    private fun signedIn(name: String, number: String): MainActivity = AppScreens.signedIn(services, name, number).also { app = it }.get()

    private fun messenger(): Messenger = runBlocking { AppSession.instance!!.messenger() }

    /** Taps [text], then waits until [shown] is on the screen (the work runs off the main thread). */
    private fun tapUntil(a: MainActivity, text: String, shown: String): List<String> {
        tap(a, text)
        repeat(300) { texts(a).let { if (shown in it) return it } }
        throw AssertionError("\"$shown\" never came; the screen shows ${texts(a)}")
    }

    /** The menu page behind the Profile tab's "More options": [item] opened. */
    private fun menu(a: MainActivity, item: String): List<String> {
        tap(a, "Profile")
        tap(a, "More options")
        return tap(a, item)
    }

    /** The form's "saved it" switch, the one switch on the backup password screens. */
    private fun savedSwitch(a: MainActivity) { a.composeHost!!.root.find { it.kind == "Switch" }!!.performClick(); texts(a) }

    /** Turns backup on from the privacy hub under [password]; ends back on the hub. */
    private fun backupOn(a: MainActivity, password: String) {
        menu(a, "Privacy")
        tap(a, "Turn on backup")
        type(a, "Backup password", password)
        type(a, "Type it again", password)
        savedSwitch(a)
        tapUntil(a, "Save backup password", "On, up to date")
    }

    @Test
    fun theHubMakesThisAccountDiscoverableByUsername() {
        val a = signedIn("pia", "+233201234401")
        val hub = menu(a, "Privacy")
        assertTrue(hub.toString(), "Off: people can only add you with an invite you share." in hub)
        tapUntil(a, "Discoverable by username", "Anyone who knows your exact username can send you a request.")
    }

    @Test
    fun theHubTurnsBackupOnUnderAPasswordAndOffWithTheAppPin() {
        val a = signedIn("pat", "+233201234402")
        backupOn(a, "correct horse battery")
        assertTrue(runBlocking { messenger().checkBackupPassword("correct horse battery".toCharArray()) })

        // Turning it off asks first (with no Spirit Mode here, no Spirit warning), then takes the app PIN.
        assertTrue("If you lose this phone, your account can't be restored." in tap(a, "Turn off backup"))
        tap(a, "Turn off")
        type(a, "App PIN", AppScreens.PIN)
        val off = tapUntil(a, "Confirm", "Off")
        assertEquals(BackupStatus.Off, runBlocking { messenger().backupStatus() })
        assertTrue(off.toString(), "Change backup password" !in off && "Turn off backup" !in off)
    }

    @Test
    fun theBackupPasswordChangesAndTheChatsCardChecksTheNewOne() {
        val a = signedIn("pem", "+233201234403")
        backupOn(a, "correct horse battery")
        tap(a, "Change backup password")
        type(a, "Current backup password", "correct horse battery")
        type(a, "Backup password", "purple staple orbit")
        type(a, "Type it again", "purple staple orbit")
        savedSwitch(a)
        tapUntil(a, "Save backup password", "Privacy & security")
        assertTrue(runBlocking { messenger().checkBackupPassword("purple staple orbit".toCharArray()) })

        // The chats page's reminder checks the password this phone now keeps: a right one is cleared from the form.
        a.composeHost!!.back(); a.composeHost!!.back()
        tap(a, "Check now")
        assertTrue("purple staple orbit" in type(a, "e.g. Libra, 30", "purple staple orbit"))
        savedSwitch(a)
        tap(a, "Continue")
        repeat(100) { if ("purple staple orbit" !in texts(a)) return }
        throw AssertionError("the check never cleared the right password: ${texts(a)}")
    }

    @Test
    fun aNewBackupStartsUnderANewPasswordAndSaysItIsOn() {
        val a = signedIn("pip", "+233201234414")
        backupOn(a, "correct horse battery")
        tap(a, "Change backup password")
        assertTrue("Forgot your backup password?" in tap(a, "Forgot password?"))
        tap(a, "Start a new backup")
        type(a, "App PIN", AppScreens.PIN)
        tapUntil(a, "Confirm", "Save backup password")
        type(a, "Backup password", "purple staple orbit")
        type(a, "Type it again", "purple staple orbit")
        savedSwitch(a)
        tapUntil(a, "Save backup password", "Your new backup is on")
        assertTrue("Privacy & security" in tap(a, "Done"))
        assertTrue(runBlocking { messenger().checkBackupPassword("purple staple orbit".toCharArray()) })
    }

    @Test
    fun aNewBackupOrBackupTurnedOnAgainMovesSpiritModesRecoveryToTheNewPasswordSoALaterChangeWorks() {
        AppGraph.instances.clear()
        BiometricPrompt.hostSensor = { true }
        try {
            val a = signedIn("pax2", "+233201234416")
            spiritReady(AppGraph.current("relay.db")!!)
            menu(a, "Privacy")
            tap(a, "Change backup password")
            tap(a, "Forgot password?")
            assertTrue("Spirit Mode: you'll confirm with your fingerprint so its recovery moves to the new password." in texts(a))
            tap(a, "Start a new backup")
            type(a, "App PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Save backup password")
            type(a, "Backup password", "purple staple orbit")
            type(a, "Type it again", "purple staple orbit")
            savedSwitch(a)
            // Spirit's PIN epoch ended meanwhile: saving asks for the app PIN that moves the recovery copy.
            SpiritModeRuntime.pinEpoch.end(SpiritPinEpoch.EndReason.Locked)
            tapUntil(a, "Save backup password", "Spirit Mode's recovery copy on this phone is moved to the new backup password.")
            // Back closes only the prompt, keeping the form; saving asks again.
            a.composeHost!!.back()
            assertTrue(texts(a).let { "Save backup password" in it && "Enter your app PIN" !in it })
            tapUntil(a, "Save backup password", "Spirit Mode's recovery copy on this phone is moved to the new backup password.")
            type(a, "App PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Your new backup is on")
            tap(a, "Done")
            // The recovery entry is under the new password now, so changing it again re-wraps it.
            tap(a, "Change backup password")
            type(a, "Current backup password", "purple staple orbit")
            type(a, "Backup password", "amber kettle drift")
            type(a, "Type it again", "amber kettle drift")
            savedSwitch(a)
            tapUntil(a, "Save backup password", "Privacy & security")
            assertTrue(runBlocking { messenger().checkBackupPassword("amber kettle drift".toCharArray()) })
            // Backup turned off and on again: the enable page hands over to the new-backup flow, which moves the recovery entry too.
            tap(a, "Turn off backup")
            tap(a, "Turn off backup anyway")
            type(a, "App PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Turn on backup")
            tap(a, "Turn on backup")
            AppScreens.waitFor(a, "Choose a new backup password. Spirit Mode is set up on this phone, so its recovery moves to the new password.")
            tap(a, "Turn on backup")
            type(a, "App PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Save backup password")
            type(a, "Backup password", "cedar lamp voyage")
            type(a, "Type it again", "cedar lamp voyage")
            savedSwitch(a)
            tapUntil(a, "Save backup password", "Your new backup is on")
            tap(a, "Done")
            tap(a, "Change backup password")
            type(a, "Current backup password", "cedar lamp voyage")
            type(a, "Backup password", "amber kettle drift")
            type(a, "Type it again", "amber kettle drift")
            savedSwitch(a)
            tapUntil(a, "Save backup password", "Privacy & security")
            assertTrue(runBlocking { messenger().checkBackupPassword("amber kettle drift".toCharArray()) })
        } finally {
            BiometricPrompt.hostSensor = null
        }
    }

    @Test
    fun protectedMediaIsProtectedByDefaultOnceSwitchedOn() {
        val a = signedIn("pru", "+233201234404")
        menu(a, "Protected Media")
        tap(a, "Protect media by default")
        repeat(20) { texts(a) }
        assertTrue(messenger().protectThemByDefault)
    }

    @Test
    fun spiritModeIsSetUpFromItsMenuPage() {
        // Phones earlier test classes left open would offer their wallets (EngineHolder) and skip the backup password.
        AppGraph.instances.clear()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        val a = signedIn("pax", "+233201234405")
        backupOn(a, "correct horse battery")
        a.composeHost!!.back()
        tap(a, "More options")
        tap(a, "Spirit Mode")
        tap(a, "Set up Spirit Mode")
        tap(a, "Set up")
        type(a, "Spirit PIN", AppScreens.PIN)
        tap(a, "Confirm")
        type(a, "Backup password", "correct horse battery")
        tapUntil(a, "Continue", "Spirit Mode is ready")
        assertTrue(messenger().spiritModeEnabled)
        // Nobody turns it off; the page, opened again, still offers the choices, and one turns it on again.
        tap(a, "Done")
        AppScreens.waitFor(a, "Nobody")
        tap(a, "Nobody")
        repeat(100) { if (messenger().spiritModeEnabled) texts(a) }
        assertTrue(!messenger().spiritModeEnabled)
        a.composeHost!!.back()
        tap(a, "More options")
        tap(a, "Spirit Mode")
        AppScreens.waitFor(a, "All contacts")
        tap(a, "All contacts")
        repeat(100) { if (!messenger().spiritModeEnabled) texts(a) }
        assertTrue(messenger().spiritModeEnabled)
    }

    @Test
    fun aProfileEditIsBackedUpAtOnce() {
        val a = signedIn("pim", "+233201234409")
        backupOn(a, "correct horse battery")
        val before = services.backup.backups.values.map { it.blob }.toSet()
        a.composeHost!!.back()
        tap(a, "More options")
        tap(a, "Edit Profile")
        type(a, "Display name", "Pim Asante")
        tap(a, "Save")
        // The gallery's change marks the backup out of date and a fresh copy goes up without waiting for a sync round.
        repeat(300) { if (services.backup.backups.values.any { it.blob !in before }) return; texts(a) }
        throw AssertionError("no fresh backup; status ${runBlocking { messenger().backupStatus() }}")
    }

    @Test
    fun theHubGetsANewAddressOnceConfirmed() {
        val a = signedIn("pol", "+233201234406")
        val before = services.directory.accounts.getValue("pol").introId
        val invite = runBlocking { messenger().createInvite() }
        menu(a, "Privacy")
        assertTrue("Get a new address?" in tap(a, "Get a new address"))
        tapUntil(a, "Change address", "Done. Old QR codes and unused invites no longer work.")
        assertTrue(before != services.directory.accounts.getValue("pol").introId)
        // An invite made before the new address no longer finds the account.
        assertEquals(FindResult.NotFound, runBlocking { messenger().find("pol", invite) })
    }

    @Test
    fun theChatsCardChecksTheBackupPasswordAndGoesOnceItIsRight() {
        val a = signedIn("pen", "+233201234407")
        backupOn(a, "correct horse battery")
        a.composeHost!!.back()
        a.composeHost!!.back()
        tap(a, "Check now")
        type(a, "e.g. Libra, 30", "wrong horse")
        savedSwitch(a)
        tapUntil(a, "Continue", "That isn't your backup password.")
        type(a, "e.g. Libra, 30", "correct horse battery")
        tapUntil(a, "Continue", "That's your backup password. We'll ask again in a while.")
        a.composeHost!!.back()
        val chats = texts(a)
        assertTrue(chats.toString(), "Chats" in chats && "Check now" !in chats)
    }

    @Test
    fun spiritModeIsRecoveredWithThePinAndBackupPasswordAfterItsKeysAreLost() {
        AppGraph.instances.clear()
        BiometricPrompt.hostSensor = { true }
        try {
            val a = signedIn("pak", "+233201234415")
            val graph = AppGraph.current("relay.db")!!
            spiritReady(graph)
            // The phone loses the Spirit Mode key, which the keyring finds as an opening graph does.
            val keyring = graph.spiritKeys.keyring()
            keyring.keystore.delete(SpiritKeystore.Purpose.SpiritMode)
            assertTrue(keyring.isKeyInvalidated())
            SpiritModeRuntime.sessions.onKeyInvalidated()
            menu(a, "Spirit Mode")
            tap(a, "Recover Spirit Mode")
            tap(a, "Recover")
            type(a, "Spirit PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Enter your backup password")
            type(a, "Backup password", "correct horse battery")
            tapUntil(a, "Continue", "Spirit Mode is back")
            assertTrue(!keyring.isKeyInvalidated() && !spiritRecoveryNeeded())
        } finally {
            BiometricPrompt.hostSensor = null
        }
    }

    @Test
    fun spiritModeIsSetUpAgainWhenItsRecoveryCopyIsGoneToo() {
        AppGraph.instances.clear()
        BiometricPrompt.hostSensor = { true }
        try {
            val a = signedIn("pak2", "+233201234417")
            val graph = AppGraph.current("relay.db")!!
            spiritReady(graph)
            val keyring = graph.spiritKeys.keyring()
            keyring.keystore.delete(SpiritKeystore.Purpose.SpiritMode)
            // The recovery copy is gone with the key, so nothing can be recovered: Spirit Mode starts over.
            keyring.recoveryFile.delete()
            SpiritModeRuntime.sessions.onKeyInvalidated()
            menu(a, "Spirit Mode")
            tap(a, "Recover Spirit Mode")
            tap(a, "Recover")
            type(a, "Spirit PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Spirit Mode can't be recovered")
            // The button, then the confirmation's: it goes on under the backup password and the PIN, not to the set-up page.
            tap(a, "Set up again")
            tap(a, "Set up again")
            type(a, "Backup password", "correct horse battery")
            tapUntil(a, "Continue", "Spirit PIN")
            type(a, "Spirit PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Spirit Mode is back")
            assertTrue(!keyring.isKeyInvalidated() && keyring.recoveryExists() && !spiritRecoveryNeeded())
        } finally {
            BiometricPrompt.hostSensor = null
        }
    }

    /** Backup on and Spirit Mode set up on [phone], as its set-up page does it. */
    private fun spiritReady(phone: AppGraph) {
        runBlocking { phone.messenger.enableBackup("correct horse battery".toCharArray()) }
        val vm = SpiritSetUpViewModel(phone.messenger, { phone.messenger.backupStatus() }, { PinCheckResult.Ok }, phone.spiritKeys,
            { SpiritCapabilityStatus(secureLock = true, frontCamera = true) }, { (SpiritModeRuntime.pinEpoch.spiritPinKey() as ByteArray).copyOf() }, { false })
        fun await(step: SpiritSetUpStep) = repeat(400) { if (vm.state.value.step == step) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        vm.onStart()
        await(SpiritSetUpStep.Pin)
        vm.onPinConfirm(AppScreens.PIN)
        await(SpiritSetUpStep.BackupPassword)
        vm.onPasswordChange("correct horse battery")
        vm.onPasswordConfirm("correct horse battery")
        await(SpiritSetUpStep.Done)
        assertTrue(phone.messenger.spiritModeEnabled)
    }

    /** [name]'s app and a second phone [other] as contacts, both with Spirit Mode set up; the app on the Spirit Mode page of their chat. */
    private fun spiritPair(name: String, number: String, other: String, otherNumber: String): Pair<MainActivity, AppGraph> {
        val a = signedIn(name, number)
        val phone = Phones.phone(services, other, otherNumber)
        runBlocking {
            val found = phone.messenger.find(name, messenger().createInvite()) as FindResult.Found
            phone.messenger.requestFound(found.token)
            // The request reaches the intro mailbox the app pulls; a pull can come before it lands.
            repeat(100) { if (messenger().store.requests().isEmpty()) { messenger().sync { true }; kotlinx.coroutines.delay(100) } }
            messenger().accept(messenger().store.requests().single().requestId)
            phone.messenger.sync { true }
        }
        spiritReady(AppGraph.current("relay.db")!!)
        spiritReady(phone)
        runBlocking { phone.messenger.sync { true }; messenger().sync { true } }
        tap(a, "Contacts")
        tap(a, "@$other")
        tap(a, "More options")
        tap(a, "Privacy")
        tap(a, "Spirit Mode")
        return a to phone
    }

    @Test
    fun aSpiritModeRequestIsCancelledWithoutBlockingTheContact() {
        val (a, kojo) = spiritPair("pia2", "+233201234408", "kojo", "+233201234409")
        tapUntil(a, "Ask", "Cancel request")
        val pia = runBlocking { kojo.messenger.sync { true }; kojo.messenger.chats().single().contactId }
        assertEquals(true, runBlocking { kojo.messenger.work { kojo.messenger.spiritModeStatus(pia) } }.theirRequestOn)
        tapUntil(a, "Cancel request", "Ask")
        runBlocking { kojo.messenger.sync { true } }
        assertEquals(null, runBlocking { kojo.messenger.work { kojo.messenger.spiritModeStatus(pia) } }.theirRequestOn)
        assertEquals(listOf("kojo"), runBlocking { messenger().chats().map { it.username } })
    }

    @Test
    fun aReceivedSpiritModeRequestIsAcceptedFromTheChat() {
        val (a, kofi) = spiritPair("pia3", "+233201234410", "kofi", "+233201234411")
        val pia = runBlocking { kofi.messenger.chats().single().contactId }
        runBlocking { kofi.messenger.requestSpiritMode(pia, true); messenger().sync { true } }
        repeat(3) { a.composeHost!!.back() }
        tap(a, "Chats")
        tap(a, "@kofi")
        AppScreens.waitFor(a, "@kofi asked to use Spirit for this chat.")
        assertTrue("kofi asked to use Spirit Mode" in tap(a, "Review"))
        tapUntil(a, "Accept", "Spirit Mode is on")
        runBlocking { kofi.messenger.sync { true } }
        assertTrue(runBlocking { kofi.messenger.work { kofi.messenger.spiritModeStatus(pia) } }.on)
    }

    @Test
    fun aSpiritModeChatAsksForTheAppPinOnceSpiritModeIsRecovered() {
        BiometricPrompt.hostSensor = { true }
        try {
            val (a, efo) = spiritPair("pia5", "+233201234419", "efo", "+233201234420")
            // The phone loses the Spirit Mode key and recovers it, which ends Spirit's PIN session.
            AppGraph.current("relay.db")!!.spiritKeys.keyring().keystore.delete(SpiritKeystore.Purpose.SpiritMode)
            SpiritModeRuntime.sessions.onKeyInvalidated()
            repeat(3) { a.composeHost!!.back() }
            menu(a, "Spirit Mode")
            tap(a, "Recover Spirit Mode")
            tap(a, "Recover")
            type(a, "Spirit PIN", AppScreens.PIN)
            tapUntil(a, "Confirm", "Enter your backup password")
            type(a, "Backup password", "correct horse battery")
            tapUntil(a, "Continue", "Spirit Mode is back")
            val pia = runBlocking { efo.messenger.chats().single().contactId }
            runBlocking {
                efo.messenger.requestSpiritMode(pia, true); messenger().sync { true }
                messenger().acknowledgeSpiritModeRequest(messenger().chats().single().contactId, true); efo.messenger.sync { true }
                efo.messenger.send(pia, "sealed hello", ""); messenger().sync { true }
            }
            repeat(3) { a.composeHost!!.back() }
            tap(a, "Chats")
            tap(a, "@efo")
            AppScreens.waitFor(a, "Verify it's you to read this chat.")
            tap(a, "Unlock")
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
            AppScreens.frontCamera()
            tap(a, "Continue")
            // Unlock asks for the app PIN, which starts the PIN session again and reads the chat.
            AppScreens.waitFor(a, "Enter your app PIN")
            type(a, "App PIN", AppScreens.PIN)
            tap(a, "Confirm")
            AppScreens.waitFor(a, "sealed hello")
        } finally {
            BiometricPrompt.hostSensor = null
        }
    }

    @Test
    fun aSpiritSealedChatShowsItsLockCardAndVerifyWatchesThroughTheCamera() {
        val (a, esi) = spiritPair("pia4", "+233201234412", "esi", "+233201234413")
        val pia = runBlocking { esi.messenger.chats().single().contactId }
        runBlocking {
            esi.messenger.requestSpiritMode(pia, true); messenger().sync { true }
            messenger().acknowledgeSpiritModeRequest(messenger().chats().single().contactId, true); esi.messenger.sync { true }
            esi.messenger.send(pia, "sealed hello", "")
        }
        val esiHere = runBlocking { messenger().sync { true }; messenger().chats().single().contactId }
        repeat(3) { a.composeHost!!.back() }
        // The chats list shows no text of a Spirit Mode chat.
        assertTrue("sealed hello" !in tap(a, "Chats"))
        tap(a, "@esi")
        val chat = AppScreens.waitFor(a, "Verify it's you to read this chat.")
        assertTrue(chat.toString(), "sealed hello" !in chat)
        // Unlock verifies: first the front camera's intro, then the camera and Spirit keys are asked.
        assertTrue("Keep your face visible" in tap(a, "Unlock"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        AppScreens.frontCamera()
        tap(a, "Continue")
        // The front camera watches: its one viewer reads the chat, and a second face seals it again.
        AppScreens.waitFor(a, "sealed hello")
        // The verified chat has its key now: what was stored in clear is sealed to it, as is the reply sent in it.
        type(a, "Message", "sealed reply")
        tap(a, "Send")
        AppScreens.waitFor(a, "sealed reply")
        val stored = runBlocking { messenger().work { messenger().store.messages(esiHere) } }
        assertTrue(stored.none { it.text.startsWith("sealed") } && stored.count { it.sealed?.startsWith("sm1:") == true } == 2)
        AppScreens.faces(2) { "sealed hello" !in texts(a) }
    }
}
