/*
 * Suspend block that starts the Spirit Mode set-up once the tap has marked it busy: it shows the
 * Checking step, then checks the backup, the phone's capability and the enrolled biometrics in
 * that order, and moves to the first step that applies (the PIN step when nothing is missing).
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.BackupStatus
import app.spirit.ui.screens.spiritmode.SpiritSetUpStep
import app.spirit.ui.screens.spiritmode.SpiritSetUpUi
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class MyQrLoad(
    private val model: SpiritSetUpViewModel,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.state.value = SpiritSetUpUi(SpiritSetUpStep.Checking, busy = true)
        val step = try {
            // A failed backup check counts as no backup.
            val backup = runCatching { model.backupStatus() }.getOrDefault(BackupStatus.Off)
            val capability = model.capability()
            when {
                backup == BackupStatus.Off || backup == BackupStatus.Unavailable -> SpiritSetUpStep.NeedsBackup
                capability == null || !capability.supported -> SpiritSetUpStep.Unsupported
                model.noneEnrolled() -> SpiritSetUpStep.NeedsBiometric
                else -> SpiritSetUpStep.Pin
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SpiritSetUpStep.Unsupported
        }
        model.state.value = SpiritSetUpUi(step)
    }
}
