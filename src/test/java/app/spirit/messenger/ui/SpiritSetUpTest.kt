package app.spirit.messenger.ui

import android.os.Looper
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.Phones
import app.spirit.messenger.data.spiritModeEnabled
import app.spirit.ui.screens.spiritmode.SpiritSetUpStep
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The Spirit Mode set-up job through its view model, on a phone registered against the local services. */
@RunWith(RobolectricTestRunner::class)
class SpiritSetUpTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun model(phone: AppGraph, pinKey: ByteArray) = SpiritSetUpViewModel(
        phone.messenger, { phone.messenger.backupStatus() }, { PinCheckResult.Ok }, phone.spiritKeys,
        { SpiritCapabilityStatus(secureLock = true, frontCamera = true) }, { pinKey.copyOf() }, { false },
    )

    private fun awaitStep(vm: SpiritSetUpViewModel, step: SpiritSetUpStep) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (vm.state.value.step == step) return
            Thread.sleep(25)
        }
        fail("expected $step, got ${vm.state.value}")
    }

    /** Without a backup the set-up stops at "Back up first"; with one, PIN and backup password ready the phone. */
    @Test
    fun theBackupPasswordReadiesThisPhoneForSpiritMode() {
        val ivy = Phones.phone(services, "ivy", "+233201230011")
        val pinKey = ByteArray(32) { it.toByte() }
        val before = model(ivy, pinKey)
        before.onStart()
        awaitStep(before, SpiritSetUpStep.NeedsBackup)

        runBlocking { ivy.messenger.enableBackup("correct horse battery".toCharArray()) }
        val vm = model(ivy, pinKey)
        vm.onStart()
        awaitStep(vm, SpiritSetUpStep.Pin)
        vm.onPinConfirm("246810")
        awaitStep(vm, SpiritSetUpStep.BackupPassword)
        vm.onPasswordConfirm("not the password")
        awaitStep(vm, SpiritSetUpStep.BackupPassword)
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals("That isn't your backup password.", vm.state.value.error)

        vm.onPasswordChange("correct horse battery")
        vm.onPasswordConfirm("correct horse battery")
        awaitStep(vm, SpiritSetUpStep.Done)
        val ring = ivy.spiritKeys.keyring()
        assertTrue(ring.recoveryExists() && ring.spiritModeExists() && ring.vaultExists())
        assertTrue(ivy.messenger.spiritModeEnabled)
    }
}
