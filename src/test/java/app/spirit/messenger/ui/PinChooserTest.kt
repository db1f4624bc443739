package app.spirit.messenger.ui

import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Changing the app PIN: the current PIN, then a new one that isn't easy, typed the same twice. */
class PinChooserTest {
    private var state = PinSetupUiState(PinPurpose.Change, stage = 0)
    private val chooser = PinChooser(PinPurpose.Change, { state }, { state = it })

    private fun enter(pin: String): Pair<Any, Any>? {
        chooser.onPin(pin)
        return chooser.onContinue()
    }

    @Test
    fun aChangeTakesTheCurrentPinThenTheNewOneTwice() {
        assertNull(enter("12a3"))
        assertEquals(0, state.stage)
        assertEquals("Enter your current PIN.", state.error)

        assertNull(enter("135790"))
        assertEquals(1, state.stage)
        assertNull(enter("654321"))
        assertEquals("That PIN is too easy to guess. Try another.", state.error)

        assertNull(enter("246810"))
        assertEquals(2, state.stage)
        assertNull(enter("246811"))
        assertEquals(1, state.stage)
        assertEquals("The PINs didn't match. Choose a PIN again.", state.error)

        assertNull(enter("246810"))
        val (current, chosen) = enter("246810")!!
        assertArrayEquals("135790".toCharArray(), current as CharArray)
        assertArrayEquals("246810".toCharArray(), chosen as CharArray)
        assertEquals("", state.pin)
    }
}
