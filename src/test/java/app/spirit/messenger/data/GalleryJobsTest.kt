package app.spirit.messenger.data

import app.relay.crypto.OrderSession
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.AttachmentClient
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.relay.storage.LocalKeyManager
import app.relay.storage.SpiritKeyring
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryShare
import app.spirit.identity.GalleryVisibility
import app.spirit.identity.IdentityClient
import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.VerifyClient
import app.spirit.messenger.variant.FullFeatures
import com.google.zxing.Result
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The gallery jobs through PhoneGallery, wired as AppGraph wires it, against the local services. */
@RunWith(RobolectricTestRunner::class)
class GalleryJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            AndroidKeyStoreStandIn.install()
            services = LocalServices.start()
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    /** A registered account's gallery: the account's store, messenger and feature set, and the gallery over them. */
    private fun gallery(name: String, phone: String, keyring: () -> SpiritKeyring? = { null }): PhoneGallery = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val db = AppGraphSchema.open(File(app.filesDir, "$name.db"))
        val engine = VodozemacEncryptionEngine(db) { ByteArray(32) { 7 } }
        val messenger = Messenger(
            db, engine, OrderSession(ReadCapability(services.relay.url)),
            IdentityClient(ReadCapability(services.directory.url, 7), engine, null), {}, null, { ByteArray(32) { 3 } },
            { false }, null, AttachmentClient(services.attachments.url), File(app.filesDir, "$name-attachments"), null, null,
        )
        val verify = VerifyClient(ReadCapability(services.verify.url, 7))
        val ticket = verify.requestCode("sms", phone).let { id ->
            verify.redeem(id, services.verify.codes.getValue(phone), Base64.getDecoder().decode(services.phoneTicket.spkiBase64))
        }
        assertEquals(RegisterResult.Created.INSTANCE, messenger.register(name, {}, ticket, false))
        val config = AppConfig(galleryUrl = services.gallery.url, galleryEnrollSpki = services.galleryEnroll.spkiBase64)
        val features = FullFeatures(app, config, db, { ByteArray(32) { 5 } }, keyring)
        PhoneGallery(
            GalleryClient(ReadCapability(config.galleryUrl!!, 8)), Base64.getDecoder().decode(config.galleryEnrollSpki),
            features.database, features.backup, features.stateKey, Result(messenger, features), features.backupChanged,
            KeyringSpiritModeAccess(features.keyring),
        )
    }

    private val photo = ByteArray(5000) { (it * 31).toByte() }

    @Test
    fun aPhotoAddedForContactsIsEnrolledUploadedSealedAndListedAsOwn() = runBlocking {
        val gallery = gallery("alice", "+233201234567")
        gallery.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Contacts, "  Sunset  ", null, true))

        val entry = gallery.own().single().first.entry
        assertFalse(entry.public)
        assertEquals("Sunset", entry.caption)
        assertNotNull(entry.token)
        // The gallery service holds only ciphertext; the owner reads the photo back through it.
        assertFalse(services.gallery.items.getValue(entry.id).media!!.contentEquals(photo))
        assertArrayEquals(photo, gallery.media(GalleryOwner(null, null), entry.id))
    }

    @Test
    fun aContactsProtectedPhotoOpensInTheViewerAndBurnsAfterItsFinalDeletingView() = runBlocking {
        val alice = gallery("carol", "+233201234570")
        alice.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Contacts, null, ProtectedMediaPolicy.DEFAULT, true))
        val entry = alice.own().single().first.entry
        val bob = gallery("dave", "+233201234571")
        bob.received("carol", true, ContactMessage.Gallery(GalleryShare(1, null, null, null, null, listOf(entry))))

        val viewer = bob.protectedItems
        assertTrue(bob.protectedV2Items.usesLegacyViewer("carol", entry.id))
        val session = viewer.protectedSession("carol", entry.id)
        assertEquals(0, session.viewsUsed)
        viewer.prepareProtected("carol", entry.id)
        assertArrayEquals(photo, viewer.openProtected("carol", entry.id).bytes)
        viewer.protectedViewCounted("carol", entry.id, 1)
        viewer.protectedViewEnded("carol", entry.id, true, true)
        // Burned: it can't be opened again, and a later share of it is not stored again.
        assertTrue(runCatching { viewer.protectedSession("carol", entry.id) }.exceptionOrNull() is UserFacingException)
        bob.received("carol", true, ContactMessage.Gallery(GalleryShare(2, null, null, null, null, listOf(entry))))
        assertTrue(bob.contactEntries("carol").isEmpty())
    }

    @Test
    fun aProtectedPhotoSealedToTheVaultOpensInTheV2ViewerAndABreachBurnsIt() = runBlocking {
        val alice = gallery("erin", "+233201234572")
        alice.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Contacts, null, ProtectedMediaPolicy.DEFAULT, true))
        val entry = alice.own().single().first.entry
        val keys = LocalKeyManager(RuntimeEnvironment.getApplication(), "frank").also { it.create("2468".toCharArray()) }
        val ring = keys.spiritKeyring()
        ring.createRecovery(ByteArray(32) { 1 }, ByteArray(32) { 2 })
        ring.createVault()
        val bob = gallery("frank", "+233201234573") { ring }
        bob.received("erin", true, ContactMessage.Gallery(GalleryShare(1, null, null, null, null, listOf(entry))))

        val viewer = bob.protectedV2Items
        assertFalse(viewer.usesLegacyViewer("erin", entry.id))
        val session = viewer.protectedV2Session("erin", entry.id)
        assertTrue(session.keyInVault)
        viewer.protectedV2Progress("erin", entry.id, 0, 0L, 1)
        var heard: AttachmentContent? = null
        val content = viewer.openProtectedV2("erin", entry.id) { heard = it }
        assertArrayEquals(photo, content.bytes)
        assertTrue(heard === content)
        viewer.protectedV2Breach("erin", entry.id, ProtectedBreachReason.VIEWER_LIMIT_EXCEEDED)
        assertTrue(runCatching { viewer.protectedV2Session("erin", entry.id) }.exceptionOrNull() is UserFacingException)
    }
}
