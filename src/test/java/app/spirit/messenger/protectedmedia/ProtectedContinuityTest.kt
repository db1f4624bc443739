package app.spirit.messenger.protectedmedia

import app.spirit.identity.ProtectedMediaPolicy
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtectedContinuityTest {
    private fun watching(strikes: Int): Pair<ProtectedAuthGate, ProtectedContinuity> {
        val gate = ProtectedAuthGate(ProtectedMediaPolicy.DEFAULT, strikes, 0L, 1, true, 2, null)
        gate.state = ProtectedV2State.VISIBLE
        gate.strikeArmed = true
        gate.visibleSince = 0L
        val continuity = ProtectedContinuity(gate, 1)
        continuity.kind = ProtectedContinuity.Kind.NONE
        continuity.kindSince = 0L
        return gate to continuity
    }

    @Test
    fun aMissingViewerPausesForAStrikeAndTheLastStrikeBreaches() {
        val (gate, continuity) = watching(0)
        val paused = continuity.confirm(2_000L)
        assertEquals(ProtectedV2State.REAUTH_REQUIRED, gate.state)
        assertEquals(ProtectedV2Effect.PausedForStrike(1, 2), paused.last())

        val (last, lastContinuity) = watching(1)
        val breached = lastContinuity.confirm(2_000L)
        assertEquals(ProtectedV2State.BREACH_CONFIRMED, last.state)
        assertEquals(true, breached.contains(ProtectedV2Effect.Breach(BreachReason.REPEATED_VIEW_INTERRUPTION)))
    }
}
