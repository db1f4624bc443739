package app.spirit.messenger.ui

import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.PIN
import app.spirit.messenger.AppScreens.flip
import app.spirit.messenger.AppScreens.waitFor
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.AppScreens.type
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.Phones
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.LocalServices

/** Sign-up and sign-in from a backup, walked through the welcome screens as a person does. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private fun choosePin(a: MainActivity, confirm: String) {
        type(a, "App PIN", PIN)
        tap(a, "Continue")
        type(a, "App PIN", PIN)
        tap(a, confirm)
    }

    @Test
    fun aPersonSignsUpWithTheCodeTheVerifyServiceSentAndABackupPassword() {
        AppScreens.device()
        val app = AppScreens.launch()
        val a = app.get()
        waitFor(a, "Skip")
        tap(a, "Skip")
        tap(a, "Phone number")
        type(a, "+233", "+233201239101")
        tap(a, "Send verification code")
        type(a, "Verification code", services.verify.codes.getValue("+233201239101"))
        tap(a, "Continue")
        waitFor(a, "Choose an app PIN")
        choosePin(a, "Create account")
        // The directory takes no account without a name: the sign-up asks for one.
        waitFor(a, "Choose a username")
        type(a, "Username", "dede")
        tap(a, "Create account")
        tap(a, "Continue")
        type(a, "Backup password", "amber river lantern")
        type(a, "Type it again", "amber river lantern")
        flip(a, "Saved")
        tap(a, "Save backup password")
        // The PIN step's switch: no wipe after 10 wrong PINs on this phone.
        flip(a, "Erase after 10 wrong PINs")
        choosePin(a, "Create account")
        waitFor(a, "No conversations yet")
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        assertTrue("Off: wrong PINs only add waiting time." in waitFor(a, "Privacy & security"))
        AppScreens.close(app)
    }

    @Test
    fun aPersonSignsInOnANewPhoneFromTheBackupTheirOldPhoneMade() {
        AppScreens.device()
        val old = Phones.phone(services, "kofi", "+233201239102")
        // The old phone had no wipe after 10 wrong PINs.
        old.guard.setWipeEnabled(false)
        runBlocking { old.messenger.enableBackup("amber river lantern".toCharArray()) }

        val app = AppScreens.launch()
        val a = app.get()
        waitFor(a, "Skip")
        tap(a, "Skip")
        tap(a, "Back")
        type(a, "Username", "kofi")
        type(a, "Backup password", "amber river lantern")
        tap(a, "Sign in")
        waitFor(a, "Choose an app PIN")
        // The switch starts at the backup's setting (off); turned on here, the account gets it on.
        flip(a, "Erase after 10 wrong PINs")
        choosePin(a, "Restore account")
        waitFor(a, "No conversations yet")
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Privacy")
        assertTrue("On: 10 wrong PINs destroy this phone's Spirit keys." in waitFor(a, "Privacy & security"))
        AppScreens.close(app)
    }

    @Test
    fun aPersonSignsUpWithTheJoinInviteAFriendSent() {
        AppScreens.device()
        val friend = Phones.phone(services, "esi", "+233201239103").messenger
        val profile = ProfileViewModel(friend, friend, "test", null, null, friend, friend, null, null)
        profile.onCreateJoinInvite()
        val app = AppScreens.launch()
        val a = app.get()
        repeat(300) { if (profile.state.value.joinInviteText == null) texts(a) }

        waitFor(a, "Skip")
        tap(a, "Skip")
        tap(a, "Invite ticket")
        type(a, "Invite ticket", profile.state.value.joinInviteText!!)
        tap(a, "Continue")
        waitFor(a, "Choose an app PIN")
        AppScreens.close(app)
    }
}
