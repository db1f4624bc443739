package app.spirit.messenger.data

import android.content.Context
import app.relay.network.ReadCapability
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.spirit.identity.AvatarRequest
import app.spirit.identity.VerifyClient
import java.util.Base64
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

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aGeneratedCandidateBecomesTheOwnPhotoMarkedAsFromTheStudio() = runBlocking {
        val config = OrderRules.fromBuild()!!
        val keys = LocalKeyManager(context, "carol")
        val graph = AppGraph.open(context, config, keys, keys.create("246810".toCharArray()), PinGuard(context, "carol"), "carol.db",
            ChatLockKeys(context, "carol"), PinGuard(context, "chatlockcarol"))
        val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
        val ticket = verify.redeem(verify.requestCode("sms", "+233201230021"), services.verify.codes.getValue("+233201230021"),
            Base64.getDecoder().decode(config.phoneTicketSpki))
        graph.messenger.register("carol", {}, ticket, false)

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
