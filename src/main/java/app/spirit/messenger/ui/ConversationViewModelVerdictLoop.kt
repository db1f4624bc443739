/*
 * Every 250 ms while the coroutine is active, and only when the status protects and the driver is
 * not verifying, checks the session for limits, a stale viewer verdict and confirmation. Effects
 * are gathered under the sessions lock, then applied and reconciled outside it.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.spiritmode.SpiritConcealReason
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSessionEffect
import app.spirit.messenger.spiritmode.SpiritSessionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

internal class ConversationViewModelVerdictLoop(
    private val model: ConversationViewModel,
    private val driver: SpiritChatDriver,
) {
    suspend operator fun invoke() {
        while (coroutineContext.isActive) {
            delay(250)
            val status = model.spiritStatus ?: continue
            if (!status.protects) continue
            if (driver.view.value.verifying) continue
            val sessions = driver.sessions
            // Holding one lock keeps the staleness check, state change and confirm consistent with
            // each other.
            val effects = synchronized(sessions) {
                val now = SpiritModeRuntime.clock()
                val limits = sessions.checkLimits(now)
                // Limit effects take precedence: when any come back, the staleness check and
                // confirm are skipped this tick.
                if (limits.isNotEmpty()) {
                    limits
                } else {
                    val pending = ArrayList<SpiritSessionEffect>()
                    if (sessions.watching()) {
                        val lastVerdictAt = sessions.lastVerdictAt
                        // No verdict for more than 700 ms: the viewer is no longer confirmed.
                        if (lastVerdictAt >= 0L && now - lastVerdictAt > 700L) {
                            // A verdict at 1000 with now at 1800 gives a gap of 800, so the streak
                            // resets. A negative lastVerdictAt never counts as stale.
                            sessions.clearStreak = 0
                            // The earliest moment of uncertainty is kept, taken from the last
                            // verdict rather than now.
                            if (sessions.unclearSince < 0L) {
                                sessions.unclearSince = lastVerdictAt
                            }
                            // Only an active secure session drops and conceals, so later stale
                            // ticks emit no duplicate conceal.
                            if (sessions.state == SpiritSessionState.SECURE_SESSION_ACTIVE) {
                                sessions.state = SpiritSessionState.VIEWER_UNCERTAIN
                                sessions.lastConceal = SpiritConcealReason.Uncertain
                                pending.add(SpiritSessionEffect.Conceal(SpiritConcealReason.Uncertain))
                            }
                        }
                    }
                    // Confirm runs whenever no limit fired, even when not watching, and its
                    // effects follow any conceal.
                    pending += sessions.confirm(now)
                    pending
                }
            }
            driver.apply(effects)
            driver.reconcile()
        }
    }
}
