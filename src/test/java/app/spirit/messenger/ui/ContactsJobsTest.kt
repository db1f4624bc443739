package app.spirit.messenger.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.relay.storage.RequestDirection
import app.relay.storage.RequestState
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.Phones
import app.spirit.messenger.data.buildQrContact
import app.spirit.messenger.data.deleteAccount
import androidx.camera.lifecycle.ProcessCameraProvider
import io.nayuki.qrcodegen.QrCode
import app.spirit.messenger.data.GalleryMedia
import app.spirit.messenger.data.setProfile
import app.spirit.messenger.data.GallerySettings
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryVisibility
import app.spirit.messenger.notify.SpiritWakeupService
import app.spirit.messenger.notify.NotificationStore
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.notify.StayConnectedService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.services.LocalServices

/** Contacts, requests, blocking and the notification settings, walked from the app's screens against a second phone. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun messenger(): Messenger = runBlocking { AppSession.instance!!.messenger() }

    /** [from] asks the app's account ([username]) with an invite it made; the app pulls its intro box. */
    private fun requestFrom(from: AppGraph, username: String) {
        val before = runBlocking { messenger().store.requests().size }
        runBlocking {
            val found = from.messenger.find(username, messenger().createInvite()) as FindResult.Found
            from.messenger.requestFound(found.token)
        }
        // The app's live delivery may take the envelope first: the request is there once either has run.
        repeat(100) {
            if (runBlocking { messenger().sync { true }; messenger().store.requests().size > before }) return
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /** [from] and the app's account ([username]) as contacts; the app on [from]'s contact settings page. */
    private fun settingsOf(a: MainActivity, from: AppGraph, username: String, theirName: String): List<String> {
        requestFrom(from, username)
        runBlocking { messenger().accept(messenger().store.requests().single().requestId); from.messenger.sync { true } }
        tap(a, "Contacts")
        tap(a, "@$theirName")
        tap(a, "More options")
        return tap(a, "Contact settings")
    }

    private fun menu(a: MainActivity, item: String): List<String> {
        tap(a, "Profile")
        tap(a, "More options")
        return tap(a, item)
    }

    @Test
    fun findsSomeoneByUsernameWithTheirInviteAndSendsARequest() {
        val app = AppScreens.signedIn(services, "ama", "+233201239101")
        val a = app.get()
        val bob = Phones.phone(services, "bob", "+233201239102")
        tap(a, "Contacts")
        tap(a, "Add")
        type(a, "username", "bob")
        type(a, "Invite code (optional)", runBlocking { bob.messenger.createInvite() })
        assertTrue("@bob" in tap(a, "Search"))
        assertTrue("Request sent" in tap(a, "Add"))
        runBlocking { bob.messenger.sync { true } }
        assertEquals("ama", bob.database.requests().single { it.direction == RequestDirection.INCOMING }.username)
        AppScreens.close(app)
    }

    @Test
    fun anIncomingRequestIsAcceptedFromTheRequestsList() {
        val app = AppScreens.signedIn(services, "kofi", "+233201239103")
        val a = app.get()
        requestFrom(Phones.phone(services, "esi", "+233201239104"), "kofi")
        assertTrue("Requests (1)" in texts(a))
        assertTrue("Wants to chat · keys checked" in tap(a, "View"))
        tap(a, "Accept")
        AppScreens.waitFor(a, "No requests")
        a.composeHost!!.back()
        assertTrue("@esi" in texts(a))
        assertEquals(listOf("esi"), runBlocking { messenger().chats().map { it.username } })
        // A declined request is told to its sender: one by its own Decline, the others by Decline all.
        val senders = listOf("dela", "edem", "sena").mapIndexed { i, name -> Phones.phone(services, name, "+23320123901${i + 1}").also { requestFrom(it, "kofi") } }
        AppScreens.waitFor(a, "Requests (3)")
        tap(a, "View")
        tap(a, "Decline")
        AppScreens.waitFor(a, "Decline all (2)")
        tap(a, "Decline all (2)")
        tap(a, "Decline all")
        AppScreens.waitFor(a, "No requests")
        for (sender in senders) {
            runBlocking { sender.messenger.sync { true } }
            assertEquals(RequestState.DECLINED, sender.database.requests().single().state)
        }
        // A sent request alone gives the chat list its Requests card, and is withdrawn there.
        runBlocking { messenger().requestFound((messenger().find("dela", senders[0].messenger.createInvite()) as FindResult.Found).token) }
        a.composeHost!!.back()
        AppScreens.waitFor(a, "Requests (1)")
        assertTrue("Sent · waiting for them" in tap(a, "View"))
        tap(a, "Withdraw")
        AppScreens.waitFor(a, "No requests")
        // A decline whose send fails (its sender deleted their account, and their reply mailbox) shows its message.
        a.composeHost!!.back()
        requestFrom(senders[1], "kofi")
        runBlocking { senders[1].messenger.deleteAccount() }
        AppScreens.waitFor(a, "Requests (1)")
        tap(a, "View")
        tap(a, "Decline")
        AppScreens.waitFor(a, "The message server refused that request.")
        AppScreens.close(app)
    }

    @Test
    fun aContactBlockedOnItsSettingsPageIsUnblockedFromThePrivacyPage() {
        val app = AppScreens.signedIn(services, "yaw", "+233201239105")
        val a = app.get()
        requestFrom(Phones.phone(services, "abena", "+233201239106"), "yaw")
        runBlocking { messenger().accept(messenger().store.requests().single().requestId) }
        tap(a, "Contacts")
        tap(a, "@abena")
        tap(a, "More options")
        tap(a, "Contact settings")
        tap(a, "Block @abena")
        tap(a, "Block")
        assertTrue(runBlocking { messenger().chats() }.isEmpty())
        a.composeHost!!.back()
        a.composeHost!!.back()
        assertTrue("@abena" in menu(a, "Privacy"))
        tap(a, "Unblock")
        AppScreens.waitFor(a, "No one is blocked")
        assertEquals(listOf("abena"), runBlocking { messenger().chats().map { it.username } })
        AppScreens.close(app)
    }

    @Test
    fun theNotificationSettingsStartStayingConnectedAndSayPushIsMissingFromThisBuild() {
        val app = AppScreens.signedIn(services, "kwame", "+233201239107")
        val a = app.get()
        menu(a, "Notifications")
        assertTrue("On: faster notifications, a permanent notification and more battery use." in AppScreens.toggle(a, "Stay connected"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(StayConnectedService::class.java.name, started?.component?.className)
        // Notifications turned off and on again start it again while it stays on.
        AppScreens.toggle(a, "Shows only \"New message\": never who sent it or what it says.")
        AppScreens.toggle(a, "Off: nothing is shown when Spirit is closed.")
        assertEquals(StayConnectedService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className)
        // The local build names no push project, so the switch explains instead of registering routes.
        AppScreens.toggle(a, "Faster notifications through Google")
        assertTrue("Not available in this build." in AppScreens.texts(a))
        AppScreens.close(app)
    }

    @Test
    fun anUnlockWithAChatAsksOnceForTheNotificationPermission() {
        var app = AppScreens.signedIn(services, "adjoa", "+233201239108")
        requestFrom(Phones.phone(services, "kojo", "+233201239109"), "adjoa")
        runBlocking { messenger().accept(messenger().store.requests().single().requestId) }
        val asked = (1..2).map {
            // The old process's last database work (the accept's sharing, a sync) ends before it does.
            runBlocking { kotlinx.coroutines.delay(300); messenger().work { } }
            AppScreens.close(app)
            app = AppScreens.launch()
            texts(app.get())
            runBlocking { AppSession.instance!!.unlock(AppScreens.PIN.toCharArray()) }
            texts(app.get())
            Thread.sleep(300)
            texts(app.get())
            shadowOf(app.get()).lastRequestedPermission?.requestedPermissions?.toList()
        }
        assertEquals(listOf(listOf(Manifest.permission.POST_NOTIFICATIONS), null), asked)
        AppScreens.close(app)
    }

    @Test
    fun aPushWakeupOfTheLockedPhoneNotifiesOfAContactsMessage() {
        val app = AppScreens.signedIn(services, "efua", "+233201239110")
        val kwesi = Phones.phone(services, "kwesi", "+233201239111")
        requestFrom(kwesi, "efua")
        runBlocking { messenger().accept(messenger().store.requests().single().requestId); kwesi.messenger.sync { true }; messenger().sync { true } }
        menu(app.get(), "Notifications")
        assertTrue("Not available in this build." in AppScreens.toggle(app.get(), "Faster notifications through Google"))
        AppScreens.close(app)
        // The locked phone peeks with the tokens kept for it: nothing waits at first, then the contact's message does.
        val wakeups = Robolectric.setupService(SpiritWakeupService::class.java)
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        wakeups.onMessageReceived(RemoteMessage())
        assertTrue(manager.allNotifications.isEmpty())
        runBlocking { kwesi.messenger.send(kwesi.messenger.chats().single().contactId, "are you there?", "") }
        wakeups.onMessageReceived(RemoteMessage())
        assertEquals(listOf("You have a new message."), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        // Both wakeups are counted for the notification health and the delivery diagnostics.
        val health = RuntimeEnvironment.getApplication().getSharedPreferences("spirit.notify", 0)
        assertEquals(listOf(2L, 1L, "push"), listOf(health.getLong("checks", 0), health.getLong("notified", 0), health.getString("last_check_source", null)))
        // A tap on it opens the app.
        manager.allNotifications.single().contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }

    @Test
    fun withoutPushTheClosedAppChecksAboutEvery15MinutesAndNotifiesOfAContactsMessage() {
        val app = AppScreens.signedIn(services, "serwa", "+233201239141")
        val kobina = Phones.phone(services, "kobina", "+233201239142")
        requestFrom(kobina, "serwa")
        runBlocking { messenger().accept(messenger().store.requests().single().requestId); kobina.messenger.sync { true }; messenger().sync { true } }
        AppScreens.close(app)
        // Relaunched and opened with the PIN: the unlock keeps the contact's mailbox, beside the intro box, for the locked phone's checks.
        val again = AppScreens.launch()
        type(again.get(), "PIN", AppScreens.PIN)
        tap(again.get(), "Unlock")
        repeat(200) { if (NotificationStore(again.get()).read().size < 2) texts(again.get()) }
        AppScreens.close(again)
        runBlocking { kobina.messenger.send(kobina.messenger.chats().single().contactId, "still up?", "") }
        // A quarter of an hour passes for the phone: the check it scheduled runs.
        androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).timePassed(15 * 60_000L)
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val health = RuntimeEnvironment.getApplication().getSharedPreferences("spirit.notify", 0)
        // The check is recorded once it has notified.
        repeat(200) { if (manager.allNotifications.isEmpty() || health.getString("last_check_source", null) == null) Thread.sleep(50) }
        assertEquals(listOf("You have a new message."), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        assertEquals("periodic", health.getString("last_check_source", null))
    }

    @Test
    fun theNotificationSettingsTellWhenSpiritLastCheckedAndSendATestNotification() {
        val app = AppScreens.signedIn(services, "akosua", "+233201239112")
        val a = app.get()
        val page = menu(a, "Notifications")
        assertTrue(page.toString(), "Last background check: never" in page)
        tap(a, "Send a test notification")
        val manager = shadowOf(a.getSystemService(NotificationManager::class.java))
        assertEquals(1, manager.allNotifications.size)
        AppScreens.close(app)
    }

    @Test
    fun withFasterNotificationsOnAContactsMessageToTheClosedAppWakesItsRoute() {
        System.setProperty("spirit.fcm", "true")
        try {
            val app = AppScreens.signedIn(services, "ekua", "+233201239113")
            val kweku = Phones.phone(services, "kweku", "+233201239114")
            requestFrom(kweku, "ekua")
            runBlocking { messenger().accept(messenger().store.requests().single().requestId); kweku.messenger.sync { true }; messenger().sync { true } }
            menu(app.get(), "Notifications")
            val on = AppScreens.toggle(app.get(), "Faster notifications through Google")
            assertTrue(on.toString(), "Not available in this build." !in on)
            // The routes reach the relay off the main thread.
            fun announced() = NotificationStore(app.get()).read().let { boxes -> boxes.isNotEmpty() && boxes.all { it.routeId != null && BackgroundDelivery.announcedRoutes[it.mailboxId] == it.routeId } }
            repeat(100) { if (!announced()) texts(app.get()) }
            AppScreens.close(app)
            val before = services.wakeup.pushes.size
            runBlocking { kweku.messenger.send(kweku.messenger.chats().single().contactId, "wake up", "") }
            assertEquals(before + 1, services.wakeup.pushes.size)
        } finally {
            System.clearProperty("spirit.fcm")
        }
    }

    @Test
    fun aContactsCodeShownToTheCameraSendsThemAVerifiedRequest() {
        val app = AppScreens.signedIn(services, "adzo", "+233201239131")
        val kodwo = Phones.phone(services, "kodwo", "+233201239132")
        val context = RuntimeEnvironment.getApplication()
        val cameras = context.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        tap(app.get(), "Contacts")
        tap(app.get(), "Scan")
        // The camera sees kodwo's code: dark modules 0, light 255, four modules of quiet zone.
        val qr = QrCode.encodeText(runBlocking { kodwo.messenger.buildQrContact() }, QrCode.Ecc.MEDIUM)
        val side = (qr.size + 8) * 4
        val frame = ByteArray(side * side) { i -> if (qr.getModule(i % side / 4 - 4, i / side / 4 - 4)) 0 else -1 }
        // The code stays before the camera until the scan screen, which sets its analysis up as it opens, answers.
        val answered = (1..6).any {
            assertTrue(ProcessCameraProvider.deliverFrame(side, side, frame))
            runCatching { AppScreens.waitFor(app.get(), "Request sent to @kodwo", substring = true, timeoutMs = 5_000) }.isSuccess
        }
        assertTrue(answered)
        runBlocking { kodwo.messenger.sync { true } }
        assertEquals("adzo", kodwo.database.requests().single().username)
        AppScreens.close(app)
    }

    @Test
    fun privacyModeIsAskedForFromContactSettingsAndReachesTheContact() {
        val app = AppScreens.signedIn(services, "nana", "+233201239112")
        val a = app.get()
        val akua = Phones.phone(services, "akua", "+233201239113")
        settingsOf(a, akua, "nana", "akua")
        tap(a, "Ask to turn it on")
        AppScreens.waitFor(a, "Waiting for @akua to turn on privacy mode…")
        runBlocking { akua.messenger.sync { true } }
        val nana = runBlocking { akua.messenger.chats().single().contactId }
        assertEquals(true, runBlocking { akua.messenger.work { akua.messenger.privacyStatus(System.currentTimeMillis(), nana) } }.theirRequestOn)
        // The app locks while the pages reload after a change, and a change made as it locked reaches them
        // after: the reloads stop, they don't crash the app.
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val m = messenger()
            m.changed()
            Thread.sleep(300)
            AppSession.instance!!.lock()
            thread { m.changed() }.join()
            texts(a)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        AppScreens.close(app)
    }

    @Test
    fun theSafetyNumberIsVerifiedByQrFromContactSettings() {
        val app = AppScreens.signedIn(services, "ekow", "+233201239114")
        val a = app.get()
        settingsOf(a, Phones.phone(services, "adwoa", "+233201239115"), "ekow", "adwoa")
        assertTrue("Point the camera at your friend's Spirit QR code." in tap(a, "Scan their QR code"))
        AppScreens.close(app)
    }

    @Test
    fun aFindMeInviteFindsTheAccountOnce() {
        val app = AppScreens.signedIn(services, "fiifi", "+233201239116")
        val a = app.get()
        val yaa = Phones.phone(services, "yaa", "+233201239117")
        val code = runBlocking { yaa.messenger.createInvite() }
        tap(a, "Contacts")
        tap(a, "Add")
        type(a, "username", "yaa")
        type(a, "Invite code (optional)", code)
        assertTrue("@yaa" in tap(a, "Search"))
        // The code is used up: another phone holding it finds no one.
        assertEquals(FindResult.NotFound, runBlocking { Phones.phone(services, "kobby", "+233201239118").messenger.find("yaa", code) })
        AppScreens.close(app)
    }

    @Test
    fun aFoundPersonsPublicPhotoOpensInTheViewer() {
        val app = AppScreens.signedIn(services, "araba", "+233201239119")
        val a = app.get()
        val gina = Phones.phone(services, "gina", "+233201239120")
        runBlocking {
            val gallery = gina.messenger.gallery!!
            gallery.setProfile(displayName = "Gina", nameVisibility = GalleryVisibility.Everyone, bio = null, bioVisibility = GalleryVisibility.Contacts, showShop = false)
            val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            gallery.add(GalleryMedia(GalleryKind.Photo, png, png, 40, 30, 0L, false),
                GallerySettings(GalleryVisibility.Everyone, "Hills", null, true))
        }
        tap(a, "Contacts")
        tap(a, "Add")
        type(a, "username", "gina")
        type(a, "Invite code (optional)", runBlocking { gina.messenger.createInvite() })
        assertTrue("@gina's Gallery" in tap(a, "Search"))
        tap(a, "Photo, Everyone")
        // The found profile's item loads: its caption, its audience and the photo itself.
        assertTrue("Everyone" in AppScreens.waitFor(a, "Hills"))
        repeat(100) { if (a.composeHost!!.root.find { it.kind == "Image" } == null) texts(a) }
        assertTrue(a.composeHost!!.root.find { it.kind == "Image" } != null)
        AppScreens.close(app)
    }
}
