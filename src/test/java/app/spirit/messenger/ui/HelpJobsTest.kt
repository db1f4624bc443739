package app.spirit.messenger.ui

import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.data.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.services.LocalServices

/** Help & support: the licences, the help page and the delivery diagnostics, reached from the profile. */
@RunWith(RobolectricTestRunner::class)
class HelpJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Test
    fun theLicencesListTheLibrariesTheAppShipsAndShowOnesText() {
        val app = AppScreens.signedIn(services, "kofi", "+233201239201")
        tap(app.get(), "Profile")
        tap(app.get(), "More options")
        val list = tap(app.get(), "Open Source Licences")
        assertTrue(list.toString(), "Java Native Access (JNA)" in list && "1.10.2 · Apache-2.0" in list)

        val licence = tap(app.get(), "QR Code generator library")
        assertTrue(licence.toString(), "MIT LICENSE" in licence && licence.any { it.startsWith("Permission is hereby granted") })
        AppScreens.close(app)
    }

    @Test
    fun helpAndSupportLeadsToTheDeliveryDiagnosticsWhichCheckAgain() {
        val app = AppScreens.signedIn(services, "esi", "+233201239202")
        tap(app.get(), "Profile")
        tap(app.get(), "More options")
        assertEquals(listOf("Help & support", "Notifications", "Delivery diagnostics", "Call diagnostics"), tap(app.get(), "Help & Support"))

        val before = tap(app.get(), "Delivery diagnostics")
        assertEquals("never", before[before.indexOf("Last check") + 1])
        // A sync round while the page is open; checking again shows its time.
        runBlocking { AppSession.instance!!.messenger().sync { true } }
        val after = tap(app.get(), "Check again")
        assertNotEquals("never", after[after.indexOf("Last check") + 1])
        AppScreens.close(app)
    }

    @Test
    fun theDeliveryDiagnosticsResetTheirCounters() {
        val app = AppScreens.signedIn(services, "yaa", "+233201239203")
        app.get().getSharedPreferences("spirit.notify", 0).edit().putLong("checks", 4).putLong("last_check_at", System.currentTimeMillis()).commit()
        tap(app.get(), "Profile")
        tap(app.get(), "More options")
        tap(app.get(), "Help & Support")
        val before = tap(app.get(), "Delivery diagnostics")
        assertEquals("4", before[before.indexOf("Background checks") + 1])
        val after = tap(app.get(), "Reset counters")
        assertEquals("0", after[after.indexOf("Background checks") + 1])
        assertEquals("never", after[after.lastIndexOf("Last check") + 1])
        AppScreens.close(app)
    }
}
