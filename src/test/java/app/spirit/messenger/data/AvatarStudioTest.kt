package app.spirit.messenger.data

import android.content.Context
import app.spirit.identity.AvatarRequest
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The avatar studio as AppGraph builds it, against the local services. */
@RunWith(RobolectricTestRunner::class)
class AvatarStudioTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aGeneratedCandidateBecomesTheOwnPhotoMarkedAsFromTheStudio() = runBlocking {
        val graph = Phones.phone(services, "carol", "+233201230021")

        // Enrolment (a purpose-3 ticket from the directory) happens on the first signed call.
        val studio = graph.features.avatarStudio!!
        val job = studio.submit(AvatarRequest("portrait", 60, "smiling", null, false, null, null, null))
        assertTrue(studio.job(job.id).terminal)
        studio.useAsProfilePicture(job.id, 0)
        val photo = graph.database.profilePhoto("@me")!!
        assertTrue(photo.fromAvatarStudio)
        assertEquals(1L, graph.database.profilePhotoVersion("@me"))
    }
}
