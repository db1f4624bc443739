package app.spirit.messenger.spiritmode

import app.spirit.presence.`ViewerSecurityVerdict$State`
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpiritSecureSessionManagerTest {
    @Test
    fun aSessionOpensOnlyFromAuthenticatingAndAnExtraViewerHeldOneSecondRevokesIt() {
        val epoch = SpiritPinEpoch().apply { start(ByteArray(32)) }
        val sessions = SpiritSecureSessionManager(epoch)
        val authorised = SpiritAuthResult.Authorised(Cipher.getInstance("AES/GCM/NoPadding"))

        // A biometric result that arrives while no verification runs opens nothing.
        assertEquals(emptyList<SpiritSessionEffect>(), sessions.onAuthResult(authorised))
        assertEquals(SpiritSessionState.LOCKED, sessions.state)

        sessions.state = SpiritSessionState.AUTHENTICATING
        assertEquals(listOf(SpiritSessionEffect.StartMonitoring.INSTANCE), sessions.onAuthResult(authorised))
        assertEquals(SpiritSessionState.AUTHENTICATED, sessions.state)
        val start = sessions.session!!.mDenominator

        // Two viewers seen from the start: not yet at 999 ms, revoked at 1000 ms.
        sessions.kind = `ViewerSecurityVerdict$State`.MULTIPLE_VIEWERS
        sessions.kindSince = start
        assertEquals(emptyList<SpiritSessionEffect>(), sessions.confirm(start + 999))
        assertEquals(
            listOf(
                SpiritSessionEffect.Conceal(SpiritConcealReason.ExtraViewer),
                SpiritSessionEffect.DropKeys.INSTANCE,
                SpiritSessionEffect.StopMonitoring.INSTANCE,
            ),
            sessions.confirm(start + 1000),
        )
        assertEquals(SpiritSessionState.SESSION_REVOKED, sessions.state)
        assertNull(sessions.session)
    }

    @Test
    fun anInvalidatedKeyKeepsRecoveryRequiredUntilRecovered() {
        val epoch = SpiritPinEpoch().apply { start(ByteArray(32)) }
        val sessions = SpiritSecureSessionManager(epoch)
        sessions.onKeyInvalidated()
        assertEquals(SpiritSessionState.RECOVERY_REQUIRED, sessions.state)
        assertEquals(SpiritPinEpoch.EndReason.RecoveryRequired, epoch.endedBy)

        // Going to the background or another ending does not leave recovery.
        assertEquals(emptyList<SpiritSessionEffect>(), sessions.revokeIfOpen(SpiritConcealReason.Background))
        sessions.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.Timeout)
        assertEquals(SpiritSessionState.RECOVERY_REQUIRED, sessions.state)

        sessions.onRecovered()
        assertEquals(SpiritSessionState.AUTH_REQUIRED, sessions.state)
        assertNull(sessions.recoveryReason)
    }
}
