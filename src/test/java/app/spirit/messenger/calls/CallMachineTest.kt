package app.spirit.messenger.calls

import app.spirit.identity.ContactMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The call machine's rules for a second call, a late invite and a call nobody answers. */
class CallMachineTest {
    private val ring = CallConfig.DEFAULT.ringMs

    private fun invite(callId: String, at: Long) = ContactMessage.CallInvite(callId, "e-$callId", at, (ring / 1000).toInt(), "sdp")

    @Test
    fun anInviteDuringACallIsAnsweredBusyAndTheCallerEndsUnavailable() {
        val callee = CallCoordinator.Machine(CallConfig.DEFAULT)
        callee.step(CallInput.Remote("bob", invite("c1", 1_000), 0, 1_000))
        val effects = callee.step(CallInput.Remote("carol", invite("c2", 2_000), 1_000, 2_000))
        val busy = effects.single() as CallEffect.Send
        assertEquals("carol", busy.contactId)
        assertEquals("c2", (busy.message as ContactMessage.CallBusy).callId)
        assertEquals("c1", callee.state.callId)

        val caller = CallCoordinator.Machine(CallConfig.DEFAULT)
        caller.step(CallInput.Start("c2", "dave", 0))
        caller.step(CallInput.OfferReady(10, "sdp", 2_000))
        val ended = caller.step(CallInput.Remote("dave", ContactMessage.CallBusy("c2", "e"), 20, 2_100))
        assertEquals(CallEnd.Unavailable, caller.state.end)
        assertTrue(CallEffect.Note("dave", CallNote.Unavailable, null) in ended)
    }

    @Test
    fun anUnansweredCallTimesOutOnBothSidesAndALateInviteOnlyLeavesAMissedNote() {
        val caller = CallCoordinator.Machine(CallConfig.DEFAULT)
        caller.step(CallInput.Start("c1", "bob", 0))
        caller.step(CallInput.OfferReady(0, "sdp", 1_000))
        assertTrue(caller.step(CallInput.Tick(ring - 1)).isEmpty())
        val timeout = caller.step(CallInput.Tick(ring))
        assertTrue((timeout.first() as CallEffect.Send).message.let { it is ContactMessage.CallCancel && it.timeout })
        assertTrue(CallEffect.Note("bob", CallNote.NoAnswer, null) in timeout)

        val callee = CallCoordinator.Machine(CallConfig.DEFAULT)
        callee.step(CallInput.Remote("alice", invite("c1", 1_000), 0, 1_000))
        val missed = callee.step(CallInput.Remote("alice", ContactMessage.CallCancel("c1", "e", true), 5, 1_005))
        assertEquals(CallEnd.Missed, callee.state.end)
        assertTrue(CallEffect.Note("alice", CallNote.Missed, null) in missed)

        // An invite delivered after its time to live never rings.
        val late = CallCoordinator.Machine(CallConfig.DEFAULT)
        val effects = late.step(CallInput.Remote("alice", invite("c2", 1_000), 0, 1_000 + ring + 1))
        assertEquals(listOf(CallEffect.Note("alice", CallNote.Missed, null)), effects)
        assertEquals(CallPhase.Idle, late.state.phase)
    }
}
