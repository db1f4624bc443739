package app.spirit.messenger.ui

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import app.relay.storage.RequestDirection
import app.spirit.messenger.AppScreens
import app.spirit.messenger.MainActivity
import app.spirit.messenger.AppScreens.hold
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.AppScreens.waitFor
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Phones
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.AttachmentType
import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.messenger.data.ProtectedStatus
import app.spirit.messenger.data.requestPrivacyMode
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.media.MediaFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import android.media.MediaMetadataRetriever
import stubs.services.LocalServices

/** The chat jobs as a person does them in the app, with a second phone as the contact. */
@RunWith(RobolectricTestRunner::class)
class ChatsJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    /** The phone in the app ("relay.db") and [other] become contacts; gives the contact id on [other]'s side. */
    private fun contacts(other: AppGraph): String = runBlocking {
        val app = AppGraph.current("relay.db")!!
        val found = other.messenger.find(app.messenger.profile().username, app.messenger.createInvite()) as FindResult.Found
        other.messenger.requestFound(found.token)
        // The request may come in on the app's own live socket while this pulls.
        var request = app.database.requests().firstOrNull { it.direction == RequestDirection.INCOMING }
        while (request == null) {
            app.messenger.sync { true }
            request = app.database.requests().firstOrNull { it.direction == RequestDirection.INCOMING }
        }
        app.messenger.accept(request.requestId)
        other.messenger.sync { true }
        other.messenger.chats().single().contactId
    }

    @Test
    fun aContactsMessageArrivesAndIsAnsweredRepliedToAndDeleted() = runBlocking {
        val app = AppScreens.signedIn(services, "ama", "+233201240001")
        val a = app.get()
        val kofi = Phones.phone(services, "kofi", "+233201240002")
        val kofiSeesAma = contacts(kofi)
        kofi.messenger.send(kofiSeesAma, "hello ama", "")
        waitFor(a, "hello ama")

        tap(a, "@kofi")
        waitFor(a, "hello ama")
        type(a, "Message", "hi kofi")
        tap(a, "Send")
        hold(a, "hello ama")
        tap(a, "Reply")
        type(a, "Message", "about that")
        tap(a, "Send")
        hold(a, "hi kofi")
        tap(a, "Delete for everyone")
        assertTrue(tap(a, "Delete").toString(), "This message was deleted." in texts(a))

        kofi.messenger.sync { true }
        val seen = kofi.messenger.conversation(kofiSeesAma)!!.messages.filter { !it.deleted && it.text.isNotEmpty() }
        assertEquals(listOf("hello ama", "about that"), seen.map { it.text })
        assertEquals("hello ama", seen.last().replyTo?.text)
        AppScreens.close(app)
    }

    @Test
    fun aChatLockedWithTheChatPinLeavesTheListAndOpensFromLockedChatsWithThePin() = runBlocking {
        val app = AppScreens.signedIn(services, "esi", "+233201240003")
        val a = app.get()
        val yaw = Phones.phone(services, "yaw", "+233201240004")
        yaw.messenger.send(contacts(yaw), "our secret", "")
        waitFor(a, "our secret")

        // Profile, its menu, Privacy, Chat Lock: set the chat PIN.
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        tap(a, "Chat Lock")
        tap(a, "Set a chat PIN")
        type(a, "New chat PIN", "135790")
        type(a, "Type it again", "135790")
        type(a, "Your app PIN", AppScreens.PIN)
        tap(a, "Set PIN")
        waitFor(a, "Chat PIN on · 0 locked")
        repeat(3) { a.composeHost!!.back() }

        // The chat locked from its header leaves the list for the locked chats entry.
        tap(a, "@yaw")
        tap(a, "Lock")
        waitFor(a, "Unlock")
        a.composeHost!!.back()
        val list = waitFor(a, "Locked chats")
        assertTrue(list.toString(), "our secret" !in list && "1 chat · chat PIN" in list)

        // Just set, the chat PIN is still open here; leaving the locked chats closes it, so the next visit asks for it.
        assertTrue("@yaw" in tap(a, "Locked chats"))
        a.composeHost!!.back()
        tap(a, "Locked chats")
        type(a, "Chat PIN", "135790")
        assertTrue("@yaw" in tap(a, "Open"))
        tap(a, "@yaw")
        waitFor(a, "our secret")

        // With the chat PIN closed again, removing the lock says so and keeps the chat locked.
        repeat(2) { a.composeHost!!.back() }
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        tap(a, "Chat Lock")
        tap(a, "Remove chat PIN")
        tap(a, "Remove")
        assertTrue("Chat PIN on \u00b7 1 locked" in waitFor(a, "Enter your chat PIN first."))
        AppScreens.close(app)
    }

    @Test
    fun aFileChosenFromTheAttachMenuReachesTheContactAfterAnUnreadableOneSaysWhy() = runBlocking {
        val app = AppScreens.signedIn(services, "abla", "+233201240005")
        val a = app.get()
        val kwame = Phones.phone(services, "kwame", "+233201240006")
        val kwameSeesAbla = contacts(kwame)
        kwame.messenger.send(kwameSeesAbla, "send the minutes", "")
        waitFor(a, "send the minutes")
        tap(a, "@kwame")
        waitFor(a, "send the minutes")
        // The paperclip's menu opens the document picker, answered here with [file].
        fun send(file: Uri, content: InputStream) {
            shadowOf(a.contentResolver).registerInputStream(file, content)
            tap(a, "Attach a photo or file")
            tap(a, "File")
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        send(Uri.parse("content://docs/gone"), object : InputStream() { override fun read(): Int = throw IOException("The file is gone.") })
        assertTrue("Encrypting\u2026" !in waitFor(a, "The file is gone."))

        val minutes = "Minutes of Monday's meeting".toByteArray()
        send(Uri.parse("content://docs/minutes"), ByteArrayInputStream(minutes))
        var received = emptyList<Long>()
        repeat(100) {
            if (received.isEmpty()) {
                texts(a)
                kwame.messenger.sync { true }
                received = kwame.messenger.conversation(kwameSeesAbla)!!.messages.mapNotNull { it.attachment?.size }
            }
        }
        assertEquals(listOf(minutes.size.toLong()), received)
        // Kwame's file back: its row fetches and opens it, offering to save it.
        kwame.messenger.sendAttachment(kwameSeesAbla, AttachmentDraft(AttachmentType.File, "text/plain", "notes.txt", 5L, 0, 0, 0L, null, { ByteArrayInputStream("noted".toByteArray()) }), null)
        assertTrue(tap(a, waitFor(a, "notes.txt", substring = true).first { "notes.txt" in it }).toString(), "Save to this phone?" in waitFor(a, "Save to this phone?"))
        AppScreens.close(app)
    }

    @Test
    fun theChatLockPageOpenedAgainKnowsTheChatPinIsSet() {
        val app = AppScreens.signedIn(services, "afia", "+233201240007")
        val a = app.get()
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        tap(a, "Chat Lock")
        tap(a, "Set a chat PIN")
        type(a, "New chat PIN", "135790")
        type(a, "Type it again", "135790")
        type(a, "Your app PIN", AppScreens.PIN)
        tap(a, "Set PIN")
        waitFor(a, "Chat PIN on \u00b7 0 locked")
        a.composeHost!!.back()
        tap(a, "Chat Lock")
        val again = waitFor(a, "Change chat PIN")
        assertTrue(again.toString(), "Set a chat PIN" !in again && "Remove chat PIN" in again && "Hide locked chats" in again)
        AppScreens.close(app)
    }

    @Test
    fun withPrivacyModeAcceptedAMessageStaysConcealedUntilRevealed() = runBlocking {
        val app = AppScreens.signedIn(services, "akua", "+233201240008")
        val a = app.get()
        val kojo = Phones.phone(services, "kojo", "+233201240009")
        val kojoSeesAkua = contacts(kojo)
        kojo.messenger.send(kojoSeesAkua, "the gate code is 4471", "")
        waitFor(a, "the gate code is 4471")
        tap(a, "@kojo")
        kojo.messenger.requestPrivacyMode(kojoSeesAkua, true)
        waitFor(a, "@kojo wants to turn on privacy mode.")
        tap(a, "Accept")
        val concealed = waitFor(a, "Private message \u00b7 Tap to reveal")
        assertTrue(concealed.toString(), "the gate code is 4471" !in concealed)
        assertTrue(tap(a, "Reveal").toString(), "the gate code is 4471" in texts(a))
        AppScreens.close(app)
    }

    @Test
    fun aPhotoTakenAVideoRecordedAndAVoiceMessageFromTheChatReachTheContact() = runBlocking {
        val app = AppScreens.signedIn(services, "adwoa", "+233201240010")
        val a = app.get()
        val kobby = Phones.phone(services, "kobby", "+233201240011")
        val kobbySeesAdwoa = contacts(kobby)
        kobby.messenger.send(kobbySeesAdwoa, "show me the view", "")
        waitFor(a, "show me the view")
        tap(a, "@kobby")
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The phone's back camera.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(a.getSystemService(CameraManager::class.java)).addCamera("0", back)
        tap(a, "Attach a photo or file")
        val camera = tap(a, "Take a photo")
        assertTrue(camera.toString(), "Take photo" in camera && "show me the view" !in camera)
        tap(a, "Take photo")
        received(a, kobby, kobbySeesAdwoa, listOf("image/jpeg"))
        // The recorder, with the microphone too: a clip of a second or two, sent whole (the attach
        // button is back once the photo's send is done).
        repeat(100) { if (runCatching { a.composeHost!!.findByText("Attach a photo or file") }.isFailure) texts(a).also { Thread.sleep(50) } }
        tap(a, "Attach a photo or file")
        val recorder = tap(a, "Record a video")
        assertTrue(recorder.toString(), "Record a video" in recorder && "show me the view" !in recorder)
        // Record comes on once the preview has its surface and the camera is open on it.
        var screen = texts(a)
        for (i in 0 until 100) if ("Stop and send" !in screen) screen = tap(a, "Record").also { Thread.sleep(50) }
        waitFor(a, "Recording 0:01", substring = true)
        tap(a, "Stop and send")
        waitFor(a, "Trim video")
        tap(a, "Use this part")
        waitFor(a, "Send this video?")
        tap(a, "Send")
        received(a, kobby, kobbySeesAdwoa, listOf("image/jpeg", "video/mp4"))
        // A voice message: what the microphone heard while recording.
        tap(a, "Record a voice message")
        waitFor(a, "Recording 0:01")
        tap(a, "Send")
        received(a, kobby, kobbySeesAdwoa, listOf("image/jpeg", "video/mp4", "audio/aac"))
        AppScreens.close(app)
    }

    /** Waits until [other] holds the attachments of [mimes], in order, from the phone in the app. */
    private suspend fun received(a: MainActivity, other: AppGraph, contact: String, mimes: List<String>) {
        var got = emptyList<String>()
        repeat(100) {
            if (got != mimes) {
                texts(a)
                other.messenger.sync { true }
                got = other.messenger.conversation(contact)!!.messages.mapNotNull { it.attachment?.mime }
            }
        }
        assertEquals(mimes, got)
    }

    @Test
    fun aProtectedPhotoOpensInItsViewerFromTheChatAndClosesBackToIt() = runBlocking {
        val app = AppScreens.signedIn(services, "efe", "+233201240012")
        val a = app.get()
        val selorm = Phones.phone(services, "selorm", "+233201240013")
        val selormSeesEfe = contacts(selorm)
        selorm.messenger.send(selormSeesEfe, "for your eyes only", "")
        val photo = PhotoPrep.draft(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).let {
            AttachmentDraft(it.type, it.mime, null, it.length, it.width, it.height, 0L, null, it.open)
        }
        selorm.messenger.sendProtectedPhoto(selormSeesEfe, photo, ProtectedMediaPolicy.DEFAULT)
        // A normal permission, granted on install.
        shadowOf(a.application).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        waitFor(a, "@selorm")
        tap(a, "@selorm")
        waitFor(a, "Open")
        AppScreens.frontCamera()
        val viewer = tap(a, "Open")
        // The viewer watches through the front camera; its intro comes first.
        assertTrue(viewer.toString(), "Keep your face visible" in viewer && "for your eyes only" !in viewer)
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        tap(a, "Continue")
        // The front camera watches: its one viewer sees the photo, and a second face removes it.
        AppScreens.faces(1) { runCatching { a.composeHost!!.findByText("Protected photo") }.isSuccess }
        AppScreens.faces(2) { "Privacy protection activated" in AppScreens.texts(a) }
        assertTrue("for your eyes only" in tap(a, "Close"))
        AppScreens.close(app)
    }

    @Test
    fun aProtectedV2PhotoOpensOnceTheFingerprintVerifiesAndIsWatchedThroughTheFrontCamera() = runBlocking {
        val app = AppScreens.signedIn(services, "aba", "+233201240020")
        val a = app.get()
        // Spirit Mode's keys on this phone, with the vault protected media opens under.
        AppGraph.current("relay.db")!!.keyManager.spiritKeyring().run { createRecovery(ByteArray(32) { 1 }, ByteArray(32) { 2 }); createVault() }
        val kwabena = Phones.phone(services, "kwabena", "+233201240021")
        val kwabenaSeesAba = contacts(kwabena)
        kwabena.messenger.send(kwabenaSeesAba, "look once", "")
        // The app's capabilities (protected media v2 among them) reach kwabena.
        AppGraph.current("relay.db")!!.messenger.sync { true }
        kwabena.messenger.sync { true }
        val photo = PhotoPrep.draft(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).let {
            AttachmentDraft(it.type, it.mime, null, it.length, it.width, it.height, 0L, null, it.open)
        }
        kwabena.messenger.sendProtectedMedia(kwabenaSeesAba, photo, ProtectedMediaPolicy(false, 1, 1, 5, ProtectedMediaPolicy.Absence.Conceal, true, false, 2))
        shadowOf(a.application).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.CAMERA)
        AppScreens.frontCamera()
        // On a phone without a fingerprint sensor the viewer says at once that it can't verify, and the photo stays to open.
        Shadow.extract<ShadowBiometricManager>(a.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        waitFor(a, "@kwabena")
        tap(a, "@kwabena")
        waitFor(a, "Open")
        assertTrue("Keep your face visible" in tap(a, "Open"))
        tap(a, "Continue")
        waitFor(a, "This phone can't verify you with strong biometrics.")
        tap(a, "Close")
        androidx.biometric.BiometricPrompt.hostSensor = { true }
        try {
            waitFor(a, "Open")
            tap(a, "Open")
            // Verified, the photo shows its seconds while the front camera sees its one viewer; a second face removes it.
            AppScreens.faces(1) { "4s" in texts(a) }
            AppScreens.faces(2) { "Privacy protection activated" in texts(a) }
        } finally {
            androidx.biometric.BiometricPrompt.hostSensor = null
        }
        // The sender's copy learns the breach and its reason.
        suspend fun sent() = kwabena.messenger.run { sync { true }; conversation(kwabenaSeesAba)!!.messages.single { it.protectedMedia != null }.protectedMedia!! }
        var tries = 0
        while (sent().status != ProtectedStatus.Breach && tries++ < 50) Thread.sleep(100)
        assertEquals(ProtectedStatus.Breach, sent().status)
        assertEquals(ProtectedBreachReason.VIEWER_LIMIT_EXCEEDED, sent().breachReason)
        // A protected video (a 45-second clip) picked from the attach menu goes out from the v2 sheet, cut to 30 seconds; kwabena opens it as a video.
        tap(a, "Close")
        val clip = Uri.parse("content://photos.picker/video/8")
        shadowOf(a.contentResolver).registerInputStreamSupplier(clip) { ByteArrayInputStream(start.Mp4.write(45_000, 64, 48, ByteArray(900))) }
        pickProtectedPhoto(a, clip)
        assertTrue("1 person \u00b7 Once" in waitFor(a, "The video will be cut to 30 seconds."))
        tap(a, "Send")
        var video: app.spirit.messenger.data.ChatMessage? = null
        repeat(100) {
            if (video == null) {
                texts(a)
                kwabena.messenger.sync { true }
                video = kwabena.messenger.conversation(kwabenaSeesAba)!!.messages.firstOrNull { !it.outgoing && it.protectedMedia?.video == true }
            }
        }
        assertTrue(kwabena.messenger.protectedV2Session(kwabenaSeesAba, video!!.id).videoDurationMs!! in 29_000L..30_000L)
        assertEquals("video/mp4", kwabena.messenger.openProtectedV2(kwabenaSeesAba, video!!.id) {}.mime)
        // A v1 protected photo that arrives with Spirit Mode set up is sealed to the vault: it opens behind the same gate and is drawn.
        kwabena.messenger.sendProtectedPhoto(kwabenaSeesAba, photo, ProtectedMediaPolicy.DEFAULT)
        waitFor(a, "Open")
        androidx.biometric.BiometricPrompt.hostSensor = { true }
        try {
            tap(a, "Open")
            AppScreens.faces(1) { "9s" in texts(a) }
        } finally {
            androidx.biometric.BiometricPrompt.hostSensor = null
        }
        AppScreens.close(app)
    }

    /** Picks a protected photo from the attach menu: a JPEG the phone holds, which its provider gives as a stream only, as the decoder then reads it (or the video [picked]). */
    private fun pickProtectedPhoto(a: MainActivity, picked: Uri? = null) {
        val photo = Uri.parse("content://photos.picker/photo/9")
        val jpeg = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("photos.picker", object : android.content.ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = if (uri == picked) "video/mp4" else "image/jpeg"
            override fun openTypedAssetFile(uri: Uri, filter: String, opts: android.os.Bundle?): android.content.res.AssetFileDescriptor = throw java.io.FileNotFoundException()
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: android.content.ContentValues?) = null
            override fun update(uri: Uri, values: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        }.also { it.attachInfo(a, android.content.pm.ProviderInfo().apply { authority = "photos.picker" }) })
        shadowOf(a.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }
        tap(a, "Attach a photo or file")
        tap(a, "Protected photo")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked ?: photo))
    }

    @Test
    fun aProtectedPhotoForAContactWithoutProtectedMediaV2GoesOutFromTheV1Panel() = runBlocking {
        val app = AppScreens.signedIn(services, "efua", "+233201240018")
        val a = app.get()
        val kweku = Phones.phone(services, "kweku", "+233201240019")
        val kwekuSeesEfua = contacts(kweku)
        kweku.messenger.send(kwekuSeesEfua, "older phone here", "")
        waitFor(a, "older phone here")
        // Their Spirit takes protected photos only, not protected media v2.
        val phone = AppGraph.current("relay.db")!!
        phone.database.db.execSQL("UPDATE contact_caps SET protected_media = 1")
        tap(a, "@kweku")
        waitFor(a, "older phone here")
        pickProtectedPhoto(a)
        waitFor(a, "WHO CAN VIEW?")
        tap(a, "Twice")
        assertTrue("older phone here" in tap(a, "Send protected photo"))
        var sent: app.spirit.messenger.data.ProtectedInfo? = null
        repeat(100) {
            if (sent == null) {
                texts(a)
                kweku.messenger.sync { true }
                sent = kweku.messenger.conversation(kwekuSeesEfua)!!.messages.firstNotNullOfOrNull { it.protectedMedia }
            }
        }
        assertEquals(listOf(1, 2), listOf(sent?.policyVersion, sent?.views))
        AppScreens.close(app)
    }

    @Test
    fun aProtectedPhotoPickedFromTheAttachMenuGoesOutWithTheOptionsChosenOnItsSheet() = runBlocking {
        val app = AppScreens.signedIn(services, "ekua", "+233201240014")
        val a = app.get()
        val fiifi = Phones.phone(services, "fiifi", "+233201240015")
        val fiifiSeesEkua = contacts(fiifi)
        fiifi.messenger.send(fiifiSeesEkua, "send it protected", "")
        waitFor(a, "send it protected")
        tap(a, "@fiifi")
        waitFor(a, "send it protected")
        pickProtectedPhoto(a)
        // Protected media v2, which both phones take: the sheet, its options page, then Send.
        tap(a, waitFor(a, " sec \u00b7 ", substring = true).first { " sec \u00b7 " in it })
        tap(a, "Twice")
        tap(a, "Done")
        assertTrue("Twice" !in tap(a, "Send"))
        var sent: app.spirit.messenger.data.ProtectedInfo? = null
        repeat(100) {
            if (sent == null) {
                texts(a)
                fiifi.messenger.sync { true }
                sent = fiifi.messenger.conversation(fiifiSeesEkua)!!.messages.firstNotNullOfOrNull { it.protectedMedia }
            }
        }
        assertEquals(listOf(2, 2), listOf(sent?.policyVersion, sent?.views))
        AppScreens.close(app)
    }

    @Test
    fun aLongVideoPickedFromTheAttachMenuIsTrimmedAndReachesTheContact() = runBlocking {
        val app = AppScreens.signedIn(services, "ekow", "+233201240016")
        val a = app.get()
        val nana = Phones.phone(services, "nana", "+233201240017")
        val nanaSeesEkow = contacts(nana)
        nana.messenger.send(nanaSeesEkow, "show me the match", "")
        waitFor(a, "show me the match")
        tap(a, "@nana")
        waitFor(a, "show me the match")
        // A 45-second clip the phone can read: its length and one video track.
        val clip = Uri.parse("content://media/picker/0/video/8")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, clip, null), MediaFormat.createVideoFormat("video/avc", 64, 48), ByteArray(900) { it.toByte() })
        tap(a, "Attach a photo or file")
        tap(a, "Video")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(clip))
        waitFor(a, "Trim video")
        tap(a, "Use this part")
        waitFor(a, "Send this video?")
        tap(a, "Send")
        var received = emptyList<String>()
        repeat(100) {
            if (received.isEmpty()) {
                texts(a)
                nana.messenger.sync { true }
                received = nana.messenger.conversation(nanaSeesEkow)!!.messages.mapNotNull { it.attachment?.mime }
            }
        }
        assertEquals(listOf("video/mp4"), received)
        AppScreens.close(app)
    }
}
