package app.spirit.messenger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.spirit.messenger.AppScreens
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Phones
import kotlinx.coroutines.runBlocking
import app.spirit.ui.screens.conversation.ProfileUiState
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The profile page's jobs through the app, and the account page's invite jobs through ProfileViewModel. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /** Runs the main looper until [done] holds, or a step failed (the work runs off the main thread). */
    private fun ProfileViewModel.await(done: (ProfileUiState) -> Boolean): ProfileUiState {
        val until = System.currentTimeMillis() + 20_000
        while (!done(state.value) && (state.value.error == null || state.value.busy)) {
            check(System.currentTimeMillis() < until) { "timed out: ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    private fun model(name: String, number: String): ProfileViewModel {
        val phone = Phones.phone(services, name, number)
        return ProfileViewModel(phone.messenger, phone.messenger, "test", null, null, phone.messenger, phone.messenger, null, null)
    }

    @Test
    fun theAccountPageCreatesAnInviteCodeWithItsExpiry() {
        val model = model("erin", "+233201230021")
        model.onCreateInvite()
        val invited = model.await { it.inviteCode != null && !it.busy }
        assertEquals(null, invited.error)
        assertNotNull(invited.inviteExpires)
    }

    @Test
    fun theAccountPageCreatesAJoinInviteFromTheAllowance() {
        val model = model("frank", "+233201230022")
        val loaded = model.await { it.joinInvitesRemaining != null }
        assertTrue(loaded.joinInvitesEligible)
        val before = loaded.joinInvitesRemaining!!
        model.onCreateJoinInvite()
        val joined = model.await { it.joinInviteText != null && !it.busy }
        assertEquals(null, joined.error)
        assertEquals(before - 1, joined.joinInvitesRemaining)
    }

    @Test
    fun editProfileFromTheProfileMenuSavesTheNameTheProfilePageShows() {
        val app = AppScreens.signedIn(services, "kofi", "+233201230023")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "More options")
            val editor = AppScreens.tap(activity, "Edit Profile")
            assertTrue(editor.toString(), "Edit profile" in editor)
            AppScreens.type(activity, "Display name", "Kofi Mensah")
            // An over-long bio is refused with its message, and nothing is stored.
            AppScreens.type(activity, "Bio", "b".repeat(170))
            AppScreens.tap(activity, "Save")
            AppScreens.waitFor(activity, "Bios can be up to 160 characters.")
            val settings = runBlocking { AppSession.instance!!.messenger() }.gallery!!.settings
            assertEquals(listOf(null, null), listOf(settings.setting("gallery_name"), settings.setting("gallery_bio")))
            AppScreens.type(activity, "Bio", "")
            AppScreens.tap(activity, "Save")
            val page = AppScreens.waitFor(activity, "Kofi Mensah")
            assertTrue(page.toString(), "@kofi" in page)
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aPhotoChosenFromTheProfileAvatarBecomesTheProfilePictureAndCanBeRemoved() {
        val app = AppScreens.signedIn(services, "esi", "+233201230024")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "ES")
            AppScreens.tap(activity, "Choose a photo")
            // The photo picker answers with a JPEG the phone holds.
            val photo = Uri.parse("content://media/picker/0/photo/1")
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
            AppScreens.waitFor(activity, "Remove photo")
            // The profile page shows the photo in place of the initials.
            activity.composeHost!!.back()
            AppScreens.waitFor(activity, "@esi")
            val until = System.currentTimeMillis() + 10_000
            while ("ES" in AppScreens.texts(activity)) check(System.currentTimeMillis() < until) { "initials shown with a photo set" }
            AppScreens.tap(activity, "Profile picture")
            AppScreens.tap(activity, "Remove photo")
            val removed = AppScreens.texts(activity)
            assertTrue(removed.toString(), "Remove photo" !in removed)
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun theAvatarStudioGoesFromAPhotoThroughItsStyleAndLikenessToAChosenResultThatBecomesTheProfilePicture() {
        val app = AppScreens.signedIn(services, "yaw", "+233201230025")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "YA")
            AppScreens.tap(activity, "Create with AI")
            AppScreens.waitFor(activity, "Take a selfie")
            // A selfie opens the front camera in the studio's place; back returns to the studio.
            shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
            assertTrue("Take photo" in AppScreens.tap(activity, "Take a selfie"))
            activity.composeHost!!.back()
            AppScreens.tap(activity, "Choose from gallery")
            val photo = Uri.parse("content://photos.picker/photo/2")
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
            AppScreens.waitFor(activity, "Choose your style")
            AppScreens.tap(activity, "Cartoon")
            val likeness = AppScreens.tap(activity, "Continue")
            assertTrue(likeness.toString(), "How much should it look like you?" in likeness)
            AppScreens.tap(activity, "Continue")
            AppScreens.tap(activity, "Continue")
            AppScreens.flip(activity, "This is me, or I have this person's permission")
            AppScreens.tap(activity, "Generate Avatar")
            AppScreens.waitFor(activity, "Choose your avatar.")
            AppScreens.tap(activity, "Option 1")
            AppScreens.tap(activity, "Use as Profile Picture")
            AppScreens.tap(activity, "Use Avatar")
            AppScreens.waitFor(activity, "Your new profile picture is set.")
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aCoverAndANameShownToEveryoneArePublishedWhenTheProfileIsSaved() {
        val app = AppScreens.signedIn(services, "akua", "+233201230026")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "More options")
            AppScreens.tap(activity, "Edit Profile")
            AppScreens.type(activity, "Display name", "Akua Boateng")
            AppScreens.tap(activity, "Everyone")
            AppScreens.tap(activity, "Add a cover photo")
            val photo = Uri.parse("content://photos.picker/photo/3")
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
            AppScreens.waitFor(activity, "Change cover photo")
            val before = services.gallery.profiles.size
            AppScreens.tap(activity, "Save")
            val page = AppScreens.waitFor(activity, "@akua")
            assertTrue(page.toString(), "Akua Boateng" in page)
            assertEquals(before + 1, services.gallery.profiles.size)
            assertTrue(services.gallery.items.isNotEmpty())
        } finally {
            AppScreens.close(app)
        }
    }

    @Test
    fun aNewContactGetsTheProfilePhotoAtOnceAndLosesItWhenItIsRemoved() {
        val app = AppScreens.signedIn(services, "ato", "+233201230027")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "AT")
            AppScreens.tap(activity, "Choose a photo")
            val photo = Uri.parse("content://photos.picker/photo/4")
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
            AppScreens.waitFor(activity, "Remove photo")
            // Efua asks for the app's account, and the app accepts.
            val efua = Phones.phone(services, "efua", "+233201230028")
            val me = runBlocking { AppSession.instance!!.messenger() }
            runBlocking {
                efua.messenger.requestFound((efua.messenger.find("ato", me.createInvite()) as FindResult.Found).token)
                // The app's live delivery may take the request first.
                repeat(100) { if (me.store.requests().isEmpty()) { me.sync { true }; Thread.sleep(50) } }
                me.accept(me.store.requests().single().requestId)
            }
            fun efuaSees(photoShown: Boolean) {
                val until = System.currentTimeMillis() + 20_000
                while (true) {
                    runBlocking { efua.messenger.sync { true } }
                    val contact = efua.database.contacts().singleOrNull()?.contactId
                    if (contact != null && (efua.database.profilePhoto(contact) != null) == photoShown) return
                    check(System.currentTimeMillis() < until) { "efua never saw the photo ${if (photoShown) "set" else "removed"}" }
                    Thread.sleep(200)
                }
            }
            efuaSees(true)
            AppScreens.tap(activity, "Remove photo")
            efuaSees(false)
        } finally {
            AppScreens.close(app)
        }
    }
}
