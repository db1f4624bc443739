package app.spirit.messenger

import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.LocalServices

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
}
