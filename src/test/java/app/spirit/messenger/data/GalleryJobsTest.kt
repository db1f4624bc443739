package app.spirit.messenger.data

import android.Manifest
import android.content.Context
import androidx.biometric.BiometricPrompt
import app.spirit.messenger.AppScreens
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryIds
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryShare
import app.spirit.identity.GalleryVisibility
import app.spirit.identity.ProtectedMediaPolicy
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The gallery jobs through the gallery AppGraph gives Messenger, phones against the local services. */
@RunWith(RobolectricTestRunner::class)
class GalleryJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val photo = ByteArray(5000) { (it * 31).toByte() }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun phone(name: String, number: String) = Phones.phone(services, name, number)

    /**
     * [owner] and [viewer] become contacts; [owner] adds a protected photo for contacts and the next
     * syncs share it. Gives the item and the owner's contact id on the viewer's phone.
     */
    private fun shareProtected(owner: AppGraph, viewer: AppGraph): Pair<GalleryEntry, String> = runBlocking {
        val found = owner.messenger.find(viewer.messenger.profile().username, viewer.messenger.createInvite()) as FindResult.Found
        owner.messenger.requestFound(found.token)
        viewer.messenger.sync { true }
        viewer.messenger.accept(viewer.database.requests().single().requestId)
        owner.messenger.sync { true }
        val gallery = owner.messenger.gallery!!
        gallery.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Contacts, null, ProtectedMediaPolicy.DEFAULT, true))
        owner.messenger.sync { true }
        viewer.messenger.sync { true }
        gallery.ownEntries().single().first.entry to viewer.messenger.chats().single().contactId
    }

    @Test
    fun aPhotoAddedForContactsIsEnrolledUploadedSealedAndListedAsOwn() = runBlocking {
        val gallery = phone("alice", "+233201231001").messenger.gallery!!
        gallery.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Contacts, "  Sunset  ", null, true))

        val entry = gallery.ownEntries().single().first.entry
        assertFalse(entry.public)
        assertNotNull(entry.token)
        assertEquals(listOf("Sunset"), gallery.own().items.map { (it as GalleryItemView).caption })
        // The gallery service holds only ciphertext; the owner reads the photo back through it.
        assertFalse(services.gallery.items.getValue(entry.id).media!!.contentEquals(photo))
        assertArrayEquals(photo, gallery.media(GalleryOwner(null, null), entry.id))
    }

    @Test
    fun aGalleryShownToEveryoneIsPublishedUnderTheIdentityKeysProfileAndFoundByThatKey() = runBlocking {
        val graph = phone("gina", "+233201231006")
        val gallery = graph.messenger.gallery!!
        gallery.setProfile(displayName = "Gina", nameVisibility = GalleryVisibility.Everyone, bio = null,
            bioVisibility = GalleryVisibility.Contacts, showShop = false)
        gallery.add(GalleryMedia(GalleryKind.Photo, photo, byteArrayOf(1, 2, 3), 40, 30, 0L, false),
            GallerySettings(GalleryVisibility.Everyone, "Hills", null, true))

        val identity = graph.messenger.engine.publicIdentity().ed25519
        val published = services.gallery.profiles.getValue(identity.trimEnd('='))
        assertEquals(GalleryIds.profile(identity), published["profile"])
        // The manifest asset is a blob at the attachment service, named with its download token.
        assertEquals(2, (published["assetId"] as String).split(':').size)
        assertEquals("2", gallery.settings.setting("gallery_published"))

        val (profile, found) = phone("hugo", "+233201231007").messenger.gallery!!.find(identity)
        assertEquals(published["profile"], profile)
        assertEquals("Gina", found.displayName)
        assertEquals(listOf("Hills"), found.items.map { it.caption })
    }

    @Test
    fun aProtectedPhotoSealedToTheVaultOpensInTheV2ViewerAndABreachBurnsIt() = runBlocking {
        val app = AppScreens.signedIn(services, "dave", "+233201231003")
        val a = app.get()
        val graph = AppGraph.current("relay.db")!!
        graph.keyManager.spiritKeyring().run {
            createRecovery(ByteArray(32) { 1 }, ByteArray(32) { 2 })
            createVault()
        }
        val (entry, carol) = shareProtected(phone("carol", "+233201231002"), graph)

        val viewer = graph.messenger.gallery!!.protectedV2Items
        assertFalse(viewer.usesLegacyViewer(carol, entry.id))
        assertTrue(viewer.protectedV2Session(carol, entry.id).keyInVault)
        // Opened from carol's gallery in the viewer's own order: the fingerprint, then the front camera's one viewer reveals it.
        shadowOf(a.application).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.CAMERA)
        AppScreens.frontCamera()
        AppScreens.tap(a, "Contacts")
        AppScreens.tap(a, "@carol")
        AppScreens.tap(a, "Photo, Protected view, Contacts only")
        BiometricPrompt.hostSensor = { true }
        try {
            AppScreens.tap(a, "Continue")
            AppScreens.faces(1) { AppScreens.texts(a).any { it.matches(Regex("\\d+s")) || "no longer available" in it } }
            assertTrue(AppScreens.texts(a).toString(), AppScreens.texts(a).any { it.matches(Regex("\\d+s")) })
            // A second face is a breach: the item is burned.
            AppScreens.faces(2) { "Privacy protection activated" in AppScreens.texts(a) }
        } finally {
            BiometricPrompt.hostSensor = null
        }
        var tries = 0
        while (runCatching { viewer.protectedV2Session(carol, entry.id) }.isSuccess && tries++ < 50) Thread.sleep(100)
        assertTrue(runCatching { viewer.protectedV2Session(carol, entry.id) }.exceptionOrNull() is UserFacingException)
        AppScreens.close(app)
    }

    @Test
    fun withoutAVaultAProtectedPhotoOpensInTheLegacyViewerAndItsFinalDeletingViewBurnsIt() = runBlocking {
        val graph = phone("frank", "+233201231005")
        val gallery = graph.messenger.gallery!!
        val (entry, erin) = shareProtected(phone("erin", "+233201231004"), graph)

        val viewer = gallery.protectedItems
        assertTrue(gallery.protectedV2Items.usesLegacyViewer(erin, entry.id))
        assertEquals(0, viewer.protectedSession(erin, entry.id).viewsUsed)
        viewer.prepareProtected(erin, entry.id)
        assertArrayEquals(photo, viewer.openProtected(erin, entry.id).bytes)
        viewer.protectedViewCounted(erin, entry.id, 1)
        viewer.protectedViewEnded(erin, entry.id, true, true)
        // Burned: it no longer opens, and a later share of it is not stored again.
        assertTrue(runCatching { viewer.protectedSession(erin, entry.id) }.exceptionOrNull() is UserFacingException)
        gallery.received(erin, true, ContactMessage.Gallery(GalleryShare(2, null, null, null, null, listOf(entry))))
        assertTrue(gallery.contactEntries(erin).isEmpty())
    }
}
