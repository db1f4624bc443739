package app.spirit.messenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.media.MediaMetadataRetriever
import stubs.services.LocalServices
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The own gallery route, reached from the profile as a person reaches it: its screen, filters and add action. */
@RunWith(RobolectricTestRunner::class)
class GalleryRouteTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Test
    fun theOwnGalleryOpensFromTheProfileAndItsAddActionOpensTheAddScreen() {
        val app = AppScreens.signedIn(services, "kofi", "+233201239002")
        val activity = app.get()
        AppScreens.tap(activity, "Profile")
        val grid = AppScreens.tap(activity, "Add a photo")
        assertTrue(grid.toString(), "0/20 photos · 0/6 videos" in grid)
        AppScreens.tap(activity, "Photos")
        val add = AppScreens.tap(activity, "Add to gallery")
        assertTrue(add.toString(), "20 photos and 6 videos left" in add)
        activity.composeHost!!.back()
        val back = AppScreens.texts(activity)
        assertTrue(back.toString(), "0/20 photos · 0/6 videos" in back)
        app.stop().destroy()
    }

    @Test
    fun recordHandsTheCameraAppACaptureUriItWritesTheClipIntoAndTheClipGoesToTheTrimmer() {
        val app = AppScreens.signedIn(services, "yaw", "+233201239004")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "Add a photo")
            AppScreens.tap(activity, "Add to gallery")
            shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
            AppScreens.tap(activity, "Record")
            // The camera app writes a 45-second clip into the Uri it was handed, through the app's provider.
            val camera = shadowOf(activity).nextStartedActivityForResult
            val output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertTrue(output.toString(), output.authority == "app.spirit.messenger.staging.gallerycapture")
            activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(900) { i -> i.toByte() }) }
            val clip = Uri.fromFile(java.io.File(activity.cacheDir, "gallery-capture/recording.mp4"))
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
            AppScreens.waitFor(activity, "Trim video")
        } finally {
            AppScreens.close(app)
        }
    }

    /** Answers the photo picker the screen just opened with a JPEG the phone holds. */
    private fun pickPhoto(activity: MainActivity) {
        val photo = Uri.parse("content://photos.picker/photo/7")
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Each open reads the photo afresh (the decoder opens it twice).
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg.toByteArray()) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    @Test
    fun aPickedPhotoJoinsTheGalleryAndItsTileOpensTheViewer() {
        val app = AppScreens.signedIn(services, "ama", "+233201239003")
        val activity = app.get()
        try {
            AppScreens.tap(activity, "Profile")
            AppScreens.tap(activity, "Add a photo")
            AppScreens.tap(activity, "Add to gallery")
            AppScreens.tap(activity, "From your phone")
            pickPhoto(activity)
            val until = System.currentTimeMillis() + 20_000
            while (AppScreens.texts(activity).count { it == "Photo" } < 2) check(System.currentTimeMillis() < until) { AppScreens.texts(activity).toString() }
            activity.composeHost!!.root.find { it.allTexts() == listOf("Add to gallery") && it.clickable() }!!.performClick()
            AppScreens.waitFor(activity, "1/20 photos · 0/6 videos")
            val viewer = AppScreens.tap(activity, "Photo, Contacts only")
            assertTrue(viewer.toString(), "1 of 1" in viewer && "Your gallery" in viewer)
            // The viewer's edit action opens the item's editor, and the saved caption shows on the next view.
            assertTrue("Edit gallery item" in AppScreens.tap(activity, "Edit"))
            AppScreens.type(activity, "Caption", "Harmattan morning")
            AppScreens.tap(activity, "Everyone")
            AppScreens.tap(activity, "Save")
            // Back in the viewer, the item shows its new caption (under the id its new audience gave it).
            AppScreens.waitFor(activity, "Harmattan morning")
            activity.composeHost!!.back()
            // Shown to Everyone now: the item went up again in the clear.
            AppScreens.waitFor(activity, "1/20 photos · 0/6 videos")
            AppScreens.tap(activity, "Photo, Everyone")
            AppScreens.waitFor(activity, "Harmattan morning")
            assertTrue(services.gallery.items.values.any { it.tokenHash == null })
            // The gallery stays on after the change: the profile page still offers it.
            activity.composeHost!!.back()
            activity.composeHost!!.back()
            val profile = AppScreens.texts(activity)
            assertTrue(profile.toString(), "This contact does not publish media on this platform yet." !in profile)
        } finally {
            AppScreens.close(app)
        }
    }
}
