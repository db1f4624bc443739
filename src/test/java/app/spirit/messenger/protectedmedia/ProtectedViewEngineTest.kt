package app.spirit.messenger.protectedmedia

import app.spirit.identity.ProtectedMediaPolicy
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtectedViewEngineTest {
    @Test
    fun aShownPhotoEndsItsLastViewWhenItsSecondsAreUsed() {
        // The default policy: one view, ten seconds, deleted after the final view.
        val engine = ProtectedViewEngine(ProtectedMediaPolicy.DEFAULT, ProtectedMediaConfig.DEFAULT, 1, 0L, true, 2)
        engine.state = ProtectedState.Visible
        engine.visibleSince = 0L
        engine.lastPrimaryAt = 9_900L

        val effects = engine.tick(10_000L)
        assertEquals(
            listOf(ProtectedEffect.SaveVisible(10_000L), ProtectedEffect.ViewEnded(true, true), ProtectedEffect.StopCamera),
            effects,
        )
        assertEquals(ProtectedState.Deleted, engine.state)
    }
}
