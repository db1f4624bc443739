package app.spirit.messenger.protectedmedia

import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.messenger.spiritmode.SpiritAuthResult
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtectedAuthGateTest {
    @Test
    fun aVerifiedViewEndsOnceItsTimeBudgetIsSpent() {
        val gate = ProtectedAuthGate(ProtectedMediaPolicy.DEFAULT, 0, 0L, 0, false, 3, 4_000L)
        gate.state = ProtectedV2State.AUTHENTICATING
        val verified = gate.onAuthResult(SpiritAuthResult.Authorised(Cipher.getInstance("AES/GCM/NoPadding")))
        assertEquals(listOf(ProtectedV2Effect.StartMonitoring), verified)
        assertEquals(ProtectedV2State.VIEWER_CHECK, gate.state)

        // The viewer check passed at 1 s: the one view of the default policy is used.
        gate.counted = true
        gate.viewsUsed = 1
        gate.revealedEver = true
        gate.state = ProtectedV2State.VISIBLE
        gate.visibleSince = 1_000L
        gate.accrue(6_000L)
        assertEquals(4_000L, gate.visibleMs)

        val ended = gate.onInterruption(Interruption.Timeout, 6_000L)
        assertEquals(
            listOf(
                ProtectedV2Effect.SaveProgress(0, 4_000L),
                ProtectedV2Effect.Conceal,
                ProtectedV2Effect.ViewEnded(true),
                ProtectedV2Effect.StopMonitoring,
            ),
            ended,
        )
        assertEquals(ProtectedV2State.COMPLETED, gate.state)
    }
}
